package inferno.vis.rend;

import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.vis.GLView;

import java.awt.Color;

import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.opengl.GL11;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Quad3d;
import melvotra.geometry.Util3D;

/**
 * Draws each occupant as a filled disk with a ring outline scaled by its radius, plus path, seek
 * curve and whisker debug lines for selected agents.
 */
public class RendOccAgent implements IRenderer<OccAgent> {
    private int d_outlineId;
    private int d_diskId;
    /**
     * Static and shared by all instances; -1 means not yet built.
     */
    private static int s_bangList = -1;

    /**
     * Filter type; when it filters everything, agents are not colored by priority.
     */
    public static class COLOR_PRIORITY_FILTER {

    }

    public RendOccAgent() {
        d_diskId = -1;
        d_outlineId = -1;
    }

    /**
     * @return an OpenGL list for rendering the outline (pair of concentric
     *         circles in the x-y plane, centered at the origin, plus a
     *         heading line along +X).
     */
    private int getOutline() {
        // Built once per renderer instance on first use; the ids are tied to the GL context in
        // which they were compiled.
        if (d_outlineId == -1) {
            d_outlineId = GL11.glGenLists(1);
            GL11.glNewList(d_outlineId, GL11.GL_COMPILE);
            renderCircle(0.5, 36);
            renderCircle(1.0, 36);
            GL11.glBegin(GL11.GL_LINES);
            GL11.glVertex3d(0.0, 0.0, 0.0);
            GL11.glVertex3d(1.0, 0.0, 0.0);
            GL11.glEnd();
            GL11.glEndList();
        }

        return d_outlineId;
    }

    /**
     * @return an OpenGL list for rendering a disk (radius=.5, x-y plane)
     */
    private int getDisk() {
        if (d_diskId == -1) {
            d_diskId = GL11.glGenLists(1);
            GL11.glNewList(d_diskId, GL11.GL_COMPILE);
            renderDisk(0.5, 36);
            GL11.glEndList();
        }

        return d_diskId;
    }

    /**
     * Renders the outline and inside disk.
     * Note: assumes current transformation built to align it.
     * 
     * @param inside
     *            interior color
     * @param outline
     *            outer color
     */
    private void renderAgent(Color inside, Color outline) {
        // render fill
        GL11.glColor3ub((byte) inside.getRed(), (byte) inside.getGreen(), (byte) inside.getBlue());
        GL11.glCallList(getDisk());

        // render outline
        GL11.glColor3ub((byte) outline.getRed(), (byte) outline.getGreen(), (byte) outline.getBlue());
        GL11.glCallList(getOutline());
    }

    /**
     * @return list to render a disc in XY plane, from radius = 0.5 to 1
     */
    private static int getBangList() {
        // Also rebuilt when the id is no longer a valid list, such as after the GL context has
        // been recreated.
        if ((s_bangList == -1) || (GL11.glIsList(s_bangList) == false)) {
            s_bangList = GL11.glGenLists(1);
            GL11.glNewList(s_bangList, GL11.GL_COMPILE);
            Color3f lightRed = new Color3f(1.0f, 0.8f, 0.8f);
            GL11.glColor3f(lightRed.x, lightRed.y, lightRed.z);
            // Rendered from radius 0.5 to 1.0, so under the agent transform the marker fills the
            // band between the inner and outer outline circles.
            renderDisc2(0.5, 1.0, 36);
            GL11.glEndList();
        }
        return s_bangList;
    }

    @Override
    public void renderOpaque(GLView view, KB kb, OccAgent agentRHS) throws Exception {
        // no properties to speak of
        if (kb.getProps().isNull()) {
            return;
        }

        double radiusm;
        Point3d p3d;

        double ang1 = 0;

        double height = 0.05;

        radiusm = agentRHS.getOcc().radius;
        p3d = agentRHS.getOcc().loc;
        Color inside = toColor(agentRHS.getOcc().visColor);
        Color outline = new Color(0.0f, 0.0f, 0.53f);
        GL11.glPushMatrix();
        Vector3d dirFacing = agentRHS.getDirFacing();
        // heading angle about the Z axis, measured from +X
        ang1 = melvotra.geometry.Util3D.angle0To2PI(new Vector3d(1.0, 0.0, 0.0), dirFacing, new Vector3d(0.0, 0.0,
                1.0));
        // Loading identity discards the current modelview, so the agent is placed in absolute
        // coordinates by the following translate, scale and rotate.
        GL11.glLoadIdentity();
        // Lifting by height keeps the disk above the floor triangles to avoid z-fighting.
        GL11.glTranslated(p3d.x, p3d.y, p3d.z + height);
        GL11.glScaled(radiusm, radiusm, radiusm);
        // Rotation goes last, so it acts in the scaled local frame and the heading line along +X
        // points along the facing direction.
        GL11.glRotatef((float) (ang1 * 180f / Math.PI), 0.0f, 0.0f, 1.0f);

        if (kb.getProps().isDbgDefined(agentRHS.getOcc(), "geom_collide")) {
            if (kb.getProps().getDbgBool(agentRHS.getOcc(), "geom_collide")) {
                // draw collision marker
                GL11.glCallList(getBangList());
            }
        }

        // Priority colors replace the occupant's own color unless the filter removes all of them;
        // only in that case does selection show as yellow.
        if (!view.getFilters().isFilteringAllOf(COLOR_PRIORITY_FILTER.class)) {
            switch(agentRHS.getPriority(kb)) {
            default:
                break;
            case GODLIKE:
                inside = Color.RED;
                break;
            case AUTHORITATIVE_AGGRESSIVE:
                inside = Color.ORANGE;
                break;
            case AUTHORITATIVE:
                inside = Color.YELLOW;
                break;
            case AGGRESSIVE:
                inside = Color.GREEN;
                break;
            case PASSIVE:
                inside = Color.BLUE;
                break;
            }
        } else {
            if (agentRHS.isSelected()) {
                inside = Color.YELLOW;
            }
        }
        renderAgent(inside, outline);
        GL11.glPopMatrix();

        // The lock on dbgProps keeps the debug values read below consistent while they may be
        // changed elsewhere.
        synchronized(agentRHS.getOcc().dbgProps) {
            if (agentRHS.isSelected()) {

                // render debugging information
                Point3d pt_seek = kb.getProps().getDbgP3D(agentRHS.getOcc(), "pt_seek");

                GL11.glColor3d(0.9, 0.2, 0.2);
                Path path = agentRHS.getPath();
                if (path != null) {

                    @SuppressWarnings("unchecked") IPathSeek[] seeks = new IPathSeek[path.getPoints().size()];
                    path.getPoints().toArray(seeks);

                    int startIndex = -1;
                    for (int i = 0; i < seeks.length; i++) {
                        // The equals call is made on the path point, so a null pt_seek gives no
                        // match here rather than an exception.
                        if (seeks[i].getSeekPt().p.equals(pt_seek)) {
                            startIndex = i;
                            break;
                        }
                    }

                    // without a seek point, draw the whole path
                    if (pt_seek == null) {
                        startIndex = 0;
                    }

                    // When the seek point is not on the path, nothing is drawn; otherwise only the
                    // part from the seek point onward is drawn.
                    if (startIndex != -1) {
                        GL11.glColor3d(0.9, 0.2, 0.2);
                        point(seeks[startIndex].getSeekPt().p);
                        for (int i = startIndex; i < seeks.length - 1; i++) {
                            lineTo(seeks[i].getSeekPt().p, seeks[i + 1].getSeekPt().p);
                            point(seeks[i + 1].getSeekPt().p);
                        }
                    }
                }
                if (pt_seek != null) {
                    GL11.glColor3d(0.2, 0.8, 0.2);
                    GL11.glPushAttrib(GL11.GL_LINE_BIT);
                    GL11.glLineWidth(3.0f);

                    IParametric3D curveSeek = agentRHS.getSeekCurve();
                    if (curveSeek instanceof LineSeg3D) {
                        LineSeg3D seg = (LineSeg3D) curveSeek;
                        lineTo(seg.p1, seg.p2);
                    } else {
                        // Curves other than line segments are drawn as 15 chords at parameters
                        // i/15; for example, chord 0 runs from get(0) to get(1/15).
                        int nSegs = 15;
                        Vector3d vDtt;
                        for (int i = 0; i < nSegs; i++) {
                            Point3d pPoint = curveSeek.get(i / (double) nSegs);
                            vDtt = Util3D.vector(pPoint, curveSeek.get((i + 1) / (double) nSegs));
                            lineSeg(pPoint, vDtt);
                        }
                    }
                    // The small circle marks the seek target at 0.2 of the agent radius, raised to
                    // the same height as the disk.
                    GL11.glPushMatrix();
                    GL11.glTranslated(pt_seek.x, pt_seek.y, pt_seek.z + height);
                    renderCircle(radiusm * .2, 16);
                    GL11.glPopMatrix();
                    GL11.glPopAttrib();
                }
            }
        }
    }

    @Override
    public void renderTranslucent(GLView view, KB kb, OccAgent agentRHS) {
        // Whiskers are drawn only once: the points are cleared afterwards, so they appear again
        // only if they are set again.
        synchronized(agentRHS.getOcc().dbgProps) {
            Occupant occ = agentRHS.getOcc();
            if (kb.getProps().getDbgP3D(occ, "ptWiskOrigin") != null) {
                GL11.glColor4d(1.0, 1.0, 1.0, 0.5);
                lineTo(kb.getProps().getDbgP3D(occ, "ptWiskOrigin"), kb.getProps().getDbgP3D(occ, "ptWiskLeft"));
                lineTo(kb.getProps().getDbgP3D(occ, "ptWiskLeft"), kb.getProps().getDbgP3D(occ, "ptWiskAhead"));
                GL11.glColor4d(1.0, 1.0, 1.0, 0.5);
                lineTo(kb.getProps().getDbgP3D(occ, "ptWiskOrigin"), kb.getProps().getDbgP3D(occ, "ptWiskRight"));
                lineTo(kb.getProps().getDbgP3D(occ, "ptWiskRight"), kb.getProps().getDbgP3D(occ, "ptWiskAhead"));
                // clear the whisker points once drawn
                kb.getProps().setDbg(occ, "ptWiskOrigin", null);
                kb.getProps().setDbg(occ, "ptWiskAhead", null);
                kb.getProps().setDbg(occ, "ptWiskLeft", null);
                kb.getProps().setDbg(occ, "ptWiskRight", null);
            }
        }
    }

    private void rendTouchingTris(OccAgent agentRHS) {
        synchronized(agentRHS.getOcc().dbgProps) {
            int i = 0;
            Tri tri;
            while (true) {
                // Reads the keys touchingtris0, touchingtris1, and so on, stopping at the first
                // missing index.
                tri = (Tri) agentRHS.getOcc().dbgProps.get("touchingtris" + i);
                if (tri == null) {
                    break;
                }
                triangle(tri, 0 + 0.1, 1, 0, 0);
                i++;
            }
        }
    }

    /**
     * Render flat triangle (in Z plane)
     * 
     * @param tri
     *            the triangle
     * @param zOffset
     *            what height Z the triangle is at
     * @param r
     *            red amount
     * @param g
     *            green amount
     * @param b
     *            blue amount
     */
    private void triangle(Tri tri, double zOffset, float r, float g, float b) {
        Point3d p1 = tri.v[0].p;
        Point3d p2 = tri.v[1].p;
        Point3d p3 = tri.v[2].p;
        GL11.glNormal3f(0, 0, 1f);
        // The arguments are passed in r, b, g order, so the g and b parameters land in the
        // opposite channels.
        GL11.glColor3f(r, b, g);
        GL11.glBegin(GL11.GL_TRIANGLES);
        GL11.glVertex3d(p1.x, p1.y, p1.z + zOffset);
        GL11.glVertex3d(p2.x, p2.y, p2.z + zOffset);
        GL11.glVertex3d(p3.x, p3.y, p3.z + zOffset);
        GL11.glEnd();
    }

    private void force(KB kb, OccAgent agentRHS, Vector3d vForce) {
        if (vForce == null) {
            return;
        }

        Vector3d vForceClone = new Vector3d(vForce);
        // Scaled so that a force equal to the maximum force draws 2 units long.
        vForceClone.scale(2d / agentRHS.getMaxForce(kb));
        lineSeg(agentRHS.getPos(), vForceClone);
    }

    private void point(Point3d ptStart) {
        GL11.glBegin(GL11.GL_POINTS);
        // The 0.01 lift, used by all the line helpers as well, keeps debug marks above the surface
        // they lie on.
        GL11.glVertex3d(ptStart.x, ptStart.y, ptStart.z + .01);
        GL11.glEnd();
    }

    private void lineTo(Point3d ptStart, Point3d ptEnd) {
        GL11.glBegin(GL11.GL_LINES);
        GL11.glVertex3d(ptStart.x, ptStart.y, ptStart.z + .01);
        GL11.glVertex3d(ptEnd.x, ptEnd.y, ptEnd.z + .01);
        GL11.glEnd();
    }

    private void lineSeg(Point3d ptStart, Vector3d vDir) {
        Point3d ptEnd = new Point3d(ptStart);
        ptEnd.add(vDir);
        GL11.glBegin(GL11.GL_LINES);
        GL11.glVertex3d(ptStart.x, ptStart.y, ptStart.z + .01);
        GL11.glVertex3d(ptEnd.x, ptEnd.y, ptEnd.z + .01);
        GL11.glEnd();
    }

    private void lineSeg(LineSeg3D lineSeg) {
        Point3d ptStart = lineSeg.getP1();
        Point3d ptEnd = lineSeg.getP2();
        GL11.glBegin(GL11.GL_LINES);
        GL11.glVertex3d(ptStart.x, ptStart.y, ptStart.z + .01);
        GL11.glVertex3d(ptEnd.x, ptEnd.y, ptEnd.z + .01);
        GL11.glEnd();
    }

    private void convexHull(ConvexHull hull) {

        GL11.glBegin(GL11.GL_QUADS);
        for (Quad3d quad : hull.getFaces()) {
            Point3d p1 = quad.getPoint(0);
            Point3d p2 = quad.getPoint(1);
            Point3d p3 = quad.getPoint(2);
            Point3d p4 = quad.getPoint(3);
            Vector3d vFaceNormal = quad.getPlane().getNormal();
            GL11.glNormal3d(vFaceNormal.x, vFaceNormal.y, vFaceNormal.z);
            GL11.glVertex3d(p1.x, p1.y, p1.z);
            GL11.glVertex3d(p2.x, p2.y, p2.z);
            GL11.glVertex3d(p3.x, p3.y, p3.z);
            GL11.glVertex3d(p4.x, p4.y, p4.z);
        }
        GL11.glEnd();

    }

    /**
     * @return axis-aligned bounds extending the occupant's radius around its location
     */
    @Override
    public AABox getBounds(OccAgent obj) {
        double radius = obj.getOcc().radius;
        Point3d loc = obj.getOcc().loc;
        Point3d from = new Point3d(loc.x - radius, loc.y - radius, loc.z - radius);
        Point3d to = new Point3d(loc.x + radius, loc.y + radius, loc.z + radius);
        return new AABox(from, to);
    }

    /**
     * Solid box, drawn as its faces.
     * @param box the 3D x-y-z aligned box
     */
    @SuppressWarnings("unused")
    private void renderBox(Box3d box) {
        GL11.glBegin(GL11.GL_QUADS);

        for (Quad3d face : box.getFaces()) {
            for (int i = 0; i < 4; i++) {
                Point3d p = face.getPoint(i);
                GL11.glVertex3d(p.x, p.y, p.z);
            }
        }

        GL11.glEnd();
    }

    /**
     * Renders a circle in the x-y plane (z=0) with a given radius.
     * 
     * @param radiusunitPos circle radius
     * @param numDivs requested number of segments (the step is fixed at 10 degrees)
     */
    private static void renderCircle(double radiusunitPos, int numDivs) {

        GL11.glBegin(GL11.GL_LINE_LOOP);

        double D_TO_RAD = Math.PI / 180.0;
        // Every loop uses a fixed 10-degree step, giving 36 vertices whatever numDivs is.
        int numDegStride = 360 / numDivs;
        for (int d = 0; d < 360; d += 10) {
            double thisDegRad = D_TO_RAD * d;
            GL11.glVertex2d(radiusunitPos * Math.cos(thisDegRad), radiusunitPos * Math.sin(thisDegRad));
        }

        GL11.glEnd();
    }

    /**
     * Renders a disk in the x-y plane (z=0) with a given radius.
     * 
     * @param radiusunitPos disk radius
     * @param numDivs requested number of segments (the step is fixed at 10 degrees)
     */
    private static void renderDisk(double radiusunitPos, int numDivs) {
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);

        double D_TO_RAD = Math.PI / 180.0;
        int numDegStride = 360 / numDivs;

        // fan center
        GL11.glVertex2d(0.0, 0.0);

        double thisDegRad;
        for (int d = 0; d < 360; d += 10) {
            thisDegRad = D_TO_RAD * d;
            GL11.glVertex2d(radiusunitPos * Math.cos(thisDegRad), radiusunitPos * Math.sin(thisDegRad));
        }

        // Complete the circumference
        thisDegRad = D_TO_RAD * 360;
        GL11.glVertex2d(radiusunitPos * Math.cos(thisDegRad), radiusunitPos * Math.sin(thisDegRad));

        GL11.glEnd();
    }

    /**
     * Renders a ring in the x-y plane (z=0) between two radii.
     * 
     * @param radiusInner inner radius
     * @param radiusOuter outer radius
     * @param numDivs requested number of segments (the step is fixed at 10 degrees)
     */
    private static void renderDisc2(double radiusInner, double radiusOuter, int numDivs) {
        GL11.glBegin(GL11.GL_TRIANGLE_STRIP);

        double D_TO_RAD = Math.PI / 180.0;
        int numDegStride = 360 / numDivs;

        // The strip starts at the center, so the first triangle joins the center with the first
        // inner and outer vertices.
        GL11.glVertex2d(0, 0);

        double thisDegRad;
        for (int d = 0; d < 360; d += 10) {
            thisDegRad = D_TO_RAD * d;
            GL11.glVertex2d(radiusInner * Math.cos(thisDegRad), radiusInner * Math.sin(thisDegRad));
            GL11.glVertex2d(radiusOuter * Math.cos(thisDegRad), radiusOuter * Math.sin(thisDegRad));
        }

        // Complete the circumference
        thisDegRad = D_TO_RAD * 360;
        GL11.glVertex2d(radiusInner * Math.cos(thisDegRad), radiusInner * Math.sin(thisDegRad));
        GL11.glVertex2d(radiusOuter * Math.cos(thisDegRad), radiusOuter * Math.sin(thisDegRad));

        GL11.glEnd();
    }

    /**
     * Maps from limited color space to java.awt.Color
     * @param clr the color
     * @return AWT equiv
     */
    private static Color toColor(Color3b clr) {
        return new Color(toColorComponent(clr.x), toColorComponent(clr.y), toColorComponent(clr.z));
    }

    /**
     * Converts a signed byte color component to the range 0-255.
     * @param colorCmpt color component to convert
     * @return unsigned component value
     */
    private static int toColorComponent(byte colorCmpt) {
        // Masking turns the signed byte into 0..255; for example, byte -1 becomes 255.
        return colorCmpt & 0x000000ff;
    }
}
