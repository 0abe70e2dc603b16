/*
 * Turns DXF entities, delivered through the base converter's add and polyline callbacks, into the
 * application's geometry objects and files them into a composite tree. Each callback builds an
 * IGeom: a face, segment, point, mesh or polyline, or a 2D shape placed in 3D through the entity's
 * plane and an optional transform. addGeom then moves it by the entry point's insert matrix, wraps
 * it as an ImportedGeom with pooled colour properties, and attaches it to the node EP picks. EP
 * keeps a stack of open insert and group nodes plus a lazily built map of layers. A 2D polyline is
 * assembled over begin, segment or bulge, and end calls that share the t_ fields, so calls for two
 * polylines must not interleave.
 */
package merlin.dxf;

import de.caff.dxf.file.Dxf3DFACE;
import de.caff.dxf.file.DxfELLIPSE;
import de.caff.dxf.file.DxfEntity;
import de.caff.dxf.file.DxfLINE;
import de.caff.dxf.file.DxfPOINT;
import de.caff.dxf.file.DxfPOLYLINE;
import de.caff.dxf.file.DxfSOLID;
import de.caff.dxf.file.DxfTRACE;

import java.awt.Color;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.geom.IPrimProps;
import merlin.geom.IPropsSrc;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.util.HashPool;

public class MerlinDxfCvt extends ADxfImportCvt
{
    /**
     * Every property set passes through this pool via getExisting, so equal property sets can
     * share one instance.
     */
    private final HashPool<IPrimProps> d_props = new HashPool<IPrimProps>();
    /**
     * These are set only between beginPolyline2D and endPolyline2D and are null otherwise.
     */
    private Matrix4d t_plineXform;
    private ShapeUtil.PolyLineBuilder t_pline;

    public MerlinDxfCvt(Settings set, Composite root)
    {
        super(set, new EP(set, root));
    }

    private EP ep()
    { return (EP)getEntryPoint(); }

    /**
     * ep2d and ep3d both return the single entry point given to the base constructor, so 2D and 3D
     * geometry end up in the same tree.
     */
    private EP ep2d()
    { return ep(); }

    private EP ep3d()
    { return ep(); }

    /**
     * type picks the property kind: 1 faces, 2 edges, 4 vertices, and any other value generic.
     * Every kind except faces takes the entity's thickness, and the colour comes from the base
     * class's getColor.
     */
    private IPropsSrc getMeta(DxfEntity e, int type)
    {
        Color col = getColor(e);

        final IPrimProps.AProps props;
        switch(type)
        {
            // faces
            case 1:
                props = new IPrimProps.Face(col, false);
                break;

            // edges
            case 2:
                props = new IPrimProps.Edge(col, e.getThickness());
                break;

            // vertices
            case 4:
                props = new IPrimProps.Vertex(col, e.getThickness());
                break;

            default:
                props = new IPrimProps.GenericProps(col, false, e.getThickness(), e.getThickness());
        }

        return new IPropsSrc.Uniform(d_props.getExisting(props));
    }

    private EP getEntryPoint(DxfEntity e, IGeom geom)
    {
        // anything with faces goes to the 3D entry point
        return geom.getNumPrims(1) > 0 ? ep3d() : ep2d();
    }

    private void addGeom(DxfEntity e, IGeom geom)
    {
        EP ep = getEntryPoint(e, geom);
        // The geometry is transformed by the entry point's insert matrix before it is wrapped.
        geom = geom.transform(ep.getInsertMatrix(), false);

        String name = e.getMainAutocadClassName();
        // Every call asks for type 1, so all imported geometry gets Face properties.
        IPropsSrc props = getMeta(e, 1);

        ImportedGeom ig = new ImportedGeom(name, geom, props);
        // The DXF invisible flag becomes the node's visibility.
        ig.setVisible(!e.isInvisible());

        // The target is the innermost open insert or group, else the entity's layer node, else the
        // root.
        ep.getInsertNode(e).add(ig);
    }

    private void addGeom(DxfEntity e, Shape shape)
    {
        addGeom(e, shape, null);
    }

    private void addGeom(DxfEntity e, Shape shape, Matrix4d xform)
    {
        // The local-to-world matrix from the entity's plane is right-multiplied by xform, so xform
        // acts on the shape first and the plane mapping acts after it.
        Matrix4d m = Util.getLocalToWorldXform(getPlane(e));
        if(xform != null)
            m.mul(xform);

        addGeom(e, new ShapeGeom(shape, m));
    }

    /**
     * Corners that are not coplanar within 1e-6 are triangulated so that each piece is planar;
     * e.g. a four-corner face with one corner lifted becomes triangles.
     */
    private static IGeom newFace(Point3d... n)
    {
        IGeom geom = PolyUtil.newPoly(n);
        if(!Util3D.areCoplanar(1e-6, n))
            geom = ((IPolygon)geom).triangulate(0);

        return geom;
    }

    @Override
    protected void add3DFace(Dxf3DFACE e, Point3d... n)
    {
        addGeom(e, newFace(n));
    }

    @Override
    protected void addLine(DxfLINE e, Point3d n0, Point3d n1)
    {
        addGeom(e, new LineSeg(n0, n1));
    }

    @Override
    protected void addTrace(DxfTRACE e, Point3d... n)
    {
        addGeom(e, newFace(n));
    }

    @Override
    protected void addPoint(DxfPOINT e, Point3d n)
    {
        addGeom(e, new Point(n));
    }

    @Override
    protected void addPolygonMesh(DxfPOLYLINE e, Point3d[] n, int[] vertIndices)
    {
        addGeom(e, new Mesh(n, vertIndices, (byte)3).fix());
    }

    @Override
    protected void add3DPolyline(DxfPOLYLINE e, Point3d... n)
    {
        addGeom(e, new PolyLine(n));
    }

    @Override
    protected void addPolyfaceMesh(DxfPOLYLINE e, Point3d[] n, int[][] idx)
    {
        // idx must have at least four slots, and slot k becomes a Mesh of kind k. Null slots are
        // skipped, and only slot 3 gets fix().
        ArrayList<IGeom> list = new ArrayList<IGeom>(idx.length);

        if(idx[0] != null)
            list.add(new Mesh(n, idx[0], (byte)0));

        if(idx[1] != null)
            list.add(new Mesh(n, idx[1], (byte)1));

        if(idx[2] != null)
            list.add(new Mesh(n, idx[2], (byte)2));

        if(idx[3] != null)
            list.add(new Mesh(n, idx[3], (byte)3).fix());

        list.trimToSize();

        addGeom(e, GeomUtil.group(list));
    }

    @Override
    protected void beginPolyline2D(DxfEntity e, Matrix4d xform, Point2d n)
    {
        // A builder left open by an earlier begin without an end is dropped here.
        t_plineXform = xform;
        t_pline = new ShapeUtil.PolyLineBuilder();
        t_pline.moveTo(n);
    }

    @Override
    protected void addPolyline2DSeg(DxfEntity e, Point2d n)
    {
        assert t_pline != null;
        t_pline.lineTo(n);
    }

    @Override
    protected void addPolyline2DBulge(DxfEntity e, Point2d n, double bulge)
    {
        assert t_pline != null;
        t_pline.bulgeTo(n, bulge);
    }

    @Override
    protected void endPolyline2D(DxfEntity e, boolean isClosed)
    {
        // The asserts catch segment or end calls made outside a begin and end pair, since t_pline
        // is nulled after each end.
        assert t_pline != null;

        if(isClosed)
            t_pline.close();

        // The path goes through the plane and xform overload, so the 2D outline is lifted into 3D
        // like circles and arcs.
        addGeom(e, t_pline.getPath(), t_plineXform);

        t_pline = null;
        t_plineXform = null;
    }

    @Override
    protected void addSolid(DxfSOLID e, Point3d... n)
    {
        addGeom(e, newFace(n));
    }

    @Override
    protected void addCircle(DxfEntity e, Matrix4d xform, double radius)
    {
        // Circles, arcs and ellipses are built around the origin, and xform places them.
        Shape path = ShapeUtil.newCircle(radius);
        addGeom(e, path, xform);
    }

    @Override
    protected void addCirclularArc(DxfEntity e, Matrix4d xform, 
                                   double radius, double start, double end)
    {
        Shape path =
            ShapeUtil.newCircularArc(0, 0, radius, start, end, true);

        addGeom(e, path, xform);
    }

    @Override
    protected void addEllipse(DxfELLIPSE e, Matrix4d xform, 
                              double majorRadius, double minorRadius)
    {
        Shape path = ShapeUtil.newEllipse(majorRadius, minorRadius);
        addGeom(e, path, xform);
    }

    @Override
    protected void addEllipticalArc(DxfELLIPSE e, Matrix4d xform, 
                                    double majorRadius, double minorRadius, double start, double end)
    {
        Shape path = ShapeUtil.newArc(0, 0, 
                                      majorRadius, minorRadius, start, end, true);

        addGeom(e, path, xform);
    }

    public static class EP extends ADxfImportCvt.AEntryPoint
    {
        public final Composite d_root;

        /**
         * Maps a layer name to its node, created under the root on first use.
         */
        public final Map<String, Composite> d_layerMap;
        /**
         * Holds the open insert and group nodes, and its top receives new geometry.
         */
        public final Stack<Composite> d_compStack;

        public EP(Settings set, Composite root)
        {
            super(set, new Matrix4d(GeomConstants.IDENTITY4d));
            d_root = root;
            d_layerMap = new HashMap<String, Composite>();
            d_compStack = new Stack<Composite>();
        }

        /**
         * A name seen before returns the same node, so each layer is added to the root only once.
         */
        public Composite getLayer(String layer)
        {
            Composite child = d_layerMap.get(layer);
            if(child == null)
            {
                child = new GeomComposite<ICompElement>(layer);
                d_root.add(child);
                d_layerMap.put(layer, child);
            }

            return child;
        }

        public Composite getInsertNode(DxfEntity e)
        {
            if(!d_compStack.isEmpty())
                return d_compStack.peek();
            else if(e.getLayerName() != null)
                return getLayer(e.getLayerName());
            else
                return d_root;
        }

        @Override
        public void beginInsert(DxfEntity e)
        { d_compStack.push(getInsertNode(e)); }

        @Override
        public void endInsert()
        { d_compStack.pop(); }

        @Override
        public void beginGroup(DxfEntity e, String name)
        {
            // The group node hangs under the current target and becomes the target until endGroup.
            GeomComposite<ICompElement> node = new GeomComposite<ICompElement>(name);
            getInsertNode(e).add(node);
            d_compStack.push(node);
        }

        @Override
        public void endGroup()
        { d_compStack.pop(); }
    }
}
