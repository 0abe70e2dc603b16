package melvotra.geometry;

/**
 * A bounding volume that an ARTree can group: it can be copied, grown to hold another volume of
 * its kind, and measured.
 */
public interface ISearchVol extends Cloneable {

	/** @return true once the volume holds anything (a reset volume is invalid). */
	public boolean isValid();

	/** Grows this volume in place to contain vol; volumes of another kind are ignored. */
	public void add(ISearchVol vol);

	/** @return the volume, kept above zero for flat volumes by a small epsilon on each side. */
	public double volumeEps();

	/** @return an independent copy of this volume. */
	public Object clone();
}
