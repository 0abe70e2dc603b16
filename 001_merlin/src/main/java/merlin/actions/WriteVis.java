/*
 * Exports a scene's background images and imported geometry to a sectioned text file. writeVis
 * holds a read lock on the data, collects every BGImage and ImportedGeom, then writes a [bgimages]
 * section, copying image files beside the output, followed by [colors], [verts] and [triangles]
 * sections built from triangulated faces. Colors and vertices are deduplicated through hash sets
 * and given short base-52 names by itoa, and the triangle lines refer to those names. run asks the
 * user for a path and reports when nothing could be written.
 */
package merlin.actions;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.geom.DisplayGeom;
import merlin.geom.IPrimProps;
import merlin.gui.guiUtil;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.image.Image;

/**
 * Writes the background images and imported geometry to a TRI file.
 */
public class WriteVis extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new WriteVis(),
            Intl.__("Save 3D &TRI file...,-,Write TRI file"));

    /**
     * @return true if written
     */
    public static boolean writeVis(MerlinData data, File f) {
        // The matching endRead sits in the outer finally, so the lock is released on the early
        // empty return, on success and on any exception.
        data.beginRead();
        try {
            // Compile data
            Collection<BGImage> bgImages = data.sceneGeom.getDeepMembers(BGImage.class);
            Collection<ImportedGeom> imgGeoms = data.sceneGeom.getDeepMembers(ImportedGeom.class);

            // nothing to write
            if (bgImages.isEmpty() && imgGeoms.isEmpty())
                return false;

            // File writer
            PrintWriter w = null;
            // Any exception, including an IOException from saving an image, is printed and
            // reported as false; the finally block closes the writer on every path.
            try {
                // Open up the writer
                w = new PrintWriter(new BufferedOutputStream(new FileOutputStream(f)));

                // write images
                if (!bgImages.isEmpty())
                    writeBGImages(f, w, bgImages);
                // write imported geom
                if (!imgGeoms.isEmpty())
                    writeTris(w, imgGeoms);

                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            finally {
                if (w != null)
                    w.close();
            }
        }
        finally {
            data.endRead();
        }
    }

    /**
     * "{ImageName}" transform \n
     * 
     * @throws IOException
     */
    private static boolean writeBGImages(File f, PrintWriter w, Collection<BGImage> bgImages) throws IOException {
        // Each entry is a quoted image file name followed by the 16 elements of the image's
        // local-to-world matrix; a blank line ends the section.
        w.println("[bgimages]");
        File saveDir = f.getParentFile();

        for (BGImage img : bgImages) {
            // Only the base name is kept, so the image is looked up and saved in the output file's
            // directory, not at its original location.
            String imgName = new File(img.getFilename()).getName();
            File imgFile = new File(saveDir, imgName);

            // write image if necessary
            if (!imgFile.exists()) {
                System.out.printf("Saving image %s...", imgName);
                img.getImage().save(imgFile.getAbsolutePath());
                System.out.println("Done");
            }
            // a file by the same name exists. if they're equal, no need to
            // re-write it.
            else {
                // If the existing file cannot be loaded (null) or is not pseudo-equal, the image
                // is saved under an alternate name instead of replacing that file.
                Image existing = Image.load(imgFile.getPath());
                if (existing != null && img.getImage().pseudoEquals(existing)) {
                    // No need to write. it's equal!
                    System.out.printf("Image \"%s\" already exists and is equal. Write skipped.%n", imgName);
                }
                else {
                    // not equal, so we need a new name.
                    Image toWrite = img.getImage();
                    // The alternate name is built from the image name's hash code and the pixel
                    // size, for example "<hash>-640x480.png" for a 640 by 480 image.
                    String altName = String.format("%d-%dx%d.png", img.getName().hashCode(), toWrite.getWidth(),
                            toWrite.getHeight());
                    File altFile = new File(saveDir, altName);

                    System.out.printf("A file called \"%s\" already exists! Using alternate name \"%s\"%n", imgName,
                            altName);

                    toWrite.save(altFile.getPath());
                    // Reassigned so the entry written below names the file that was actually
                    // saved.
                    imgName = altName;
                }
            }

            Matrix4d xform = img.getLWXform();

            // write out
            w.print("\"" + imgName + "\" ");
            // r indexes rows and i indexes columns, so the matrix is written row by row.
            for (int r = 0; r < 4; r++)
                for (int i = 0; i < 4; i++) {
                    w.print(xform.getElement(r, i) + " ");
                }
            w.println();
        }
        w.println();
        return true;
    }

    /**
     * Returns false when no face produced triangles; writeVis ignores this result, so the geometry
     * sections are simply left out.
     */
    private static boolean writeTris(PrintWriter w, Collection<ImportedGeom> imgGeoms) throws IOException {
        // The list of triangles to convert
        List<DispTriangle> tris = new ArrayList<DispTriangle>();

        // Get the triangles
        for (ImportedGeom img : imgGeoms)
            getTris(img, tris);

        // Ensure existence
        if (tris.isEmpty())
            return false;

        // Get the colors and verts
        Set<Color> colors = getColors(tris);
        // Point3d compares by coordinate values, so corners shared by several triangles with
        // identical coordinates collapse to one vertex and one name.
        Set<Point3d> verts = getVerts(tris);

        // Get the names for the colors
        Map<Color, String> colorNames = new Hashtable<Color, String>();
        // Names follow the set's iteration order: index 0 becomes "a", 25 becomes "z", 26 becomes
        // "A" and 52 becomes "ba".
        int i = 0;
        for (Color c : colors)
            colorNames.put(c, itoa(i++));

        // Get the names for the verts
        Map<Tuple3d, String> vertNames = new Hashtable<Tuple3d, String>();
        i = 0;
        for (Point3d vert : verts)
            vertNames.put(vert, itoa(i++));

        // Now that we have the names, write them all!
        w.println("[colors]");
        float[] rgbaBuf = new float[4];
        // Hashtable iteration order may differ from the order in which names were assigned, which
        // is harmless because each line carries its own name.
        for (Color c : colorNames.keySet()) {
            w.print(colorNames.get(c));
            w.print(",");
            // getComponents fills the buffer with the color's float components followed by alpha,
            // so the four values are written as R, G, B, A.
            c.getComponents(rgbaBuf);
            w.print(rgbaBuf[0]);
            w.print(",");
            w.print(rgbaBuf[1]);
            w.print(",");
            w.print(rgbaBuf[2]);
            w.print(",");
            w.println(rgbaBuf[3]);
        }

        w.println("[verts]");
        for (Tuple3d vert : vertNames.keySet()) {
            w.print(vertNames.get(vert));
            w.print(",");
            w.print(vert.x);
            w.print(",");
            w.print(vert.y);
            w.print(",");
            w.println(vert.z);
        }

        // Write out the triangles
        writeTris(w, tris, vertNames, colorNames);
        return true;
    }

    /**
     * A triangle and its display props
     */
    private static class DispTriangle {
        /**
         * Supplies the triangle's color through getColor, which selects the color name on the
         * triangle's line.
         */
        public final IPrimProps props;
        public final Point3d p1;
        public final Point3d p2;
        public final Point3d p3;

        public DispTriangle(IPrimProps props, Point3d p1, Point3d p2, Point3d p3) {
            this.props = props;
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
        }
    }

    private static void getTris(ImportedGeom img, List<DispTriangle> tris) {
        DisplayGeom dg = img.getDisplayGeom(null);
        // dg.props is read with the same index as this list, so the two must stay in step.
        List<IPrimitive> faces = GeomUtil.explodeToTypes(dg.geom, 7);

        for (int i = 0; i < faces.size(); i++) {
            IPrimitive face = faces.get(i);
            if (face instanceof IFace) {
                IPrimProps props = dg.props.get(i);

                // The mesh indices are read three at a time, each triple giving the corners of one
                // triangle.
                Mesh mesh = ((IFace) face).triangulate(.01);
                // convert to the display tri format
                for (int j = 0; j < mesh.indices.length;) {
                    Point3d p1 = mesh.vertices[mesh.indices[j++]];
                    Point3d p2 = mesh.vertices[mesh.indices[j++]];
                    Point3d p3 = mesh.vertices[mesh.indices[j++]];
                    tris.add(new DispTriangle(props, p1, p2, p3));
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private static Point3d xform(Matrix4d xform, Point2d toXform) {
        Point3d temp = new Point3d(toXform.x, toXform.y, 0);
        xform.transform(temp);
        return temp;
    }

    /**
     * The "LastDir.Open" key makes the save dialog start in the directory last used for opening; a
     * null file means the user cancelled.
     */
    @Override
    public void run(MerlinApp app, MerlinData data) {
        // Request a file to be written (use the open directory)
        File f = guiUtil.getSaveFile(app.getActiveFrame(), "LastDir.Open", data.getNewFilename("tri"), "tri", Intl
                .__("Egress Geom Files"));

        if (f == null)
            return;

        // writeVis also returns false when the scene has no images or imported geometry, so that
        // case shows the same error.
        if (!writeVis(data, f))
            app.error(Intl.__("File Error"), String.format(Intl.__("Could not write file: %s"), f.getAbsolutePath()));
    }

    /**
     * writes the triangles
     */
    private static void writeTris(PrintWriter w, Collection<DispTriangle> tris, Map<Tuple3d, String> vertNames,
            Map<Color, String> colorNames) {
        // Each line holds three vertex names and a color name, comma-separated, using the names
        // printed in the earlier sections.
        w.println("[triangles]");
        for (DispTriangle tri : tris) {
            // vertNames is keyed by Tuple3d, and lookups with Point3d corners succeed because
            // equality and hashing use the coordinate values.
            w.print(vertNames.get(tri.p1));
            w.print(",");
            w.print(vertNames.get(tri.p2));
            w.print(",");
            w.print(vertNames.get(tri.p3));
            w.print(",");
            w.println(colorNames.get(tri.props.getColor()));
        }
    }

    /**
     * @return the set of colors used in the triangles (unique)
     */
    private static Set<Color> getColors(Collection<DispTriangle> tris) {
        Set<Color> colors = new HashSet<Color>();
        for (DispTriangle tri : tris)
            colors.add(tri.props.getColor());
        return colors;
    }

    /**
     * @return the set of vertices used in the triangles (unique)
     */
    private static Set<Point3d> getVerts(Collection<DispTriangle> tris) {
        Set<Point3d> verts = new HashSet<Point3d>();
        for (DispTriangle tri : tris) {
            verts.add(tri.p1);
            verts.add(tri.p2);
            verts.add(tri.p3);
        }
        return verts;
    }

    /**
     * Converts an integer to a base 52 string, using lowercase and uppercase letters
     * 
     * @param i
     * @return the string representation
     */
    public static String itoa(int i) {
        // The do-while emits at least one digit, so 0 yields "a" rather than an empty string;
        // inserting at index 0 puts the most significant digit first. Example: 53 gives digit 1
        // with i becoming 1, then digit 1 again, so the result is "bb".
        List<Integer> digits = new ArrayList<Integer>();
        int base = 52;

        do {
            int digit = i % base;
            i /= base;
            digits.add(0, digit);
        }
        while (i > 0);

        final StringBuffer result = new StringBuffer();
        for (Integer digit : digits)
            result.append(charFor(digit));
        return result.toString();
    }

    /**
     * Digits 0 to 25 map to 'a' to 'z' and 26 to 51 map to 'A' to 'Z', so 27 becomes 'B'.
     */
    private static char charFor(int digit) {
        if (digit < 26)
            return (char) ('a' + digit);
        else if (digit < 52)
            return (char) ('A' + (digit - 26));
        else {
            // Not reached for non-negative input to itoa, because every digit it produces is a
            // remainder modulo 52.
            assert false;
            return '?';
        }
    }
}
