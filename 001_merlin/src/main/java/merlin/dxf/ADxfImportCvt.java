/*
 * Converts the entities of a parsed DXF drawing into calls on abstract add, begin and end hooks
 * that a subclass implements. Each convert overload counts the entity by type, checks a per-type
 * boolean setting, turns library points into vecmath points and hands them on. INSERT and BLOCK
 * push a copy of the current matrix on the entry point, multiply in their own placement, convert
 * their sub-entities, then pop, so these calls must nest and stay balanced. A stack of colors
 * gives entities with "by block" color the color of the innermost open insert. AEntryPoint
 * supplies the matrix stack, seeded with a base transform and a unit scaling layer.
 */
package merlin.dxf;

import de.caff.dxf.file.AbstractBasicDxf14Converter;
import de.caff.dxf.file.Dxf3DFACE;
import de.caff.dxf.file.DxfARC;
import de.caff.dxf.file.DxfBLOCK;
import de.caff.dxf.file.DxfCIRCLE;
import de.caff.dxf.file.DxfColors;
import de.caff.dxf.file.DxfELLIPSE;
import de.caff.dxf.file.DxfEntity;
import de.caff.dxf.file.DxfEntitySet;
import de.caff.dxf.file.DxfFile;
import de.caff.dxf.file.DxfINSERT;
import de.caff.dxf.file.DxfLINE;
import de.caff.dxf.file.DxfLWPOLYLINE;
import de.caff.dxf.file.DxfPOINT;
import de.caff.dxf.file.DxfPOLYLINE;
import de.caff.dxf.file.DxfSOLID;
import de.caff.dxf.file.DxfSPLINE;
import de.caff.dxf.file.DxfTRACE;
import de.caff.dxf.file.DxfVERTEX;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;
import de.caff.trafo.Vector3D;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;

public abstract class ADxfImportCvt extends AbstractBasicDxf14Converter {

    /**
     * Settings read for the "dxf.import.*" switches, one per entity type, plus the color switch.
     */
    private final Settings d_prefs;

    /**
     * Entity counts keyed by the type string from getEntityType(). Each convert overload adds to
     * this before it checks the import switch, so disabled types are counted too.
     */
    private final Map<Object, Integer> d_stats;

    /**
     * Counts kept like d_stats for types this converter does not turn into geometry; in this class
     * only SPLINE is added here.
     */
    private final Map<Object, Integer> d_unsupported;

    /**
     * Colors of the INSERTs currently being converted, innermost on top. convert(DxfINSERT) pushes
     * on entry and pops on exit.
     */
    private final Stack<Color> d_insertColors;

    /**
     * Receives the matrix stack operations and the insert and group brackets issued while
     * converting.
     */
    private final IEntryPoint d_ep;


    public ADxfImportCvt(final Settings prefs, final IEntryPoint ep) {
        super();
        d_prefs = prefs;
        d_ep = ep;
        d_stats = new HashMap<Object, Integer>();
        d_unsupported = new HashMap<Object, Integer>();
        d_insertColors = new Stack<Color>();
    }

    /**
     * A key seen for the first time is stored as 1 and later hits add one, so two entities of the
     * same type leave that key at 2.
     */
    private static void inc(final DxfEntity e, final Map<Object, Integer> m) {
        final String key = e.getEntityType();
        final Integer count = m.get(key);
        if (count == null)
            m.put(key, 1);
        else
            m.put(key, count + 1);
    }

    protected void incSupported(final DxfEntity e) {
        inc(e, d_stats);
    }

    protected void incUnsupported(final DxfEntity e) {
        inc(e, d_unsupported);
    }

    /**
     * Returns the field itself, so counts added by later conversions show up in the returned map.
     */
    public Map getSupportedCount() {
        return d_stats;
    }

    public Map getUnsupportedCount() {
        return d_unsupported;
    }

    public IEntryPoint getEntryPoint() {
        return d_ep;
    }

    public Settings getPrefs() {
        return this.d_prefs;
    }

    /**
     * Tolerance is a thousandth of the entity's bounding sphere radius, so with radius 500 two
     * values within 0.5 of each other count as the same.
     */
    private static boolean same(double ref, double val, final DxfEntity e, final DxfFile file) {
        final double tol = e.getBoundingBox(file).getSphereRadius() / 1000;
        if (Math.abs(val - ref) <= tol)
            return true;
        return false;
    }

    /**
     * The last plane coefficient is the negated elevation, and the normal is normalized first so
     * the offset is in drawing units.
     */
    protected static Plane3d getPlane(final DxfEntity e) {
        Vector3D v = e.getUpwardDirection();
        v.normalize();
        return new Plane3d(v.x, v.y, v.z, -e.getElevation());
    }

    private static Point3d toP3d(final Point3D input) {
        return new Point3d(input.x, input.y, input.z);
    }

    /**
     * The entity's own line type wins unless it is null, empty or "BYLAYER"; in those cases the
     * layer's line type is used.
     */
    private static String getLineType(final DxfEntity e) {
        final String lineType = e.getLtypeName();
        if ((lineType != null) && (lineType.length() != 0)) {
            if (!lineType.equals("BYLAYER")) {
                return lineType;
            }
        }
        return e.getLayer().getLineTypeName();
    }

    /**
     * With no insert open, as for a top-level entity with by-block color, color index 7 is used.
     */
    private Color getInsertColor() {
        if (d_insertColors.isEmpty()) {
            return this.getColor((short) 7);
        }
        return d_insertColors.peek();
    }

    private void pushInsertColor(final Color c) {
        d_insertColors.push(c);
    }

    /**
     * Must pair with one earlier push, or the stack falls out of step with the insert nesting.
     */
    private Color popInsertColor() {
        return d_insertColors.pop();
    }

    /**
     * Returns null when color import is switched off, so every hook must accept a null color.
     */
    protected Color getColor(final DxfEntity e) {
        if (!d_prefs.getBoolVal("dxf.import.colors")) {
            return null;
        }
        // Index 256 means "by layer" and 0 means "by block"; every other value is looked up
        // directly.
        final short iColor = e.getColor();
        switch (e.getColor()) {
            case 256:
                // by layer
                return this.getColor(e.getLayer().getColor());
            case 0:
                // by block
                return this.getInsertColor();
            default:
                return this.getColor(iColor);
        }
    }

    /**
     * The absolute value makes a negative index read the same table entry as its positive twin,
     * e.g. -3 and 3. The index must lie inside the DxfColors tables.
     */
    private Color getColor(final short dxfColor) {
        final int i = Math.abs((int) dxfColor);
        return new Color(DxfColors.red[i], DxfColors.green[i], DxfColors.blue[i]);
    }

    @Override
    public void convert(final DxfINSERT e, final DxfFile file, final Object params) {
        this.incSupported(e);
        this.pushInsertColor(this.getColor(e));
        final Point3D ip = e.getInsertPoint();
        final double sx = e.getScaleX();
        final double sy = e.getScaleY();
        final double sz = e.getScaleZ();
        final double rot = e.getRotation();

        this.d_ep.beginInsert(e);
        this.d_ep.pushInsertMatrix();
        this.d_ep.multInsertMatrix(Util.getLocalToWorldXform(getPlane(e)));
        this.d_ep.multInsertMatrix(Util.translateMat(ip.x, ip.y, ip.z));
        this.d_ep.multInsertMatrix(Util.rotMat(0, 0, 1, rot));
        final Matrix4d s = Util.scaleMat(sx, sy, sz);
        // Array inserts repeat the block once per cell. With 2 rows, 3 columns, row distance 10
        // and column distance 20, copies land at x 0, 20, 40 and y 0, 10: six in all. Zero rows or
        // columns convert nothing but still emit the begin and end calls.
        for (int ir = 0; ir < e.getRows(); ir++) {
            final double y = ir * e.getRowDistance();
            for (int ic = 0; ic < e.getColumns(); ic++) {
                final double x = ic * e.getColumnDistance();
                // Each cell gets its own pushed copy so its offset and scale do not build up
                // across cells.
                this.d_ep.pushInsertMatrix();
                this.d_ep.multInsertMatrix(Util.translateMat(x, y, 0));
                this.d_ep.multInsertMatrix(s);
                this.convert(e.getSubEntities(file), file, params);
                this.d_ep.popInsertMatrix();
            }
        }
        // Pops mirror the pushes above in reverse order and must stay in step with them.
        this.d_ep.popInsertMatrix();
        this.d_ep.endInsert();
        this.popInsertColor();
    }

    /**
     * Receives three corners for a triangle or four for a planar quad.
     */
    protected abstract void add3DFace(final Dxf3DFACE e, final Point3d... corners);

    @Override
    public void convert(final Dxf3DFACE e, final DxfFile file, final Object params) {
        this.incSupported(e);
        if (!d_prefs.getBoolVal("dxf.import.3dface")) {
            return;
        }
        if (!d_prefs.getBoolVal("dxf.import.3dface")) {
            return;
        }

        final Point3D[] corners = e.getCorners();
        final Point3d a = new Point3d(corners[0].x, corners[0].y, corners[0].z);
        final Point3d b = new Point3d(corners[1].x, corners[1].y, corners[1].z);
        final Point3d c = new Point3d(corners[2].x, corners[2].y, corners[2].z);
        final Point3d d;

        // A fourth corner equal to the third marks the face as a triangle.
        if (corners[2].equals(corners[3])) {
            add3DFace(e, a, b, c);
        } else {
            d = new Point3d(corners[3].x, corners[3].y, corners[3].z);
            // A non-planar quad is split into two triangles.
            final Plane3d plane = new Plane3d(new Point3d[]{a, b, c});
            // The plane is fitted through a, b and c, and its distance to d is measured in drawing
            // units.
            double dist = plane.distance(d);
            // Only d lying off the plane through a, b, c, by more than 1e-6 on either side (the
            // distance has no sign), splits the quad. Points on the plane keep it as one quad.
            if (dist > 1e-6) {
                // Both triangles share the diagonal a-c. For example, d lying 0.001 off the plane
                // gives faces a, b, c and a, c, d.
                this.add3DFace(e, a, b, c);
                this.add3DFace(e, a, c, d);
            } else {
                this.add3DFace(e, a, b, c, d);
            }
        }
    }

    @Override
    public void convert(final DxfBLOCK e, final DxfFile file, final Object params) {
        this.incSupported(e);
        if (!d_prefs.getBoolVal("dxf.import.block")) {
            return;
        }
        final Point3D basePoint = e.getBasePoint();
        final Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.setTranslation(new Vector3d(-basePoint.x, -basePoint.y, -basePoint.z));
        d_ep.pushInsertMatrix();
        d_ep.multInsertMatrix(m);
        // The group bracket sits inside the matrix push and pop, so the hook sees the base point
        // shift while the group is open. Sub-entities are converted with null params.
        d_ep.beginGroup(e, e.getBlockName());
        this.convert(e.getEntities(), file, null);
        d_ep.endGroup();
        d_ep.popInsertMatrix();
    }

    protected abstract void addLine(final DxfLINE entity, final Point3d a, final Point3d b);

    @Override
    public void convert(final DxfLINE e, final DxfFile file, final Object params) {
        this.incSupported(e);
        if (!d_prefs.getBoolVal("dxf.import.line")) {
            return;
        }
        addLine(e, toP3d(e.getStartPoint()), toP3d(e.getEndPoint()));
    }

    protected abstract void addTrace(final DxfTRACE e, final Point3d... corners);

    @Override
    public void convert(final DxfTRACE e, final DxfFile file, final Object params) {
        this.incSupported(e);
        if (!d_prefs.getBoolVal("dxf.import.trace"))
            return;
        final Point3D[] c = e.getCorners();
        // A TRACE needs exactly four corners; any other count is reported on stderr and the entity
        // is skipped.
        if (c.length != 4) {
            System.err.println("Invalid trace specified; it has " + c.length + " corners, but should have 4.");
            return;
        }
        final Point3d[] cc = new Point3d[4];
        cc[0] = toP3d(c[0]);
        cc[1] = toP3d(c[1]);
        // Corners go out in the order 0, 1, 3, 2, because DXF stores the last two corners of TRACE
        // and SOLID in crossed order. The swap lets the hook walk the outline.
        cc[2] = toP3d(c[3]);
        cc[3] = toP3d(c[2]);
        this.addTrace(e, cc);
    }

    protected abstract void addPoint(final DxfPOINT e, final Point3d position);

    @Override
    public void convert(final DxfPOINT e, final DxfFile file, final Object params) {
        this.incSupported(e);
        if (!d_prefs.getBoolVal("dxf.import.point"))
            return;
        addPoint(e, toP3d(e.getPosition()));
    }

    /**
     * All or nothing: one element of another class makes the result null, and callers treat that
     * as invalid input. An empty set gives an empty list.
     */
    private static <T> List<T> convertEntities(final DxfEntitySet s, final Class<T> cls) {
        final List<T> ret = new ArrayList<T>(s.getNrOfEntities());
        for (final Object o : s.getEntities()) {
            if (!cls.isInstance(o))
                return null;
            ret.add(cls.cast(o));
        }
        return ret;
    }

    protected abstract void addPolygonMesh(final DxfPOLYLINE entity, final Point3d[] vertices, final int[] indices);

    /**
     * Vertices form a uCtrl by vCtrl grid stored u-major, so grid point (u, v) is at index
     * u*vCtrl+v. Each quad is passed as four indices.
     */
    private void convertAsPolygonMesh(final DxfPOLYLINE parent, final DxfFile file, final Object params, final boolean uClosed, final boolean vClosed) {
        final int uCtrl = parent.getNrCtrlU();
        final int vCtrl = parent.getNrCtrlV();

        // Fewer than two control points in either direction leaves no surface, so nothing is
        // emitted.
        if ((uCtrl < 2) || (vCtrl < 2))
            return;

        final List<DxfVERTEX> vertices = convertEntities(parent.getVertices(), DxfVERTEX.class);
        if (vertices == null) {
            System.err.println("Invalid entities specified for polygon mesh vertices.");
            return;
        }

        // Vertices beyond uCtrl*vCtrl are still copied into cVertices, but no index refers to
        // them.
        if (vertices.size() < uCtrl * vCtrl) {
            System.err.println("Not enough vertices are specified for polygon mesh.");
            System.err.println(vertices.size() + " were given, but " + (uCtrl * vCtrl) + " are needed.");
            return;
        }

        final Point3d[] cVertices = new Point3d[vertices.size()];
        for (int i = 0; i < vertices.size(); ++i) {
            cVertices[i] = toP3d(vertices.get(i).getPosition());
        }

        // A closed direction adds one wrapping row of quads. For uCtrl 3, vCtrl 2 with both open,
        // the quads are 0,1,3,2 and 2,3,5,4. Closing u adds 4,5,1,0, because the modulo wraps
        // uNext back to 0.
        final int uSurfs = uClosed ? uCtrl : (uCtrl - 1);
        final int vSurfs = vClosed ? vCtrl : (vCtrl - 1);
        final int[] indices = new int[uSurfs * vSurfs * 4];
        int idx = 0;
        for (int ui = 0; ui < uSurfs; ++ui) {
            final int uNext = (ui + 1) % uCtrl;
            final int uCur = ui * vCtrl;
            final int uNxt = uNext * vCtrl;
            for (int vi = 0; vi < vSurfs; ++vi) {
                final int vNext = (vi + 1) % vCtrl;
                indices[idx++] = uCur + vi;
                indices[idx++] = uCur + vNext;
                indices[idx++] = uNxt + vNext;
                indices[idx++] = uNxt + vi;
            }
        }

        this.addPolygonMesh(parent, cVertices, indices);
    }

    private int[] toIntArray(final Collection<Integer> c) {
        final int[] ret = new int[c.size()];
        int i = 0;
        for (final int a : c) {
            ret[i++] = a;
        }
        return ret;
    }

    protected abstract void addPolyfaceMesh(final DxfPOLYLINE e, final Point3d[] vertices, final int[][] faces);

    /**
     * The header counts position vertices and face records, so the vertex list must hold at least
     * their sum. Positions are collected in order, and face records are sorted into
     * per-corner-count lists of 0-based indices.
     */
    private void convertAsPolyfaceMesh(final DxfPOLYLINE parent, final DxfFile file, final Object params) {
        final int nrVert = parent.getNrPolyMeshKnots();
        final int nrFaces = parent.getNrPolyMeshFaces();
        final int nrVertices = nrVert + nrFaces;

        final List<DxfVERTEX> vertices = convertEntities(parent.getVertices(), DxfVERTEX.class);
        if (vertices == null) {
            System.err.println("Invalid entities specified for polygon mesh vertices.");
            return;
        }

        if (vertices.size() < nrVertices) {
            System.err.println("Invalid polyface specified; not enough vertices: " + vertices.size() + " provided, " + nrVertices + " needed.");
            return;
        }

        final List<Point3d> vert = new ArrayList<Point3d>(nrVert);
        this.getColor(parent);
        parent.getLayer();

        // faces[n - 1] collects the indices of all faces with n corners
        final List<Integer>[] faces = new List[4];
        for (int i = 0; i < faces.length; ++i) {
            faces[i] = new ArrayList<Integer>(nrFaces * (i + 1));
        }

        // Starting at MIN_VALUE lets a mesh with no faces pass the later check.
        int maxIndex = Integer.MIN_VALUE;
        for (final DxfVERTEX v : vertices) {
            final short flags = v.getType();

            // Position vertices have both the 64 and 128 bits set, so this test must come before
            // the 128-only test, which would also match them.
            if (testFlag(flags, (short) 192)) {
                // polyface mesh vertex
                vert.add(toP3d(v.getPosition()));
            } else if (testFlag(flags, (short) 128)) {
                // polyface face record referencing vertices
                final int[] array = v.getReferences();
                // References end at the first zero. For {3, -5, 7, 0}, n becomes 3 and the face
                // goes into faces[2] as indices 2, 4, 6. The absolute value below drops the sign
                // on negative references.
                int n = 0;
                for (; n < array.length; ++n) {
                    if (array[n] == 0)
                        break;
                }
                // A face record with no references is skipped.
                if (n == 0)
                    continue;
                final List<Integer> faceList = faces[n - 1];
                for (int i = 0; i < n; ++i) {
                    final int a = array[i];
                    final int idx = Math.abs(a) - 1;
                    // One bad index aborts the whole mesh, and nothing is emitted.
                    if (idx >= nrVert) {
                        System.err.println("Bad polyface vertex index: " + idx + ". The maximum possible is " + nrVert + ".");
                        return;
                    }
                    faceList.add(idx);
                    if (idx > maxIndex) {
                        maxIndex = idx;
                    }
                }
            }
        }

        // Face records may come before all positions are read, so indices are checked against the
        // collected positions only after the loop.
        if (maxIndex >= vert.size()) {
            System.err.println("Invalid polyface specified; not enough vertices exist to fulfill index requirements.");
            return;
        }

        // iFaces[i] holds the faces with i+1 corners, one after another, as a flat array. An entry
        // stays null when no face has that corner count.
        final int[][] iFaces = new int[4][];
        for (int i = 0; i < 4; ++i) {
            if (faces[i].isEmpty()) {
                continue;
            }
            iFaces[i] = this.toIntArray(faces[i]);
        }

        this.addPolyfaceMesh(parent, vert.toArray(new Point3d[vert.size()]), iFaces);
    }

    protected abstract void add3DPolyline(final DxfPOLYLINE parent, final Point3d... vertices);

    /**
     * Only vertices flagged as 3D polyline vertices (bit 32) are kept, and at least two must
     * remain. Closing appends the same Point3d instance as the first point.
     */
    private void convertAs3DPolyline(final DxfPOLYLINE parent, final DxfFile file, final Object params, final boolean closed) {
        final List<DxfVERTEX> vertices = convertEntities(parent.getVertices(), DxfVERTEX.class);
        if (vertices == null) {
            System.err.println("Invalid entities specified for polygon mesh vertices.");
            return;
        }

        if (vertices.size() < 2)
            return;

        final List<Point3d> vert = new ArrayList<Point3d>();
        for (int i = 0; i < vertices.size(); ++i) {
            final DxfVERTEX v = vertices.get(i);
            // only 3D polyline vertices are used
            if (testFlag(v.getType(), (short) 32)) {
                vert.add(toP3d(v.getPosition()));
            }
        }

        if (vert.size() < 2)
            return;

        if (closed)
            vert.add(vert.get(0));

        this.add3DPolyline(parent, vert.toArray(new Point3d[vert.size()]));
    }

    /**
     * Hooks for a 2D outline: begin with a transform and a start point, add straight or bulged
     * segments, then end.
     */
    protected abstract void beginPolyline2D(final DxfEntity e, final Matrix4d xform, final Point2d startPoint);

    protected abstract void addPolyline2DSeg(final DxfEntity e, final Point2d endPoint);

    protected abstract void addPolyline2DBulge(final DxfEntity e, final Point2d endPoint, final double bulge);

    /**
     * closeType2 is true when the outline is closed but no closing segment was emitted, because
     * the last vertex has no bulge and differs from the first.
     */
    protected abstract void endPolyline2D(final DxfEntity e, final boolean closeType2);

    /**
     * The bulge of the start vertex decides between a straight segment and a bulged one. Only x
     * and y of the transformed end point are passed on.
     */
    private void add2DPolylineSeg(final DxfPOLYLINE parent, final DxfVERTEX from, final DxfVERTEX to, final Transformation3D xform) {
        final Point3D stPos = new Point3D(from.getPosition());
        final Point3D endPos = new Point3D(to.getPosition());
        xform.transform(stPos);
        xform.transform(endPos);

        final double bulge = from.getBulge();
        if (bulge == 0) {
            this.addPolyline2DSeg(parent, new Point2d(endPos.x, endPos.y));
        } else {
            this.addPolyline2DBulge(parent, new Point2d(endPos.x, endPos.y), bulge);
        }
    }

    /**
     * Positions are mapped through the inverse of getArbitraryAxisTransformationOrUnity(). The
     * first point's z becomes a translation handed to beginPolyline2D, so a first vertex at z 3
     * gives translateMat(0, 0, 3) and the segments carry only x and y.
     */
    private void convertAs2DPolyline(final DxfPOLYLINE parent, final DxfFile file, final Object params, final boolean closed) {
        final List<DxfVERTEX> vertices = convertEntities(parent.getVertices(), DxfVERTEX.class);
        if (vertices == null) {
            System.err.println("Invalid entities specified for polygon mesh vertices.");
            return;
        }

        if (vertices.size() < 2)
            return;

        final Transformation3D xform = parent.getArbitraryAxisTransformationOrUnity().getInverse();
        final Point3D st = new Point3D(vertices.get(0).getPosition());
        xform.transform(st);

        final Matrix4d m = Util.translateMat(0,0,st.z);
        this.beginPolyline2D(parent, m, new Point2d(st.x, st.y));

        for (int i = 0; i < vertices.size() - 1; ++i) {
            this.add2DPolylineSeg(parent, vertices.get(i), vertices.get(i + 1), xform);
        }

        boolean closeType2 = false;
        if (closed) {
            final DxfVERTEX lastVertex = vertices.get(vertices.size() - 1);
            final DxfVERTEX firstVertex = vertices.get(0);

            // A last vertex equal to the first already closes the outline, so no closing step is
            // added.
            if (lastVertex.getPosition().equals(firstVertex.getPosition())) {
                // Polyline is already closed.
            } else {
                final double lastBulge = lastVertex.getBulge();
                if (lastBulge == 0) {
                    closeType2 = true;
                } else {
                    this.add2DPolylineSeg(parent, lastVertex, firstVertex, xform);
                }
            }
        }

        this.endPolyline2D(parent, closeType2);
    }

    /**
     * True only when every bit of flag is set in data: 192 needs both 64 and 128, so a flags value
     * of 128 alone fails it.
     */
    private static boolean testFlag(final short data, final short flag) {
        return (data & flag) == flag;
    }

    @Override
    public void convert(final DxfPOLYLINE e, final DxfFile file, final Object params) {
        this.incSupported(e);

        if (!d_prefs.getBoolVal("dxf.import.polyline")) {
            return;
        }

        // flags: 1 closed, 8 3D polyline, 16 polygon mesh, 32 mesh closed in V, 64 polyface mesh
        final short flags = e.getType();
        if (testFlag(flags, (short) 64)) {
            convertAsPolyfaceMesh(e, file, params);
        } else if (testFlag(flags, (short) 16)) {
            convertAsPolygonMesh(e, file, params, testFlag(flags, (short) 1), testFlag(flags, (short) 32));
        } else if (testFlag(flags, (short) 8)) {
            convertAs3DPolyline(e, file, params, testFlag(flags, (short) 1));
        } else {
            convertAs2DPolyline(e, file, params, testFlag(flags, (short) 1));
        }
    }

    /**
     * LWPOLYLINE coordinates are used as stored, with no transform, and the bulge comes from the
     * start vertex.
     */
    private void addLwPolylineSeg(final DxfLWPOLYLINE parent, final DxfLWPOLYLINE.LwVertex from, final DxfLWPOLYLINE.LwVertex to) {
        final double bulge = from.getBulge();
        if (bulge == 0) {
            this.addPolyline2DSeg(parent, new Point2d(to.getX(), to.getY()));
        } else {
            this.addPolyline2DBulge(parent, new Point2d(to.getX(), to.getY()), bulge);
        }
    }

    @Override
    public void convert(final DxfLWPOLYLINE e, final DxfFile file, final Object params) {
        this.incSupported(e);

        if (!d_prefs.getBoolVal("dxf.import.lwpolyline")) {
            return;
        }

        final DxfLWPOLYLINE.LwVertex[] vertices = e.getVertices();
        if (vertices.length < 2)
            return;

        final Matrix4d m = new Matrix4d();
        m.setIdentity();

        final DxfLWPOLYLINE.LwVertex startVertex = vertices[0];
        this.beginPolyline2D(e, m, new Point2d(startVertex.getX(), startVertex.getY()));

        for (int i = 0; i < vertices.length - 1; ++i) {
            this.addLwPolylineSeg(e, vertices[i], vertices[i + 1]);
        }

        boolean closeType2 = false;

        // flag 1: closed
        if ((e.getType() & 1) == 1) {
            final DxfLWPOLYLINE.LwVertex lastVertex = vertices[vertices.length - 1];

            if (lastVertex.getPosition().equals(startVertex.getPosition())) {
                // Polyline is already closed.
            } else {
                final double lastBulge = lastVertex.getBulge();
                if (lastBulge == 0) {
                    closeType2 = true;
                } else {
                    this.addLwPolylineSeg(e, lastVertex, startVertex);
                }
            }
        }
        this.endPolyline2D(e, closeType2);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    @Override
    public void convert(final DxfSPLINE e, final DxfFile file, final Object params) {
        this.incUnsupported(e);
        if (!d_prefs.getBoolVal("dxf.import.spline")) {
            return;
        }
    }

    protected abstract void addSolid(final DxfSOLID entity, final Point3d... vertices);

    @Override
    public void convert(final DxfSOLID e, final DxfFile file, final Object params) {
        this.incSupported(e);

        if (!d_prefs.getBoolVal("dxf.import.solid")) {
            return;
        }
        final Point3D[] c = e.getCorners();
        int len = c.length;
        if (len < 3)
            return;
        if (c.length == 4 && c[3].equals(c[2])) {
            len = 3;
        }
        final Point3d[] cc = new Point3d[len];
        if (len == 3) {
            for (int i = 0; i < len; ++i) {
                cc[i] = toP3d(c[i]);
            }
        } else if (len == 4) {
            cc[0] = toP3d(c[0]);
            cc[1] = toP3d(c[1]);
            cc[2] = toP3d(c[3]);
            cc[3] = toP3d(c[2]);
        }
        this.addSolid(e, cc);
    }

    protected abstract void addCircle(final DxfEntity e, final Matrix4d xform, final double radius);

    protected abstract void addCirclularArc(final DxfEntity e, final Matrix4d xform, final double radius, final double startAngle, final double endAngle);

    @Override
    public void convert(final DxfCIRCLE e, final DxfFile file, final Object params) {
        this.incSupported(e);

        if (!d_prefs.getBoolVal("dxf.import.circle")) {
            return;
        }

        final Point3D p = e.getCenter();
        final double rad = e.getRadius();

        this.addCircle(e, Util.translateMat(p.x, p.y, p.z), rad);
    }

    @Override
    public void convert(final DxfARC e, final DxfFile file, final Object params) {
        this.incSupported(e);

        if (!d_prefs.getBoolVal("dxf.import.arc")) {
            return;
        }

        final double startAngle = e.getStartAngle();
        final double endAngle = e.getEndAngle();
        if (startAngle == endAngle)
            return;

        final double rad = e.getRadius();
        final Point3D p = e.getCenter();

        final Matrix4d m = Util.translateMat(p.x, p.y, p.z);

        if (!isFullAngle(startAngle, endAngle)) {
            this.addCirclularArc(e, m, rad, startAngle, endAngle);
        } else {
            this.addCircle(e, m, rad);
        }
    }

    /**
     * One full turn in radians, the unit the full-angle test uses.
     */
    private static final double PI2 = 2 * Math.PI;

    /**
     * Reference direction for measuring the ellipse's rotation in the XY plane.
     */
    private static final Vector3D s_xAxis = new Vector3D(1, 0, 0);

    /**
     * Only the x and y components enter the angle, so z is ignored.
     */
    private static double angle(final Vector3D v1, final Vector3D v2) {
        return Util2D.sAngle(v1.x, v1.y, v2.x, v2.y);
    }

    /**
     * Tests the fractional part of d over a full turn. For d = -2π, arg1 is -1, floor(-1) is -1
     * and the fraction is 0, so the result is true. For d = π the fraction is 0.5, so the result
     * is false.
     */
    private static boolean is2PIMultiple(final double d) {
        final double arg1 = d / PI2;
        final double arg2 = arg1 - Math.floor(arg1);
        return arg2 <= 1e-12;
    }

    private static boolean isFullAngle(final double startAngle, final double endAngle) {
        return is2PIMultiple(startAngle - endAngle);
    }

    protected abstract void addEllipse(final DxfELLIPSE e, final Matrix4d xform, final double majorAxis, double minorAxis);

    protected abstract void addEllipticalArc(final DxfELLIPSE e, final Matrix4d xform, final double majorAxis, double minorAxis, final double startAngle, final double endAngle);

    /**
     * The axis vector is the major semi-axis relative to the center. Both are mapped through the
     * inverse arbitrary-axis transformation; the rotation is measured from the X axis, and the
     * minor length is the major length times the aspect ratio. Axis (3, 4, 0) with ratio 0.5 gives
     * lengths 5 and 2.5, and the hooks receive the doubled values 10 and 5.
     */
    @Override
    public void convert(final DxfELLIPSE e, final DxfFile file, final Object params) {
        this.incSupported(e);

        if (!d_prefs.getBoolVal("dxf.import.ellipse")) {
            return;
        }

        final double startAngle = e.getStartAngle();
        final double endAngle = e.getEndAngle();
        if (startAngle == endAngle)
            return;

        final Vector3D axis = new Vector3D(e.getAxisDir());
        final Point3D p = new Point3D(e.getCenter());
        final Transformation3D t = e.getArbitraryAxisTransformationOrUnity().getInverse();
        t.transform(axis);
        t.transform(p);

        final double rot = angle(s_xAxis, axis);
        final double majLen = axis.length();
        final double rat = e.getAspectRatio();
        final double minLen = majLen * rat;

        final Matrix4d m = Util.translateMat(p.x, p.y, p.z);
        // Post-multiplying the rotation means points are rotated about Z first and then moved to
        // the center.
        m.mul(Util.rotMat(0, 0, 1, rot));

        if (!isFullAngle(startAngle, endAngle)) {
            this.addEllipticalArc(e, m, majLen*2, minLen*2, startAngle, endAngle);
        } else {
            this.addEllipse(e, m, majLen*2, minLen*2);
        }
    }

    /**
     * Writes the 16 components as four lines of four values, reading d[i*4+j] as row i, column j.
     */
    private static String toString(final Transformation3D xForm) {
        final double[] d = xForm.getComponents();
        String s = "";
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                s += d[i * 4 + j] + " ";
            }
            s += "\n";
        }
        return s;
    }

    /**
     * Keeps a stack of 4x4 transforms. The bottom entry is the base transform, or identity when
     * none is given; above it sits a copy multiplied by the unit scaling, and inserts and blocks
     * push further copies on top.
     */
    public static abstract class AEntryPoint implements IEntryPoint {

        private final Stack<Matrix4d> d_insertXforms3d;

        public AEntryPoint(final Settings prefs) {
            this(prefs, null);
        }

        public AEntryPoint(final Settings prefs, final Matrix4d baseXForm) {
            super();
            d_insertXforms3d = new Stack<Matrix4d>();
            Matrix4d m = baseXForm;
            if (m == null) {
                m = new Matrix4d();
                m.setIdentity();
            }
            d_insertXforms3d.push(m);
            this.updateSettings(prefs);
        }

        /**
         * Returns the top matrix itself, not a copy, so changing it changes the stack.
         */
        public Matrix4d peekInsertMatrix() {
            return d_insertXforms3d.peek();
        }

        /**
         * The scale is what one import unit converts to in store units. If one import unit equals
         * 25.4 store units, the result scales uniformly by 25.4.
         */
        private Matrix4d getUnitScaleXform(final Settings prefs) {
            final double scale = prefs.getUnitVal("dxf.import.unit")
                    .getConverterTo(prefs.getUnitVal("dxf.store.unit")).convert(1.0);
            return Util.scaleMat(scale, scale, scale);
        }

        /**
         * Runs only when no insert or block is open: at depth 2 the old scaling layer is dropped,
         * at depth 1 there is none yet. Any other depth reports on stderr and changes nothing.
         */
        public void updateSettings(final Settings prefs) {
            // The stack holds the base transform and, above it, the unit scale transform.
            if ((d_insertXforms3d.size() == 2)) {
                d_insertXforms3d.pop();
            } else if (d_insertXforms3d.size() != 1) {
                System.err.println("Trying to update unit transform with non-empty transform stack.");
                return;
            }
            this.pushInsertMatrix();
            this.multInsertMatrix(this.getUnitScaleXform(prefs));
        }

        @Override
        public void pushInsertMatrix() {
            // Pushes a clone so later multiplications on the top do not alter the level below, and
            // a pop restores it exactly.
            d_insertXforms3d.push((Matrix4d) d_insertXforms3d.peek().clone());
        }

        @Override
        public void popInsertMatrix() {
            d_insertXforms3d.pop();
        }

        @Override
        public void multInsertMatrix(final Matrix4d m2) {
            // Multiplies in place as top = top × m2, so m2 acts on points before everything
            // already on the stack.
            final Matrix4d m = d_insertXforms3d.peek();
            m.mul(m2);
        }

        public Matrix4d getInsertMatrix() {
            return d_insertXforms3d.peek();
        }
    }

    /**
     * Pushes and pops must balance, and the insert and group begin and end calls bracket the
     * entities converted between them.
     */
    public static interface IEntryPoint {

        public void pushInsertMatrix();

        public void popInsertMatrix();

        public void multInsertMatrix(Matrix4d m);

        public void beginInsert(DxfEntity e);

        public void endInsert();

        public void beginGroup(DxfEntity e, String tag);

        public void endGroup();
    }
}
