/*
 * Scene finder that returns the one scene given to its constructor for every geometry, ignoring
 * the argument, and reports that scene as its only possible scene.
 */
package merlin.mv.displays.scenefinders;

import merlin.geom.IGeomSource;

import melvotra.scene3d.nativebuffered.ModelScene;

/**
 * ISceneFinder that places all geom in one scene.
 */
public class DefSceneFinder<MerlinT extends IGeomSource>
    implements ISceneFinder<MerlinT>
{
    private final ModelScene d_scene;

    public DefSceneFinder(ModelScene scene)
    {
        d_scene = scene;
    }

    public ModelScene[] getPossibleScenes()
    {
        return new ModelScene[] { d_scene };
    }

    public ModelScene getScene(MerlinT geom)
    {
        return d_scene;
    }
}
