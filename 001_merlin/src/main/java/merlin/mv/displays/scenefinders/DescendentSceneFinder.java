package merlin.mv.displays.scenefinders;

import java.util.ArrayList;
import java.util.List;

import merlin.data.MerlinHierarchy;
import merlin.geom.IGeomSource;

import melvotra.scene3d.nativebuffered.ModelScene;

/**
 * ISceneFinder that places geom descended from certain points into certain scenes.
 */
public class DescendentSceneFinder<MerlinT extends IGeomSource>
    implements ISceneFinder<MerlinT>
{
    private final MerlinHierarchy d_hierarchy;
    private final List<ParentScene> d_parentScenes;

    /**
     * Constructor.
     *
     * @param    hierarchy        the hierarchy of all Keys that we may have to do processing on.
     * @param    parentSceneList  list of parent-key, scene pairs.
     */
    public DescendentSceneFinder(MerlinHierarchy hierarchy, Object... parentSceneList)
    {
        // Arguments come as alternating parent key and scene; an odd count would leave a trailing
        // parent with no scene.
        assert (parentSceneList.length % 2 == 0);
        d_hierarchy = hierarchy;
        d_parentScenes = new ArrayList<ParentScene>(parentSceneList.length/2);
        for (int i = 0; i < parentSceneList.length; i += 2)
        {
            // Every second argument must be a ModelScene or this cast throws.
            d_parentScenes.add(new ParentScene(parentSceneList[i], (ModelScene)parentSceneList[i+1]));
        }
    }

    public ModelScene[] getPossibleScenes()
    {
        ModelScene[] rv = new ModelScene[d_parentScenes.size()];
        for (int i = 0; i < d_parentScenes.size(); i++)
        {
            rv[i] = d_parentScenes.get(i).scene;
        }
        return rv;
    }

    /**
     * Find the "most appropriate" scene to put geom into.
     */
    public ModelScene getScene(MerlinT key)
    {
        int i;

        // Check the non-default scenes if the parent is a ancestor.
        for (i = 0; i < d_parentScenes.size() - 1; i++)
        {
            ParentScene ps = d_parentScenes.get(i);
            if (d_hierarchy.isDescendent(ps.parent, key))
            {
                return ps.scene;
            }
        }

        // After the loop i is size - 1, the default pair; with no pairs this is index -1 and
        // throws.
        return d_parentScenes.get(i).scene;
    }

    /**
     * Basic data object.
     */
    private static class ParentScene
    {
        /** Parent key. */
        public final Object parent;

        /** Scene to put geometry descended from the parent. */
        public final ModelScene scene;

        /** constructor. */
        public ParentScene(Object parent, ModelScene scene)
        {
            this.parent = parent;
            this.scene = scene;
        }
    }
}
