package merlin.mv.displays.scenefinders;

import merlin.geom.IGeomSource;

import melvotra.scene3d.nativebuffered.ModelScene;

/**
 * Interface for objects whose job it is to find the scene into which a certain geom is to be
 * placed into.
 */
public interface ISceneFinder<MerlinT extends IGeomSource>
{
    /**
     * Get all possible scenes that this ISceneFinder may return.
     */
    ModelScene[] getPossibleScenes();

    /**
     * Find the "most appropriate" scene to put geom into.
     */
    ModelScene getScene(MerlinT geom);
}
