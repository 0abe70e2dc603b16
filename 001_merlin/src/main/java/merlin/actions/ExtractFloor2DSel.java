/*
 * Turns selected 2D imported geometry into rooms at a z value the user enters. extractModel
 * projects every line segment of the selected geometry onto that plane inside a start rectangle
 * covering their bounds, so the curves cut the rectangle into faces. addRooms then makes one
 * EgressRoom per face and adds them to the floor at that z in a single undo group. d_step is set
 * by extract before each phase and picks the progress message and note text. A static observer
 * enables the UI hook only while the selection holds qualifying geometry.
 */
package merlin.actions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IPrimProps;
import merlin.geom.IPropsSrc;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Quad;
import melvotra.gui.guiInputDlg;
import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.FilteredCollection;
import melvotra.util.IEventObserver;
import melvotra.util.IObjectFilter;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class ExtractFloor2DSel extends AMerlinOp
{    
    /**
     * The hook's instance disables itself in its constructor, so the menu item stays off until the
     * observer sees a suitable selection.
     */
    public static final UIHook UI_HOOK = new UIHook(
    new ExtractFloor2DSel(), Intl.__("Extract Rooms...,-,Extract rooms from selected 2D imported geomtry"));
    
    // static
    private static IEventObserver s_observer = new IEventObserver()
    {
        @Override
        public void update(Events event)
        {
            // Only channels affected for ImportedGeom are checked, so other changes leave the
            // hook's enabled state alone.
            for (EventChannel ec : (Set<EventChannel>) (Set<?>) event.getAffectedChannels(ImportedGeom.class))
            {
                if (!ec.containsChange(MerlinData.SELECTION_CHANGED)) continue;
                // Enabled when at least one selected geometry has 2D primitives; hidden geometry
                // counts, since searchHidden is true.
                UI_HOOK.setEnabled(!ExtractFloor2DSel.getSelGeom(MerlinApp.getApp().getData(), true).isEmpty());
                // One recomputation covers the whole event, so later channels are skipped.
                break;
            }
        }
    };
    /**
     * Registration runs when the class is initialized and reads the application's data at that
     * moment.
     */
    static
    {
        MerlinData d = MerlinApp.getApp().getData();
        d.getEvents().addObserver(s_observer);
    }
    
    // settings
    private static final int STEP_ADDING_CURVES = 0;
    private static final int STEP_ADDING_ROOMS = 1;
    
    // resources
    private int d_step = STEP_ADDING_CURVES;

    public ExtractFloor2DSel()
    {
        setEnabled(false);
    }

    @Override
    public String getMessage()
    {
        // Any step value other than the two phases yields an empty message.
        switch (d_step)
        {
            case STEP_ADDING_CURVES: return Intl.__("Step 1: Adding 2D curves");
            case STEP_ADDING_ROOMS:  return Intl.__("Step 2: Preparing and adding rooms");
        }
        return "";
    }

    @Override
    public String getNote()
    {
        switch (d_step)
        {
            // The counts come from the setTotal and setCurrent calls in extractModel and addRooms.
            case STEP_ADDING_CURVES:    return String.format(Intl.__("Adding curve %d / %d"), getCurrent(), getTotal());
            case STEP_ADDING_ROOMS:     return String.format(Intl.__("Adding room %d / %d"), getCurrent(), getTotal());
        }
        return "";
    }
    
    @Override
    public void run(MerlinApp app, MerlinData d)
    {
        // initialize
        setTotal(0);
        // Resetting the counters keeps a previous run's counts out of the note before the first
        // phase sets its own.
        setCurrent(0);
        
        // get z location
        UnitDouble zLoc = guiInputDlg.getUnitDouble(
            app.getMainFrame(),
            Intl.__("Enter Z Location"),
            Intl.__("Enter the z location on which to place the extracted rooms."),
            new UnitDouble(0, SI.METER)
        );
        
        // A null result means the dialog was dismissed, so nothing is extracted.
        if (zLoc == null) return;   // canceled
        
        // extract
        long start = System.nanoTime();
        // Cancelling during the curve phase writes nothing; cancelling during the room loop stops
        // before rooms are subtracted or added, and the undo group and write lock are still closed
        // in addRooms.
        try {
            extract(app, d, zLoc);
        }
        catch (CancelledException e)
        {
            /* don't need to do anything here */
        }
        long finish = System.nanoTime();
        // Converts nanoseconds to seconds, e.g. 2,500,000,000 ns prints as 2.5 s.
        System.out.println("Extraction took " + (finish - start) * 1e-9 + " s");
    }
    
    /**
     * An empty selection is returned unchanged; otherwise the deep-selected geometry is wrapped
     * with ObjFilter.
     */
    private static Collection<ImportedGeom> getSelGeom(final MerlinData d, final boolean searchHidden)
    {
        Set<ImportedGeom> selected = d.selection.getDeepSelected(ImportedGeom.class);
        if (selected.isEmpty())
            return selected;
        
        // create more specificly selected geometry
        return new FilteredCollection<ImportedGeom>(selected, ImportedGeom.class, new ObjFilter(d, searchHidden));
    }
    
    private static class ObjFilter implements IObjectFilter<ImportedGeom>
    {
        public final MerlinData d_md;
        public final boolean d_searchHidden;
        
        public ObjFilter(MerlinData md, boolean searchHidden)
        {
            d_md = md;
            d_searchHidden = searchHidden;
        }
        
        @Override
        public boolean shouldFilter(ImportedGeom ig)
        {
            // Geometry qualifies only with at least one 2D primitive, and only if it is visible or
            // hidden geometry is searched; shouldFilter returns the negation.
            boolean hasPrims = ig.getGeom().getNumPrims(2) > 0;
            hasPrims = hasPrims && (d_searchHidden || d_md.isVisible(ig));
            return !hasPrims;
        }
    }
    
    private void extract(MerlinApp app, MerlinData data, UnitDouble zLoc)
        throws CancelledException
    {
        d_step = STEP_ADDING_CURVES;
        // Both arguments pass searchHidden as true, so the visibility check in extractModel never
        // skips anything on this path.
        Model model = extractModel(data, getSelGeom(data, true), true, zLoc);
        // A null model means nothing was selected or the selection's plan bounds were degenerate.
        if (model == null) return;
        
        d_step = STEP_ADDING_ROOMS;
        addRooms(app, data, model, zLoc);
    }
    
    /** Creates a model with a single face covering the given scene bounds at the given z location. */
    public static Model getStartModel(AABox scene, double zLoc, int INNER_GROUP)
    {
        // An invalid box, such as one no bounds were added to, gives no model.
        if (!scene.isValid()) return null;
        
        // create starting plane --
        // extend it by 5% of the scene diagonal on each side
        double OVERRIDE_PCT = .05;
        
        Point3d min = scene.getMin();
        Point3d max = scene.getMax();
        
        // Only x and y are used, so a selection that is a point or vertical in plan gives a zero
        // diagonal and no model.
        double sceneDiag = new Point2d(min.x, min.y).distance(new Point2d(max.x, max.y));
        if (sceneDiag == 0) return null;
        
        // Example: min (0,0) and max (30,40) give a diagonal of 50 and a margin of 2.5, so the
        // rectangle spans (-2.5,-2.5) to (32.5,42.5).
        double overrideLen = sceneDiag * OVERRIDE_PCT;
        
        // create rectangle around the scene bounds
        Quad startFace = new Quad(
            new Point3d(min.x - overrideLen, min.y - overrideLen, zLoc),
            new Point3d(max.x + overrideLen, min.y - overrideLen, zLoc),
            new Point3d(max.x + overrideLen, max.y + overrideLen, zLoc),
            new Point3d(min.x - overrideLen, max.y + overrideLen, zLoc)
        );
        
        // model which we add curves to
        Model model = new Model();
        // The rectangle's edges carry the given group; ExtractFloor2D passes its outer group and
        // later tests that group to tell the outer face.
        GeomUtil.addFaceToModel(startFace, model, INNER_GROUP);
        return model;
    }
    
    private Model extractModel(MerlinData d, Collection<ImportedGeom> selected, boolean searchHidden, UnitDouble zLoc)
        throws CancelledException
    {
        if (selected.isEmpty()) return null;

        // grab basic info about z location we'll be extracting at and the actual area we're extracting
        final int INNER_GROUP = 0;
        // The z value is converted to the geometry's length unit so it matches the coordinates of
        // the imported geometry.
        final double zLocValue = zLoc.getValue(Geometry.LENGTH_UNIT);
        
        // create starting model
        AABox scene = new AABox();
        // The bounds include z, but getStartModel uses only their x and y.
        for (ImportedGeom ig : selected) scene.add(ig.getBounds());
        Model startModel = getStartModel(scene, zLocValue, INNER_GROUP);
        if (startModel == null) return null;
        
        // project on to the plane given
        Matrix4d proj = new Matrix4d(
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 0, zLocValue,
            0, 0, 0, 1
        );
        
        // The total counts every selected geometry, including any skipped below, so the current
        // count reaches the total.
        setTotal(selected.size());
        int num = 1;
        for (ImportedGeom ig : selected)
        {
            setCurrent(num++);
            // The projection keeps x and y and replaces z with zLocValue, so every segment lands
            // flat on the chosen plane before it is added with group 0 and splits faces.
            if (!searchHidden && !d.isVisible(ig)) continue;

            // grab curves
            for (LineSeg curve : (List<LineSeg>) (List<?>) melvotra.geometry.objs.GeomUtil.convertToLineSegs(0.1, ig.getGeom()))
                GeomUtil.addCurveToModel(curve.transform(proj, false), startModel, INNER_GROUP);
        }
        
        return startModel;
    }
    
    private void addRooms(MerlinApp app, MerlinData d, Model model, UnitDouble zLoc)
        throws CancelledException
    {
        // A model with no faces writes nothing and opens no undo group.
        if (model.getFaces().isEmpty()) return;
        
        // The nested finally blocks close the undo group first and release the write lock even if
        // Undo.end throws.
        d.beginWrite();
        try
        {
            Undo.begin(Intl.__("Extract Floor"));

            // set edge and vertex grouping so we can boundary edges easily
            final int[] BOUNDARY_GROUP = new int[] {1};
            final int[] NON_BOUNDARY_GROUP = new int[] {0};
            // Edges in group 0 with any face, or outside group 0 with exactly one face, get group
            // 1; all others get group 0. The same two arrays are shared by every edge.
            for (Edge edge : (Collection<Edge>) (Collection<?>) model.getEdges())
                edge.groups = isBoundaryEdge(edge) ? BOUNDARY_GROUP : NON_BOUNDARY_GROUP;
            for (Vertex vert : (Collection<Vertex>) (Collection<?>) model.getVerts())
                vert.groups = NON_BOUNDARY_GROUP;
            
            // Identity-based and linked, so rooms keep the model's face order and equal-seeming
            // rooms are not merged.
            Collection<EgressRoom> newRooms = new LinkedIdentityHashSet<EgressRoom>(model.getFaces().size());
            Composite hole = new GeomComposite<merlin.data.ICompElement>(Intl.__("2D Floor Extraction"));
            
            setTotal(model.getFaces().size());
            int currNum = 1;
            
            for (Face face : (Collection<Face>) (Collection<?>) model.getFaces())
            {
                setCurrent(currNum++);
                checkCancelled();
                
                // modify faces
                face.groups = NON_BOUNDARY_GROUP;
                
                // create room in a clean model
                Model nm = new Model();
                // Unlike ExtractFloor2D, which passes {0}, the face is added here with an empty
                // group array.
                nm.addFace(face, new int[0]);
                // The current name is read and then advanced, so each face gets the next name in
                // sequence.
                EgressRoom error = new EgressRoom(d.roomNameGen.getCurrentName(), nm);
                error.setColor(theUtil.newRandomColor());
                d.roomNameGen.nextName();                
                newRooms.add(error);
            }
            
            // subract rooms
            SubtractAction.subtract(app, d, newRooms);
            hole.addAll(newRooms);
            
            // add rooms
            Floor activeLevel = d.floors.getFloor(zLoc);
            if (activeLevel == null)
            {
                activeLevel = new Floor(zLoc);
                activeLevel.add(hole);
                
                // Each undo entry is recorded just before the matching add, so undoing removes the
                // new floor or the new composite.
                Undo.insertUndoEntry_delete(d, d.floors, activeLevel);
                d.floors.add(activeLevel);
            }
            else
            {
                Undo.insertUndoEntry_delete(d, activeLevel, hole);
                activeLevel.add(hole);
            }
        }
        finally
        {
            try
            {
                Undo.end(d);
            }
            finally
            {
                d.endWrite();
            }
        }
    }
    
    // helpers
    private static boolean isBoundaryEdge(Edge edge)
    {
        // either an edge of group 0 with any adjacent face, or...
        // an edge of another group with exactly 1 adjacent face
        return edge.partOfGroup(0) && !edge.faces.isEmpty() || 
            !edge.partOfGroup(0) && edge.faces.size() == 1;
    }
    
    /**
     * Collects the edges that satisfy isBoundaryEdge, in the model's edge order.
     */
    private static Collection<Edge> getBoundaryEdges(Model m)
    {
        List<Edge> edges = new ArrayList<Edge>();
        for (Edge edge : (Collection<Edge>) (Collection<?>) m.getEdges())
        {
            if (isBoundaryEdge(edge)) edges.add(edge);
        }
        return edges;
    }
    
    /**
     * Builds one red line of width 2 per edge, from v1 to v2, and passes them to addTestGeom under
     * the given group name.
     */
    @SuppressWarnings("unused")
    private static void createEdgeTestGeom(MerlinData d, String group, Collection<Edge> edges)
    {
        List<ImportedGeom> geom = new ArrayList<ImportedGeom>(edges.size());
        for (Edge edge : edges)
        {
            LineSeg line = new LineSeg(edge.v1.loc, edge.v2.loc);
            IPropsSrc props = new IPropsSrc.Uniform(new IPrimProps.Edge(Color.RED, 2));
            geom.add(new ImportedGeom("", line, props));
        }
        
        addTestGeom(d, group, geom);
    }
    
    private static void addTestGeom(MerlinData d, String group, Collection<? extends ImportedGeom> geom)
    {
        // Empty input adds nothing and opens no undo group.
        if (geom.isEmpty()) return;
        
        GeomComposite<ImportedGeom> comp = new GeomComposite<ImportedGeom>(group);
        comp.addAll(geom);
        
        // Each geometry is replaced by a copy raised 0.01 in z before the composite is added to
        // the scene geometry.
        Matrix4d yukky = Util.translateMat(0.0, 0.0, 0.01);
        for (ImportedGeom ig : geom) {
            ig.setGeom(ig.getGeom().transform(yukky, false));
        }
        
        // The composite is added under its own undo group, with a delete entry so undo removes it.
        Undo.begin(Intl.__("Extract Floor"));
        Undo.insertUndoEntry_delete(d, d.sceneGeom, comp);
        d.sceneGeom.add(comp);
        Undo.end(d);
    }
}
