/*
 * Imports an FDS, PyroSim or DXF file into the model, either appending it or, after asking,
 * replacing the model. open builds a group named after the file and fills it through the loader
 * chosen by the file's extension. It then prunes the group and, under the write lock and one undo
 * group, adds it to the scene geometry along with any background images. DXF import first asks for
 * settings, then converts entities into the group. It may drop the 2D or the 3D data and lift the
 * rest to the active floor's working height. It can also render the drawing into a disabled
 * background image.
 */
package merlin.actions;

import de.caff.dxf.file.DxfException;
import de.caff.dxf.file.DxfFile;
import de.caff.dxf.image.DxfImageProvider2D;
import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.importpyro.PyroGeomConverter;
import merlin.actions.importpyro.PyroImporter;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.data.image.RasterImage;
import merlin.dxf.ImageUtil;
import merlin.dxf.MerlinDxfCvt;
import merlin.dxf.Settings;
import merlin.dxf.SimpleSettingsDlg;
import merlin.geom.Geometry;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import pyroloader.PyroLoadOptions;
import pyroloader.PyroLoader;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.geometry.objs.IGeom;
import melvotra.gui.Application;
import melvotra.image.Image;
import melvotra.io.FilenameManager;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class Import extends AMerlinOp
{
    public static final Object MODEL_IMPORTED = "Import.MODEL_IMPORTED";
    
    public static final Icon ICON = UIHook.loadIcon(
            "melvotra/gui/graphics/Import16.gif");
    
    public static final UIHook UI_HOOK = new UIHook(new Import(),
            Intl.__("&Import...,-,Import File,Import File"), ICON);
    
    /**
     * The dialog result is compared to these two strings by identity, so the options array must
     * hold these same instances.
     */
    private static final String NEW_MODEL = Intl.__("Import into a new model");
    private static final String APPEND = Intl.__("Import into the current model");
    
    /**
     * Remembers the last choice so the next import dialog preselects it; it starts as the
     * new-model option.
     */
    private String d_defOption = NEW_MODEL;
    
    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        // After the remembered-directory key, the arguments alternate extension and description:
        // data, fds, dxf and psm.
        File file =
            guiUtil.getOpenFile(app.getActiveFrame(), "LastDir.Open", "data",
                    Intl.__("FDS4 Input File"), "fds",
                    Intl.__("FDS5 Input File"), "dxf",
                    Intl.__("Drawing Exchange Format File"), "psm",
                    Intl.__("PyroSim File"));
        
        // A null file means the dialog was closed without a choice.
        if (file == null) return;
        
        // The model counts as empty only with no agents, no scene geometry and exactly one deep
        // member under the floors; in that case no prompt is shown and the file is appended.
        boolean emptyModel = true;
        emptyModel &= data.agents.isEmpty();
        emptyModel &= data.sceneGeom.isEmpty();
        if (data.floors.getDeepMembers().size() != 1) emptyModel = false;
        
        boolean newModel = false;
        if (!emptyModel)
        {
            String[] opts = { NEW_MODEL, APPEND };
            Object opt =
                JOptionPane.showInputDialog(app.getActiveFrame(), Intl
                        .__("Where should the file be imported?"), Intl
                        .__("Import File"), JOptionPane.QUESTION_MESSAGE, null,
                        opts, d_defOption);
            
            // The dialog returns the chosen option, or null when cancelled; anything other than
            // the two options ends the import.
            if (opt == NEW_MODEL) newModel = true;
            else
            if (opt == APPEND) newModel = false;
            else return;
            
            d_defOption = (String)opt;
        }
        
        open(app, data, file.getPath(), newModel);
    }
    
    public static boolean open(MerlinApp app, MerlinData data, String file, final boolean newModel)
    {
        final String path = file;
        
        app.beginWaitCursor();
        try
        {
            // When replacing the model, a false answer from the save prompt aborts with false
            // before the file is read.
            if (newModel) if (!app.promptSaveIfModified()) return false;
            
            String name = new File(path).getName();
            
            Composite geom = new GeomComposite<ICompElement>(name);
            List<RasterImage> images = new ArrayList<RasterImage>();
            
            // The whole path is uppercased for the suffix test; any other suffix leaves the group
            // empty, and the empty check below then returns true.
            String extParty = path.toUpperCase();
            if (extParty.endsWith("DATA") || extParty.endsWith("FDS"))
                importFDS(app, path, geom);
            else
            if (extParty.endsWith("DXF"))
                importDXF(app, path, geom, images);
            else
            if (extParty.endsWith("PSM"))
                importPSM(app, path, geom);
            
            geom.prune();
            // An empty result after pruning returns true without touching the model or the undo
            // stack, and without the view reset.
            if (geom.isEmpty() && images.isEmpty()) return true;
            
            data.beginWrite();
            try
            {
                Undo.begin(Intl.__("Import"));
                // The new model is made inside the same undo group as the insertion, so one undo
                // step covers both.
                if (newModel)
                    New.newModel(app, data);
                if (!geom.isEmpty())
                {
                    // The scene geometry's state is recorded for undo before the imported group is
                    // added.
                    Undo.insertUndoEntry_restore(data, data.sceneGeom);
                    data.sceneGeom.add(geom);
                }
                
                for (RasterImage i : images)
                    AddBGImage.addBGImage(data, i);
                
                Undo.end(data);
            }
            finally { data.endWrite(); }
        } catch (CancelledException e) {
            // ignore
        } catch (Exception ex)
        {
            // Other failures print the trace and return false; a cancel is swallowed and still
            // reaches the view reset and returns true.
            ex.printStackTrace();
            return false;
        }
        finally { app.endWaitCursor(); }
        
        // Reached on success or cancel, after the wait cursor is cleared; the view is then reset
        // to fit the model.
        System.gc();
        
        // model imported, fit the view to it
        app.getModelView().getResetViewOp().run();
        
        return true;
    }
    
    private static PyroLoader getPyroLoader(MerlinApp app)
    {
        // The loader is built from a jar path resolved against the application's resource files.
        String pyrosimPath =
                app.getResourceFile("lib/pyrosim-lite/pyrosim.jar");
        PyroLoader loader = new PyroLoader(pyrosimPath);
        return loader;
    }
    
    private static PyroLoadOptions getPyroLoadOptions()
    {
        // The options carry the app name, install directory and active frame, ask for holes to be
        // cut, and limit loading to the geometry types the converter supports.
        PyroLoadOptions options = new PyroLoadOptions();
        final MerlinApp app = MerlinApp.getApp();
        options.setApplicationData(app.getAppName(),
                app.getInstallDir(), app.getActiveFrame());
        options.setCutHoles(true);
        options.setSupportedGeomTypes(PyroGeomConverter.getSupportedPyroGeomTypes());
        return options;
    }
    
    private static void importFDS(MerlinApp app, String file,
            Composite<? extends ICompElement> geom) throws FileNotFoundException
    {
        System.out.println("importing FDS file: " + file);
        
        PyroLoader loader = getPyroLoader(app);
        
        try
        {
            // Loader errors are caught here and shown as an error message, so open still goes on
            // with whatever reached the group.
            PyroImporter.importPyroData(app, file, geom, loader.loadFDS(file, getPyroLoadOptions()));
            
        } catch (Exception e)
        {
            e.printStackTrace();
            Application.getApp().error(
                    String.format(Intl.__("File reading was halted with the following error:\n%s"), e.getMessage()));
        }
    }
    
    private static void importPSM(MerlinApp app, String file,
            Composite<? extends ICompElement> geom)
    {
        System.out.println("importing PSM file: " + file);
        
        PyroLoader loader = getPyroLoader(app);
        
        try
        {
            // Same handling as the FDS path; only the loader call differs.
            PyroImporter.importPyroData(app, file, geom, loader.loadPyroSim(file, getPyroLoadOptions()));
            
        } catch (Exception e)
        {
            e.printStackTrace();
            Application.getApp().error(
                    String.format(Intl.__("File reading was halted with the following error:\n%s"), e.getMessage()));
        }
    }
    
    private static Settings getDXFImportSettings(MerlinApp app, AABox dataBounds)
    {
        SimpleSettingsDlg dlg = new SimpleSettingsDlg(app.getMainFrame(),
                new Settings(), dataBounds);
        // A dialog result of 1 means accepted; any other result gives null, which importDXF turns
        // into a cancel.
        if (dlg.doModal() == 1) return dlg.getSettings();
        else return null;
    }
    
    private static Point3d convert(Point3D p)
    {
        // Copies the DXF library's point into a vecmath point field by field.
        return new Point3d(p.x, p.y, p.z);
    }
    
    private static void importDXF(MerlinApp app, String file,
            Composite<? extends ICompElement> geom, List<RasterImage> images)
            throws DxfException, CancelledException
    {
        System.out.println("importing DXF file: " + file);
        
        DxfFile dxfFile = new DxfFile(file);
        
        BoundingBox bb2 = null;
        // A failure while measuring the model is only logged; the null box then takes the fallback
        // below.
        try
        {
            bb2 = dxfFile.getEntities().getModelBoundingBox(dxfFile);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
        AABox bb;
        if (bb2 == null || bb2.getMinimalCorner() == null
                || bb2.getMaximalCorner() == null)
        {
            // The fallback box spans 0 to 10 on each axis; it feeds the settings dialog and later
            // supplies the image's z range.
            bb = new AABox(new Point3d(0, 0, 0), new Point3d(10, 10, 10));
            JOptionPane.showMessageDialog(app.getActiveFrame(), Intl
                    .__("Error finding bounding box, using default."),
                    Intl.__("Warning"), JOptionPane.WARNING_MESSAGE);
        }
        else bb = new AABox(convert(bb2.getMinimalCorner()), convert(bb2
                .getMaximalCorner()));
        
        Settings settings = getDXFImportSettings(app, bb);
        // Cancelling the settings dialog throws, and open swallows the cancel.
        if (settings == null) throw new CancelledException(); 
        final Unit storeUnit = Geometry.LENGTH_UNIT;
        // Converted geometry is stored in the model's length unit, and baseZ is the active floor's
        // working height in that same unit.
        settings.set("dxf.store.unit", storeUnit);
        double baseZ = app.getData().activeFloor().getWorkingZ().getValue(
                storeUnit);
        
        long t0 = System.nanoTime();
        MerlinDxfCvt cvt = new MerlinDxfCvt(settings, geom);
        // Model-space entities are converted into geom by the converter.
        dxfFile.getEntities().getModelSpaceEntitySet().convert(cvt, dxfFile, null);
        // A background image is made only when 2D data remains after trimming and the option is
        // enabled.
        if (trimData(geom, baseZ)
                && settings.getBoolVal("dxf.import.bgimage"))
        {
            RasterImage image =
                createBGImage(file, settings, dxfFile, baseZ, bb);
            if (image != null) images.add(image);
        }
        long t1 = System.nanoTime();
        System.out.println("dxf import time: " + (t1 - t0) / 1e9);
    }
    
    private static boolean trimData(Composite<? extends ICompElement> geom, double baseZ)
            throws CancelledException
    {
        boolean actHas2D = false;
        boolean actHas3D = false;
        for (ImportedGeom ig : geom.getDeepMembers(ImportedGeom.class))
        {
            IGeom g = ig.getGeom();
            
            // Faces are 3D data; curves and points are 2D data. The scan stops once both have
            // been seen.
            actHas3D |= g.getNumPrims(IGeom.PRIMTYPE_FACE) > 0;
            actHas2D |=
                g.getNumPrims(IGeom.PRIMTYPE_CURVE | IGeom.PRIMTYPE_VERTEX) > 0;
            if (actHas3D && actHas2D) break;
        }
        
        // With both kinds of data the user picks; with only 2D the data is offset; with only 3D,
        // or nothing, all flags stay false.
        boolean doOffset = false, del2DData = false, del3DData = false;
        
        if (actHas2D && actHas3D)
        {
            final String off = Intl.__("Import all data and offset to active floor.");
            final String _2d = Intl.__("Import only 2D data");
            final String _3d = Intl.__("Import only 3D data");
            
            String[] actions = new String[] { off, _3d, _2d };
            Object act =
                JOptionPane.showInputDialog(MerlinApp.getApp().getActiveFrame(), Intl
                        .__("The DXF file appears to contain 2D and 3D data. What would you\n" +
                        		"like to do with the data?"), Intl
                        .__("2D and 3D Data Detected"), JOptionPane.QUESTION_MESSAGE, null,
                        actions, null);
            
            // The picked option is matched by identity. The 2D-only choice also offsets, and
            // closing the dialog throws a cancel.
            if (act == off) doOffset = true;
            else
            if (act == _2d) { del3DData = true; doOffset = true; }
            else
            if (act == _3d) del2DData = true;
            else
                throw new CancelledException();
        }
        else
        if (actHas2D) doOffset = true;
        
        // Clearing the flag after deleting makes the return false when only 3D data is kept, so no
        // background image is made.
        if (del2DData)
        {
            delData(geom, IGeom.PRIMTYPE_CURVE | IGeom.PRIMTYPE_VERTEX);
            actHas2D = false;
        }
        if (del3DData)
        {
            delData(geom, IGeom.PRIMTYPE_FACE);
            actHas3D = false;
        }
        
        if (doOffset)
        {
            // Every remaining imported geometry is lifted by baseZ; for example, with the floor at
            // 3, a curve at z = 0 moves to z = 3.
            Matrix4d shift = Util.translateMat(0, 0, baseZ);
            
            for (ImportedGeom ig : geom.getDeepMembers(ImportedGeom.class))
                ig.setGeom(ig.getGeom().transform(shift, false));
        }
        
        // The return value reports whether any 2D data is left after trimming.
        return actHas2D;
    }
    
    /** delete all imported geometry containing the given type of primitive */
    private static void delData(Composite<? extends ICompElement> geom, int parts)
    {
        // Matches are collected first and removed after the loop, so the member list is not
        // changed while it is being walked. Nested composites are handled recursively and are not
        // removed here even if they end up empty.
        List<ICompElement> toDel = new ArrayList<ICompElement>();
        
        for (ICompElement ig : geom.getMembers())
        {
            if (ig instanceof Composite)
                delData((Composite)ig, parts);
            else
            if (ig instanceof ImportedGeom)
                if (((ImportedGeom)ig).getGeom().getNumPrims(parts) > 0) toDel.add(ig);
        }
        
        geom.removeAll(toDel);
    }
    
    private static RasterImage createBGImage(String path, Settings settings,
            DxfFile file, double baseZ, AABox bb)
    {
        System.out.println("Creating png image...");
        
        try
        {
            // The drawing is read again through a 2D image provider. Its 2D bounds are combined
            // with the z range of the model box.
            DxfImageProvider2D p2d = new DxfImageProvider2D(path);
            Rectangle2D bounds2d = p2d.getBounds();
            
            AABox imBB =
                new AABox(bounds2d.getMinX(), bounds2d.getMinY(),
                        bb.getMinZ(), bounds2d.getMaxX(),
                        bounds2d.getMaxY(), bb.getMaxZ());
            
            // The resolution is picked from the width and depth of the image box.
            float res = ImageUtil.getPreferredRes(imBB.getWidth(), imBB.getDepth());
            
            Color bgColor =
                    (Color)settings.getVal("dxf.import.bgimage.bgcolor");
            
            BufferedImage bimg = ImageUtil.toImage(p2d, bgColor, res);
            
            // A null render yields no image. Any exception or error is logged and shown as a
            // warning, then also yields null, so the import goes on without the image.
            if (bimg == null) return null;
            
            return createBGImage(path, file, bimg, baseZ, settings
                    .getUnitVal("dxf.import.unit"), settings
                    .getUnitVal("dxf.store.unit"), imBB);
        } catch (Throwable e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(MerlinApp.getApp().getActiveFrame(),
                    Intl.__("An unknown error ocurred while creating a background image - image skipped."),
                    Intl.__("Warning"), JOptionPane.WARNING_MESSAGE);
            return null;
        }
    }
    
    private static RasterImage createBGImage(String path, DxfFile file,
            BufferedImage bimg, double baseZ, Unit fromU, Unit toU, AABox bbox)
    {
        // Factor from the import unit to the store unit, used to scale the box's x, y and width;
        // for example, 0.001 from millimetres to metres.
        double cvt = UnitDouble.convert(1, fromU, toU);
        // The PNG is named after the DXF path with its extension changed; if it fails to load, no
        // image is made.
        String pngPath = FilenameManager.changeExtension(path, "png");
        Image pngImage = Image.load(pngPath, bimg);
        if (pngImage == null) return null;
        
        BGImage bgimage = new BGImage(pngPath, pngImage);
        
        // The transform info gives the scaled minimum corner at height baseZ as the true origin,
        // the pixel at (image width, 0) as the reference point, and the scaled drawing width as
        // the reference length.
        Point2d origin = new Point2d(0, 0);
        UnitPoint3D trueOrig =
                new UnitPoint3D(bbox.getMinX() * cvt, bbox
                        .getMinY()
                        * cvt, baseZ, SI.METER);
        
        Point2d refOrig = new Point2d(0, 0);
        Point2d refPxOrig = new Point2d(bimg.getWidth(), 0);
        
        double scaledWidthData = bbox.getMaxX() - bbox.getMinX();
        UnitDouble px1Scaled = new UnitDouble(scaledWidthData * cvt, toU);
        
        bgimage.setTransformInfo(origin, trueOrig, refOrig, refPxOrig,
                px1Scaled, null);
        
        bgimage.setEnabled(false);
        
        return bgimage;
    }
    
}
