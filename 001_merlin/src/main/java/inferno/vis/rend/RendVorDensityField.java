/*
 * Renders a Voronoi density field with OpenGL in up to three passes, each switched off by a
 * display filter keyed on one of the three marker classes: a colored grid of density samples, red
 * triangulation outlines and XOR-drawn Voronoi polygon outlines. renderOpaque wraps the enabled
 * passes in one pushed matrix and runs them in the order density, triangles, Voronoi. The density
 * pass first pushes the renderer's interpolation and search settings into the field. It then
 * samples a regular grid over the field's geometry bounds, clamps each density into [0, 1] over a
 * fixed range and maps it through a piecewise-linear spectrum to 24-bit colors. getBounds caches
 * the vertex bounding box between calls.
 */
package inferno.vis.rend;

import inferno.geom.IDensityField;
import inferno.geom.VorDensityField;
import inferno.sim.KB;
import inferno.vis.DisplayFilter;
import inferno.vis.GLView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import melvotra.geometry.AABox;
import melvotra.util.theTimer;

public class RendVorDensityField implements IRenderer<VorDensityField> {

    /**
     * Empty marker classes that serve only as DisplayFilter keys; filtering all of one hides the
     * matching pass.
     */
    public static class VOR_OUTLINE_FILTER {};
    public static class TRI_OUTLINE_FILTER {};
    public static class DENSITY_FILTER {};

    /**
     * Cache for getBounds: the last field passed in and the box computed for it.
     */
    private IDensityField d_prevField = null;
    private AABox d_bounds = null;

    /**
     * Applied to the field at the start of every density pass, so a setter call takes effect on
     * the next rendered frame.
     */
    private VorDensityField.Interpolation d_interp = VorDensityField.DEF_INTERP;
    private boolean d_fastSearch = true;

    public void setInterp(VorDensityField.Interpolation interp) {
        d_interp = interp;
    }

    public void setFastSearch(boolean state) {
        d_fastSearch = state;
    }

    /**
     * The box is recomputed only when nothing is cached or a different field instance (compared by
     * reference) arrives; repeated calls with the same instance return the cached box.
     */
    @Override public AABox getBounds(VorDensityField field) {
        if (d_bounds == null || field != d_prevField) {
            d_bounds = calcBounds(field);
        }
        d_prevField = field;
        return d_bounds;
    }

    /**
     * Bounding box of the vertex positions, with every vertex placed at z = 0.
     */
    private static AABox calcBounds(VorDensityField field) {
        AABox aabox = new AABox();
        for (VorDensityField.Vertex v : field.getVerts())
            aabox.add(new Point3d(v.p.x, v.p.y, 0));
        return aabox;
    }

    private static boolean isValid(int[] tri, Point2d[] verts, AABox w) {
        for (int i = 0; i < tri.length; i++) {
            Point2d p = verts[tri[i]];
            if (!w.contains(new Point3d(p.x, p.y, 0)))
                return false;
        }
        return true;
    }

    /**
     * When all three passes are filtered out, this returns before any GL state is touched.
     */
    @Override public void renderOpaque(GLView view, KB kb, VorDensityField field) throws Exception {        
        DisplayFilter filters = view.getFilters();
        if (filters.isFilteringAllOf(TRI_OUTLINE_FILTER.class) &&
                filters.isFilteringAllOf(VOR_OUTLINE_FILTER.class) &&
                filters.isFilteringAllOf(DENSITY_FILTER.class))
            return;

        // Restarts the per-frame total of time spent in density queries, which getDensity adds to.
        d_densityTime = 0;

        GL11.glPushMatrix();
        
        // Every pass is drawn 0.027 above the z = 0 plane, and the pop below removes that offset
        // again.
        GL11.glTranslated(0, 0, 0.027);
        if (!filters.isFilteringAllOf(DENSITY_FILTER.class))
            renderDensityField(view, kb, field);
        if (!filters.isFilteringAllOf(TRI_OUTLINE_FILTER.class))
            renderTriOutlines(view, kb, field);
        if (!filters.isFilteringAllOf(VOR_OUTLINE_FILTER.class))
            renderVorOutlines(view, kb, field);

        GL11.glPopMatrix();
    }

    private void renderVorOutlines(GLView view, KB kb, VorDensityField field) {
        // Saves the polygon mode and enable flags, so line mode and the logic op are both undone
        // by the pop.
        GL11.glPushAttrib(GL11.GL_POLYGON_BIT | GL11.GL_ENABLE_BIT);
        
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_LINE);
        GL11.glEnable(GL11.GL_COLOR_LOGIC_OP);
        // White drawn with XOR inverts the pixels underneath, so the outlines stay visible over
        // any density color.
        GL11.glLogicOp(GL11.GL_XOR);
        GL11.glColor3f(1, 1, 1);
        // render vor polys
        for (int[] p : field.getVoronoiInfo().polys) {
            GL11.glBegin(GL11.GL_POLYGON);
            for (int i : p) {
                Point2d pi = field.getVoronoiInfo().points[i];
                GL11.glVertex2d(pi.x, pi.y);
            }
            GL11.glEnd();
        }

        GL11.glPopAttrib();
    }

    private void renderTriOutlines(GLView view, KB kb, VorDensityField field) {
        GL11.glPushAttrib(GL11.GL_POLYGON_BIT);
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_LINE);
        GL11.glColor3f(1, 0, 0);

        // render triangulation
        int[] tris = field.getTris();
        VorDensityField.Vertex[] verts = field.getVerts();
        // tris is a flat index array in which each three consecutive entries form one triangle;
        // with line polygon mode this draws a wireframe.
        GL11.glBegin(GL11.GL_TRIANGLES);
        {
            for (int i = 0; i < tris.length; i++) {
                Point2d p = verts[tris[i]].p;
                GL11.glVertex2d(p.x, p.y);
            }
        }
        GL11.glEnd();

        GL11.glPopAttrib();
    }
    
    // grid spacing of the density samples
    private final static double SAMPLE_RES = 0.15;
    
    /**
     * Reset before and read after each density query in getDensity.
     */
    private final theTimer d_timer = new theTimer();

    private void renderDensityField(GLView view, KB kb, VorDensityField field) {
        field.setFastSearchesEnabled(d_fastSearch);
        field.setInterpolation(d_interp);
        renderDensityFieldSampleGrid(view, kb, field);
    }
    
    private double d_densityTime = 0;
    
    // internally times the time elapsed in the density field
    private double getDensity(VorDensityField field, Point2d p) {
        d_timer.reset();
        double d = field.getDensity(p);
        d_densityTime += d_timer.curr();
        return d;
    }

    // Vertices in triangulation colored depending on their density values.
    private void renderDensityFieldTris(GLView view, KB kb, VorDensityField field) {
        VorDensityField.Vertex[] verts = field.getVerts();
        int[] tris = field.getTris();

        // per-vertex density values, within a fixed range
        final double[] densityRange = new double[] {0.55, 1.88};
        System.out.println(densityRange[0] + " -> " + densityRange[1]);

        // remap all densities in [dmin, dmax] to [0, 1]
        final double dmin = densityRange[0];
        final double dmax = densityRange[1];
        final double drange = dmax - dmin;
        final double ooDrange = (drange == 0) ? 0 : 1 / drange;
        
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT);
        
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);

        // 3 bytes per color gives 24-bit color
        DoubleBuffer vertsBuf = ByteBuffer.allocateDirect(2*8*verts.length).order(ByteOrder.nativeOrder()).asDoubleBuffer();
        ByteBuffer colorsBuf = ByteBuffer.allocateDirect(3*verts.length).order(ByteOrder.nativeOrder());
        IntBuffer trisBuf = IntBuffer.wrap(tris);

        final byte[] rgb = new byte[3];
        for (VorDensityField.Vertex v : verts) {
            double ratio = v.area <= 0 ? 0 : v.val/v.area;
            
            // finally normalize in [0, 1]
            ratio = (ratio - dmin) * ooDrange;
            
            if (ratio > 1)
                ratio = 1;
            else if (ratio < 0)
                ratio = 0;
            getColor(ratio, rgb);

            colorsBuf.put(rgb);
            vertsBuf.put(v.p.x);
            vertsBuf.put(v.p.y);
        }

        vertsBuf.position(0);
        colorsBuf.position(0);
        trisBuf.position(0);
        
        GL11.glColorPointer(3, true, 3, colorsBuf);
        GL11.glVertexPointer(2, 2*8, vertsBuf);
        
        GL11.glDrawElements(GL11.GL_TRIANGLES, trisBuf);
        GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
        
        GL11.glPopAttrib();
    }

    // Density value calculated at each point of a grid of samples
    private void renderDensityFieldSampleGrid(GLView view, KB kb, VorDensityField field) {
        // Sampling covers the field's geometry bounds scaled by 0.99999, not the vertex bounds
        // used by getBounds.
        final AABox bounds = field.getGeometryBounds().scale(0.99999);

        // Width is used as the x extent and depth as the y extent, matching the use of min.x and
        // min.y below.
        final double dx = bounds.getWidth();
        final double dy = bounds.getDepth();

        final Point3d min = bounds.getMin();
        final Point3d max = bounds.getMax();

        // A zero-width or zero-depth area draws nothing.
        if (0 == dx || 0 == dy)
            return;

        // At least 3 samples per axis: a width of 0.1 gives ceil(0.67) + 1 = 2, which is raised to
        // 3.
        final int xsteps = Math.max(3, (int) Math.ceil(dx/SAMPLE_RES) + 1);
        final int ysteps = Math.max(3, (int) Math.ceil(dy/SAMPLE_RES) + 1);

        // density values within a fixed range
        final double[] densityRange = { 0, 5 };
        // remap all densities in [dmin, dmax] to [0, 1]
        final double dmin = densityRange[0];
        final double dmax = densityRange[1];
        final double drange = dmax - dmin;
        final double ooDrange = (drange == 0) ? 0 : 1 / drange;

        GL11.glPushAttrib(GL11.GL_ENABLE_BIT);

        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);

        // 3 bytes per color gives 24-bit color
        DoubleBuffer vertsBuf = ByteBuffer.allocateDirect(2*8*xsteps*ysteps).order(ByteOrder.nativeOrder()).asDoubleBuffer();
        ByteBuffer colorsBuf = ByteBuffer.allocateDirect(3*xsteps*ysteps*1).order(ByteOrder.nativeOrder());

        double d; // density

        final byte[] rgb = new byte[3];

        // iterate over sample grid
        double dticksx, dticksy;
        // Spacing chosen so the last sample lands on the far edge: min + dticks*(steps - 1) = min
        // + extent.
        dticksx = dx / (xsteps - 1.0);
        dticksy = dy / (ysteps - 1.0);
        // One Point2d is reused for every query; its coordinates are copied into vertsBuf right
        // after.
        final Point2d sample = new Point2d();
        // Row-major order, rows along y, so sample (i, j) sits at index j*xsteps + i, which the
        // index loop below depends on.
        for (int j = 0; j < ysteps; j++) {
            double dy_frac = dticksy*j;
            for (int i = 0; i < xsteps; i++) {
                sample.set(min.x + dticksx*i, min.y + dy_frac);

                // finally normalize in [0, 1]
                d = getDensity(field, sample);
                // Examples: d = 2 maps to 0.4, d = -1 is clamped to 0 and d = 7 is clamped to 1.
                d = (d - dmin) * ooDrange;
                if (d < 0)
                    d = 0;
                else if (d > 1)
                    d = 1;
                getColor(d, rgb);
                colorsBuf.put(rgb);
                vertsBuf.put(sample.x);
                vertsBuf.put(sample.y);
            }
        }

        // create index buffer for sampling pattern
        // quads...
        IntBuffer trisBuf = ByteBuffer.allocateDirect(4*4*(xsteps - 1)*(ysteps - 1)).order(ByteOrder.nativeOrder()).asIntBuffer();
        for (int j = 0; j < ysteps - 1; j++) {
            int j0 = j*xsteps;
            int j1 = (j + 1)*xsteps;
            for (int i = 0; i < xsteps - 1; i++) {
                // Walks each cell's corners in order (i, j), (i+1, j), (i+1, j+1), (i, j+1); with
                // xsteps = 3 the first quad is 0, 1, 4, 3.
                trisBuf.put(j0 + i);
                trisBuf.put(j0 + i + 1);
                trisBuf.put(j1 + i + 1);
                trisBuf.put(j1 + i);
            }
        }
        
        // Rewinds the filled buffers, because GL reads from the current position.
        vertsBuf.position(0);
        colorsBuf.position(0);
        trisBuf.position(0);
        
        // Colors are 3 unsigned bytes with a stride of 3, and vertices are 2 doubles with a stride
        // of 16 bytes.
        GL11.glColorPointer(3, true, 3, colorsBuf);
        GL11.glVertexPointer(2, 2*8, vertsBuf);
        
        // The index count is taken from the remaining entries of trisBuf; GL blends the corner
        // colors across each quad.
        GL11.glDrawElements(GL11.GL_QUADS, trisBuf);
        GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);

        GL11.glPopAttrib();
    }

    // greyscale
    private static void getColorBW(double d01, byte[] rgb) {
        if (d01 < 0)
            d01 = 0;
        else if (d01 > 1)
            d01 = 1;
        byte ubyte = (byte) (d01 * 255.0);
        rgb[0] = ubyte;
        rgb[1] = ubyte;
        rgb[2] = ubyte;
    }

    // assumes [0, 1] input
    // spectrum
    private static void getColor(double d01, byte[] rgb) {
        double r = r(d01);
        double g = g(d01);
        double b = b(d01);
        rgb[0] = (byte) (r*255.0);
        rgb[1] = (byte) (g*255.0);
        rgb[2] = (byte) (b*255.0);
    }

    /**
     * Adjacent pieces share their end points and agree there, so a tie taken by the earlier branch
     * gives the same value; NaN is returned only for input outside [0, 1] when assertions are off.
     */
    private static double b(double d01) {
        assert 0 <= d01;
        assert d01 <= 1;
        if (0 <= d01 && d01 <= 0.086957) return lerp(d01, 0, 0.65, 0.086957, 1);
        if (0.086957 <= d01 && d01 <= 0.391304) return 1;
        if (0.391304 <= d01 && d01 <= 0.652174) return lerp(d01, 0.391304, 1, 0.652174, 0);
        if (0.652174 <= d01 && d01 <= 1) return 0;
        return Double.NaN;
    }
    private static double g(double d01) {
        assert 0 <= d01;
        assert d01 <= 1;
        if (0 <= d01 && d01 <= 0.086957) return 0;
        if (0.086957 <= d01 && d01 <= 0.347826) return lerp(d01, 0.086957, 0, 0.347826, 1);
        if (0.347826 <= d01 && d01 <= 0.652174) return 1;
        if (0.652174 <= d01 && d01 <= 0.913043) return lerp(d01, 0.652174, 1, 0.913043, 0);
        if (0.913043 <= d01 && d01 <= 1) return 0;
        return Double.NaN;
    }
    private static double r(double d01) {
        assert 0 <= d01;
        assert d01 <= 1;
        // Zero up to 0.347826, rising to 1 at 0.608696, held until 0.913043, then falling to 0.65
        // at 1, so the top of the scale ends in dark red.
        if (0 <= d01 && d01 <= 0.347826) return 0;
        if (0.347826 <= d01 && d01 <= 0.608696) return lerp(d01, 0.347826, 0, 0.608696, 1);
        if (0.608696 <= d01 && d01 <= 0.913043) return 1;
        if (0.913043 <= d01 && d01 <= 1) return lerp(d01, 0.913043, 1, 1, 0.65);
        return Double.NaN;
    }
    /**
     * Maps d linearly from [a, b] onto [da, db]; for example, lerp(0.5, 0, 0, 1, 10) = 5.
     */
    private static double lerp(double d, double a, double da, double b, double db) {
        assert a <= d && d <= b;
        return da + ((d - a)/(b - a))*(db - da);
    }

    @Override public void renderTranslucent(GLView view, KB kb, VorDensityField field) throws Exception {}
}
