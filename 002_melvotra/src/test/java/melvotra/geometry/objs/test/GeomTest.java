/*
 * JUnit 3 tests for geometry objects: they build boxes, AWT shapes and wrapped primitives, then
 * check how GeomUtil.explodeToTypes splits them at a requested level. The shape tests pass an
 * identity matrix so the AWT coordinates are used as is. They contrast a filled area with an
 * unfilled path built from the same rectangle and ellipse. setUp does nothing, so each test builds
 * its own objects.
 */
package melvotra.geometry.objs.test;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import junit.framework.TestCase;

import melvotra.geometry.Util;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.geometry.objs.TexturedGeom;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.geometry.objs.Triangle;

public class GeomTest extends TestCase {

    @Override
    protected void setUp() throws Exception {
    }

    /**
     * Has no assertion: it passes as long as transforming the box with a mirror matrix throws
     * nothing.
     */
    public void testMirrorAABoxGeom() {
        AABoxGeom origGeom = new AABoxGeom(new Point3d(1, 2, 3), new Point3d(5, 6, 7), 0);

        origGeom.transform( Util.mirrorMat(1, 0, 0, -6), false );
    }

    public void testScale() {
    }

    /**
     * The ellipse spans 50..150 by 25..75, wholly inside the 200 by 100 rectangle. Subtracting it
     * leaves one region with a hole, expected as one face with two loops.
     */
    public void testAreaShapeGeom() {
        Shape s1 = new Rectangle2D.Double(0,0,200,100);
        Shape s2 = new Ellipse2D.Double(50,25,100,50);

        Area a = new Area( s1 );
        a.subtract(new Area(s2));

        Matrix4d id = new Matrix4d();
        id.setIdentity();
        ShapeGeom sg = new ShapeGeom( a, id);
        // assertSame on boxed ints works only because Java caches small Integer values.
        assertSame(1, sg.getNumPrims(1));
        List<IPrimitive> facelist = GeomUtil.explodeToTypes(sg, 1);
        assertSame(1, facelist.size());
        assertTrue(facelist.get(0) instanceof IFace);
        IFace face = (IFace)facelist.get(0);
        assertTrue(face instanceof IPolygon);
        IPolygon poly = (IPolygon)face;
        assertSame(2, poly.getNumLoops());
    }

    /**
     * Appending with connect false keeps the ellipse as a separate subpath. Exploding at level 2
     * is expected to give a PolyLine for the rectangle and a curve for the ellipse.
     */
    public void testGeneralShapeGeom() {
        Shape s1 = new Rectangle2D.Double(0,0,200,100);
        Shape s2 = new Ellipse2D.Double(50,25,100,50);

        Path2D.Double p = new Path2D.Double(s1);
        p.append(s2, false);

        Matrix4d id = new Matrix4d();
        id.setIdentity();
        ShapeGeom sg = new ShapeGeom( p, id);
        assertSame(2, sg.getNumPrims(2));
        List<IPrimitive> edlist = GeomUtil.explodeToTypes(sg, 2);
        assertSame(2, edlist.size());
        assertTrue( edlist.get(0) instanceof PolyLine && edlist.get(1) instanceof ICurve);
        PolyLine pl = (PolyLine)edlist.get(0);
        // Five vertices for four corners, since the rectangle's path returns to its start point.
        assertSame( 5, pl.verts.length);
    }

    /**
     * A triangle is wrapped in texture coordinates and then a translation by 5 along x. Exploding
     * to faces must strip both wrappers and still yield a single Triangle.
     */
    public void testExplodeTransformedTexturedGeom() {
        Triangle tri = new Triangle(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 0));
        TexturedGeom tex = new TexturedGeom(tri, new Point2d[] { new Point2d(0, 0), new Point2d(1, 0), new Point2d(0, 1) });
        Matrix4d shift = new Matrix4d();
        shift.setIdentity();
        shift.setTranslation(new Vector3d(5, 0, 0));

        List<IPrimitive> faces = GeomUtil.explodeToTypes(new TransformedGeom(shift, tex), IPrimitive.FACE);
        assertEquals(1, faces.size());
        assertTrue(faces.get(0) instanceof Triangle);
    }
}
