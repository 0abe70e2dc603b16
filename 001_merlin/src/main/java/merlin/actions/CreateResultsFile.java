/*
 * Writes a small key=value text file that records the paths of up to four related output files,
 * each under its own fixed key. A caller first stores the files through setFiles. run then reads
 * those static fields, asks for a destination only if none was given, and writes one line for each
 * file that is not null.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import melvotra.io.FilenameManager;

public class CreateResultsFile extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new CreateResultsFile(), Intl.__("Create PathFinder Results File..."));

	public static final String OCC_ANIM_PROP = "AnimFile";
	public static final String GEOM_ANIM_PROP = "GeomAnimFile";
	public static final String MESH_PROP = "MeshFile";
	public static final String IMPORT_GEOM_PROP = "ImportedGeomFile";

	/**
	 * These fields are shared by setFiles, run and getPath. A save file chosen in run stays here,
	 * so later runs write to it without prompting until setFiles replaces it.
	 */
	private static File s_saveFile, s_occAnimFile, s_geomAnimFile, s_meshFile, s_geomFile;

	public static void setFiles(File saveFile, File occAnimFile, File geomAnimFile, File meshFile, File importedGeomFile)
	{
		s_saveFile = saveFile;
		s_occAnimFile = occAnimFile;
		s_geomAnimFile = geomAnimFile;
		s_meshFile = meshFile;
		s_geomFile = importedGeomFile;
	}

	public void run(MerlinApp app, MerlinData data)
	{
		// When every input file is null there is nothing to record, so no dialog is shown and no
		// file is written.
		if(null == s_occAnimFile &&
			null == s_geomAnimFile &&
			null == s_meshFile &&
			null == s_geomFile)
			return;
		if(null == s_saveFile)
		{
			s_saveFile = guiUtil.getSaveFile(app.getMainFrame(), "LastDir.Open", null, Intl.__("PathFinder Results File"), Intl.__("pfr"));
			if(null == s_saveFile)
				return;
		}
		Hashtable<String,String> vals = new Hashtable<String, String>();
		if(null != s_occAnimFile)
			vals.put(OCC_ANIM_PROP, getPath(s_occAnimFile));
		if(null != s_geomAnimFile)
			vals.put(GEOM_ANIM_PROP, getPath(s_geomAnimFile));
		if(null != s_meshFile)
			vals.put(MESH_PROP, getPath(s_meshFile));
		if(null != s_geomFile)
			vals.put(IMPORT_GEOM_PROP, getPath(s_geomFile));

		PrintWriter out = null;
		try
		{
			out = new PrintWriter(s_saveFile);
			// Lines come out in the Hashtable's iteration order, not in key order; each looks like
			// "MeshFile=" followed by the computed path.
			for(Map.Entry<String,String> entry : vals.entrySet())
				out.printf("%s=%s\n", entry.getKey(), entry.getValue());
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(null != out)
				out.close();
		}
	}

	/**
	 * Call this only after s_saveFile is set, because every path is computed by FilenameManager
	 * relative to the save file.
	 */
	private static String getPath(File f)
	{
		return FilenameManager.getRelativeFilename(s_saveFile, f, true, true);
	}
}
