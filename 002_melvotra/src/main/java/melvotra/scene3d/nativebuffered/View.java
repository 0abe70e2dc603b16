/*
 * Pairs a render surface with a scene and turns points and lengths between screen, view, camera,
 * world and local spaces. Almost every conversion first calls updateLayout on the surface and then
 * hands off to the scene's current camera. Window-screen coordinates have y pointing down and
 * view-screen coordinates have y pointing up. The frustum helpers map a screen rectangle at depths
 * 0 and 1 into eight world points.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Point;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;

import melvotra.geometry.Box3d;

public class View {
	private final Scene          d_scene;
	private final IRenderSurface d_surface;

	public View(IRenderSurface surface, Scene scene) {
		d_scene   = scene;
		d_surface = surface;
	}

	public Scene getScene() {
		return d_scene;
	}

	public Camera getCamera() {
		return d_scene.getCamera();
	}

	public IRenderSurface getSurface() {
		return d_surface;
	}

	public void zoomAboutPoint(double factor, Point2d zoomPointScreen) {
		// The screen point is taken at depth 0 and converted to camera space, and its z is dropped
		// before the camera zooms about the 2D point.
		Point3d zoomPointCam3d = screenToCamera(new Point3d(zoomPointScreen.x, zoomPointScreen.y, 0));
		Point2d zoomPointCam2d = new Point2d(zoomPointCam3d.x, zoomPointCam3d.y);
		updateLayout();
		getCamera().zoomAboutPoint(factor, zoomPointCam2d);
	}

	public void zoom(double factor, Point2d zoomCenterScreen) {
		Point3d zoomCenterCam3d = screenToCamera(new Point3d(zoomCenterScreen.x, zoomCenterScreen.y, 0));
		Point2d zoomCenterCam2d = new Point2d(zoomCenterCam3d.x, zoomCenterCam3d.y);
		updateLayout();
		getCamera().zoom(factor, zoomCenterCam2d);
	}

	public void zoom(final double factor) {
		final double width = getSurface().getWidth();
		final double height = getSurface().getHeight();
		updateLayout();
		// The zoom centres on the middle of the surface. For example, 800x600 zooms about (400,
		// 300).
		zoom(factor, new Point2d(width*0.5, height*0.5));
	}

	public double calcScreenZValue(double distFromCamera) {
		updateLayout();
		return d_scene.getCamera().calcScreenZValue(distFromCamera);
	}

	public Point3d constrainPointToView(Point3d refPoint, Point3d desiredLocation) {
		updateLayout();
		return d_scene.getCamera().constrainPointToView(refPoint, desiredLocation);
	}

	public Point3d worldToView(Point3d world) {
		updateLayout();
		return d_scene.getCamera().worldToView(world);
	}

	public Point4d worldToView(Point4d world) {
		updateLayout();
		return d_scene.getCamera().worldToView(world);
	}

	public Point3d viewToWorld(Point3d view) {
		updateLayout();
		return d_scene.getCamera().viewToWorld(view);
	}

	public Point4d viewToWorld(Point4d view) {
		updateLayout();
		return d_scene.getCamera().viewToWorld(view);
	}

	public Point3d worldToLocal(Point3d world) {
		updateLayout();
		return d_scene.getCamera().worldToLocal(world);
	}

	public Point3d worldToScreen(Point3d world) {
		updateLayout();
		return d_scene.getCamera().worldToScreen(world);
	}

	public Point3d worldToScreen(Point4d world) {
		updateLayout();
		return d_scene.getCamera().worldToScreen(world);
	}

	public Point3d screenToWorld(Point3d screen) {
		updateLayout();
		return d_scene.getCamera().screenToWorld(screen);
	}

	public Point3d screenToWorld(Point2d screen, double z) {
		return screenToWorld(new Point3d(screen.x, screen.y, z));
	}

	public double screenToWorld(double lengthScreen, Point3d refWorld) {
		updateLayout();
		return d_scene.getCamera().screenToWorld(lengthScreen, refWorld);
	}

	public Point3d viewToScreen(Point4d view) {
		updateLayout();
		return d_scene.getCamera().viewToScreen(view);
	}

	public Point3d viewToScreen(Point3d view) {
		updateLayout();
		return d_scene.getCamera().viewToScreen(view);
	}

	public Point3d screenToView(Point3d screen) {
		updateLayout();
		return d_scene.getCamera().screenToView(screen);
	}

	public double screenToView(double lengthScreen) {
		updateLayout();
		return d_scene.getCamera().screenToView(lengthScreen);
	}

	public Point3d screenToWorld(Point2d p) {
		final double z;
		// The depth comes from the surface's z value at the pixel, with coordinates cut to ints,
		// when the surface is concrete. Otherwise the depth is 0.
		if(d_surface instanceof IConcreteRenderSurface) {
			z = ((IConcreteRenderSurface)d_surface).getZValue((int)p.x, (int)p.y);
		} else {
			z = 0;
		}
		final Point3d screen = new Point3d(p.x, p.y, z);
		return screenToWorld(screen);
	}

	public double screenToWorld(final double lengthDisplay) {
		return screenToWorld(lengthDisplay, 0.0);
	}

	public double screenToWorld(final double lengthDisplay, final double z) {
		// Both ends of a horizontal screen segment are mapped to world space at the same depth,
		// and the distance between them is returned. For example, a length of 10 measures (10, 0,
		// z) against (0, 0, z).
		final Point3d refWorld = screenToWorld(new Point3d(lengthDisplay, 0, z));
		final Point3d originWorld = screenToWorld(new Point3d(0, 0, z));
		return refWorld.distance(originWorld);
	}

	public Point3d screenToCamera(Point3d screen) {
		updateLayout();
		return d_scene.getCamera().screenToCamera(screen);
	}

	public Point2d windowScreenToViewScreen(Point windowScreen) {
		return windowScreenToViewScreen(new Point2d(windowScreen.x, windowScreen.y));
	}

	public Point2d windowScreenToViewScreen(Point2d windowScreen) {
		final double x = windowScreen.x;
		// Flips y within the surface height. With a height of 600, window y 0 becomes 599 and
		// window y 599 becomes 0.
		final double y = d_surface.getHeight() - windowScreen.y - 1;
		return new Point2d(x, y);
	}

	public Point2d viewScreenToWindowScreen(Point2d viewScreen) {
		final double x = viewScreen.x;
		// Uses the same formula as windowScreenToViewScreen, so each conversion undoes the other.
		final double y = d_surface.getHeight() - viewScreen.y - 1;
		return new Point2d(x, y);
	}

	/**
	 * Create frustum volume from screen point and radius.
	 *
	 * @param center The point on the surface.
	 * @param radius The radius of the frustum at the point in screen pixels.
	 *
	 * @return Box3d
	 *           transformed to frustum.
	 */
	public Box3d toFrustum(Point2d center, double radius) {
		return toFrustum(center, radius, radius);
	}

	/**
	 * Create frustum volume from two corners of rectangular screen area.
	 *
	 * @param p1 One corner.
	 * @param p2 Opposite corner.
	 *
	 * @return Box3d
	 */
	public Box3d toFrustum(Point2d p1, Point2d p2) {
		// Either pair of opposite corners works because of abs. For example, (10, 20) and (30, 60)
		// give a centre of (20, 40) and half sizes of 10 and 20.
		final Point2d center = new Point2d((p1.x+p2.x)*0.5, (p1.y+p2.y)*0.5);
		final double halfWidth = Math.abs(center.x-p1.x);
		final double halfHeight = Math.abs(center.y-p1.y);
		return toFrustum(center, halfWidth, halfHeight);
	}

	private Box3d toFrustum(Point2d center, double halfWidth, double halfHeight) {
		// Create a view-oriented rectangular prism.
		Point3d p1 = new Point3d(center.x - halfWidth, center.y - halfHeight, 0.0);
		// The corners at depth 0 and at depth 1 are the near and far faces in screen depth. Each
		// later screenToWorld call runs updateLayout again.
		Point3d p2 = new Point3d(center.x + halfWidth, center.y - halfHeight, 0.0);
		Point3d p3 = new Point3d(center.x + halfWidth, center.y + halfHeight, 0.0);
		Point3d p4 = new Point3d(center.x - halfWidth, center.y + halfHeight, 0.0);
		Point3d p5 = new Point3d(p1.x, p1.y, 1.0);
		Point3d p6 = new Point3d(p2.x, p2.y, 1.0);
		Point3d p7 = new Point3d(p3.x, p3.y, 1.0);
		Point3d p8 = new Point3d(p4.x, p4.y, 1.0);
		// Now transform the prism to world-coordinates.
		p1 = screenToWorld(p1);
		p2 = screenToWorld(p2);
		p3 = screenToWorld(p3);
		p4 = screenToWorld(p4);
		p5 = screenToWorld(p5);
		p6 = screenToWorld(p6);
		p7 = screenToWorld(p7);
		p8 = screenToWorld(p8);
		// Now return a boxified version of this frustum in world coordinates.
		return new Box3d(p1, p2, p3, p4, p5, p6, p7, p8);
	}

	/**
	 * Returns the window area in world coordinates.
	 *
	 * @return Box3d
	 */
	public Box3d getFrustum() {
		final int width = getSurface().getWidth();
		final int height = getSurface().getHeight();
		// The whole surface is passed as two corners. For example, 800x600 becomes a centre of
		// (400, 300) with half sizes of 400 and 300.
		return toFrustum(new Point2d(0, 0), new Point2d((double)width, (double)height));
	}

	protected void updateLayout() {
		// Every camera-based method above calls this first, so the surface layout is updated
		// before the camera is used.
		d_surface.updateLayout();
	}
}
