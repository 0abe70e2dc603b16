/*
 * Static helpers for formatting points in the active length unit, listing and previewing the 3D
 * occupant models kept under the install folder's lib/models/md5 directory, testing whether two
 * egress objects are linked through their connections, and building filtered or depth-first
 * flattened views over object collections. The flattened views walk each object's children with a
 * stack of iterators and yield objects of a given class that a filter does not reject, computing
 * each match only when asked.
 */
package merlin.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import melvotra.gui.Application;
import melvotra.units.UnitPoint3D;
import melvotra.util.FilteredCollection;
import melvotra.util.FilteredSet;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;

/**
 * General-purpose helper methods.
 */
public class MerlinUtil {
    /**
     * Blank transparent 100 by 200 image used when a model preview is missing or unreadable.
     */
    public static Image DEFAULT_OCCMODEL_IMAGE = new BufferedImage(100, 200, BufferedImage.TYPE_INT_ARGB);

    /**
     * Hashtable, so access is synchronized; failed loads are cached as the default image too, so a
     * bad preview file is not read again.
     */
    public static Map<String, Image> PREVIEW_CACHE = new Hashtable<String, Image>();

    public static UnitPoint3D getUPoint3D(Point3d point) {
        // Converts from the geometry's internal length unit into the length unit of the currently
        // active unit system.
        Unit unit = MerlinApp.getApp().getUnitSystem().getLength();
        return UnitPoint3D.convert(point, Geometry.LENGTH_UNIT, unit);
    }

    public static String formatPoint3d(Point3d point, String numericalFormatStr) {
        UnitPoint3D uPt = getUPoint3D(point);
        String unitStr = uPt.getUnit().toString();
        // The pattern is a DecimalFormat pattern: with "0.00", an x of 1.5 in the active unit
        // prints as "1.50" followed by the unit name, and the same for y and z.
        final DecimalFormat nf = new DecimalFormat(numericalFormatStr);
        return String.format("(%s %s, %s %s, %s %s)", nf.format(uPt.x()), unitStr, nf.format(uPt.y()), unitStr, nf
                .format(uPt.z()), unitStr);
    }

    private static File getMD5Folder() throws Exception {
        File installationDir = new File(MerlinApp.getApp().getInstallDir());
        File libraryDir = new File(installationDir, "lib");
        File modelsDir = new File(libraryDir, "models");
        File md5Dir = new File(modelsDir, "md5");
        return md5Dir;
    }

    public static Collection<String> getDefault3dModels() {
        // With no application instance there is nothing to list, so an empty list is returned.
        if (Application.getApp() == null)
            return Collections.emptyList();
        // exclude the built-in default models
        Collection<String> choices = get3dModelChoices();
        choices.remove("Mannequin");
        choices.remove("WMan0004");
        choices.remove("WMan0004_Red");
        return choices;
    }

    public static Collection<String> get3dModelChoices() {

        File md5Dir;
        try {
            md5Dir = getMD5Folder();
            List<File> dirs = new ArrayList<File>();
            // listFiles gives null when the folder is missing, which makes the loop throw; the
            // catch below then turns that into an empty set.
            File[] files = md5Dir.listFiles();
            for (File f : files) {
                if (f.isDirectory())
                    dirs.add(f);
            }

            // A model counts only if its subfolder holds preview.png; the TreeSet returns names
            // sorted and without duplicates.
            Collection<String> choices = new TreeSet<String>();
            for (File model3d : dirs) {
                File preview = new File(model3d, "preview.png");
                if (preview.exists()) {
                    choices.add(model3d.getName());
                }
            }

            return choices;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Collections.emptySet();
    }

    /**
     * @param md5_name folder containing the md5 file, and also named according
     *        to convention
     * @return the model's preview image, or the default image if it can't be
     *         read
     */
    public static Image get3dModelPreviewImage(String md5_name) {
        // Each name is read from disk once; later calls return the cached image.
        if (!PREVIEW_CACHE.containsKey(md5_name)) {
            try {
                File md5Dir = getMD5Folder();
                File packageDir = new File(md5Dir, md5_name);
                File preview = new File(packageDir, "preview.png");
                BufferedImage image = ImageIO.read(preview);
                // ImageIO.read returns null when no reader handles the file and throws when the
                // file cannot be read; both cases store the default image.
                PREVIEW_CACHE.put(md5_name, image != null ? image : DEFAULT_OCCMODEL_IMAGE);
            } catch (Exception ex) {
                ex.printStackTrace();
                PREVIEW_CACHE.put(md5_name, DEFAULT_OCCMODEL_IMAGE);
            }
        }
        return PREVIEW_CACHE.get(md5_name);
    }

    public static boolean areConnected(IEgressObj md0, IEgressObj md1) {
        if (md0 == md1) {
            return true; // connected to itself
        }

        Set<IEgressObj> visited = new IdentityHashSet<IEgressObj>(); // don't
        // traverse
        // any
        // path
        // more
        // than
        // once
        Deque<IEgressObj> traversalDq = new ArrayDeque<IEgressObj>();
        // Depth-first search from md0 along getConnections, returning true as soon as md1 appears
        // among any visited object's connections.
        traversalDq.push(md0);
        visited.add(md0);
        while (!traversalDq.isEmpty()) {
            IEgressObj current = traversalDq.pop();
            for (IEgressObj xn : current.getConnections()) {
                if (xn == md1) {
                    return true;
                } else if (!visited.add(xn)) {
                    continue; // this node has been seen before
                }
                traversalDq.push(xn); // new node to traverse
            }
        }
        return false;
    }

    /**
     * @param obj
     * @return the name given by the object's tree view entry point
     */
    public static String getName(IMerlinObj obj) {
        return EntryPointFactory.get(obj).tvEntryPoint.getName(MerlinApp.getApp().getData(), obj);
    }

    public static <T> Collection<T> filter(Collection<?> objs, Class<T> classT) {
        return new FilteredCollection<T>((Collection) objs, classT);
    }

    public static <T> Set<T> filter(Set<?> objs, Class<T> classT) {
        return new FilteredSet<T>((Collection) objs, classT);
    }

    public static <T> Collection<T> filter(Collection<?> objs, Class<T> classT, IObjectFilter<T> filter) {
        return new FilteredCollection<T>((Collection) objs, classT, filter);
    }

    public static <T> Set<T> filter(Set<?> objs, Class<T> classT, IObjectFilter<T> filter) {
        return new FilteredSet<T>((Collection) objs, classT, filter);
    }

    public static <T> Collection<T> flatten(Collection<? extends IMerlinObj> objs, Class<T> classT) {
        // AcceptAllFilter rejects nothing, so only the class test applies.
        return new DeepCollection<T>(objs, classT, AcceptAllFilter.INSTANCE);
    }

    public static <T> Collection<T> flatten(Collection<? extends IMerlinObj> objs, Class<T> classT, IObjectFilter<T> filter) {
        return new DeepCollection<T>(objs, classT, filter);
    }

    public static Collection<ICompElement> flattenComposites(Collection<? extends IMerlinObj> objs) {
        // CompositeFilter drops Composite objects from the result, but the walk still descends
        // into their children, so elements nested inside composites are returned while the
        // composites themselves are not.
        Collection<ICompElement> compElems = flatten(objs, ICompElement.class, CompositeFilter.INSTANCE);
        return compElems;
    }

    private static class AcceptAllFilter<T> implements IObjectFilter<T> {
        public static final AcceptAllFilter INSTANCE = new AcceptAllFilter();

        @Override
        public boolean shouldFilter(T obj) {
            return false;
        }
    }

    public static class CompositeFilter<T> implements IObjectFilter<T> {
        public static final CompositeFilter INSTANCE = new CompositeFilter();

        @Override
        public boolean shouldFilter(T obj) {
            return obj instanceof Composite;
        }
    }

    public static class DeepCollection<T> extends AbstractCollection<T> {
        /**
         * Count cached by a full traversal on first use and never reset, so size does not follow
         * later changes to the wrapped objects.
         */
        private int d_size = -1;

        private final Class<T> d_typeFilter;

        private final IObjectFilter<T> d_filter;

        private final Collection<? extends IMerlinObj> d_objs;

        public DeepCollection(IMerlinObj obj, Class<T> typeFilter, IObjectFilter<T> filter) {
            this(Arrays.asList(obj), typeFilter, filter);
        }

        public DeepCollection(Collection<? extends IMerlinObj> objs, Class<T> typeFilter, IObjectFilter<T> filter) {
            d_typeFilter = typeFilter;
            d_filter = filter;

            d_objs = objs;
        }

        @Override
        public Iterator<T> iterator() {
            // Each iterator starts a new walk over the wrapped objects as they are at that moment.
            return new DeepIterator<T>(d_objs, d_typeFilter, d_filter);
        }

        @Override
        public int size() {
            if (d_size == -1) {
                d_size = 0;
                for (T obj : this) {
                    ++d_size;
                }
            }
            return d_size;
        }

        @Override
        public boolean isEmpty() {
            // Looks only for a first match instead of counting every element.
            return !iterator().hasNext();
        }
    }

    private static class DeepIterator<T> implements Iterator<T> {
        private final Class<T> d_typeFilter;

        private final IObjectFilter<T> d_filter;

        /**
         * One iterator per level being walked; the top of the stack is the deepest level.
         */
        private final Stack<Iterator<? extends IMerlinObj>> d_iteratorStack;

        /**
         * The match the next call to next returns.
         */
        private T d_nextObj;

        public DeepIterator(Collection<? extends IMerlinObj> objs, Class<T> typeFilter, IObjectFilter<T> filter) {
            d_typeFilter = typeFilter;
            d_filter = filter;

            d_iteratorStack = new Stack<Iterator<? extends IMerlinObj>>();
            d_iteratorStack.push(objs.iterator());
            prefetchNext();
        }

        /**
         * Advances to the next object of the wanted class that the filter accepts, walking
         * depth-first in pre-order: an object is tested before its children, and its children's
         * iterator is pushed so the search resumes inside them. Spent iterators are popped. For
         * roots [A, B] where A has child A1 and only A1 and B match: the first call tests A,
         * pushes A's children, and stops at A1; the next call finds A's children spent, pops them,
         * and stops at B.
         */
        private void prefetchNext() {
            while (!d_iteratorStack.isEmpty()) {
                Iterator<? extends IMerlinObj> it = d_iteratorStack.peek();
                while (it.hasNext()) {
                    final boolean found;
                    IMerlinObj next = it.next();
                    // The assignment inside the condition records whether this object matched; the
                    // unchecked cast only happens after isInstance succeeds.
                    if (found = d_typeFilter.isInstance(next) && !d_filter.shouldFilter((T) next)) {
                        d_nextObj = (T) next;
                    }
                    // Descend into children regardless of the type filter.
                    Collection<? extends IMerlinObj> children = next.getChildren();
                    if (!children.isEmpty()) {
                        it = children.iterator();
                        d_iteratorStack.push(it);
                    }

                    if (found) { // stop at the match; the non-empty stack
                        // makes hasNext() report it
                        return;
                    }
                }
                d_iteratorStack.pop();
            }
        }

        @Override
        public boolean hasNext() {
            // prefetchNext returns with a non-empty stack only after finding a match, and leaves
            // it empty otherwise.
            return !d_iteratorStack.isEmpty();
        }

        @Override
        public T next() {
            T result = d_nextObj;
            prefetchNext();
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
