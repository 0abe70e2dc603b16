package melvotra.scene3d.picking;

/**
 * The kind of geometry a pick hit lies on. FACE_EDGE and FACE_VERTEX are the edges and corners of
 * a face, which a wireframe display reports as plain EDGE and VERTEX.
 */
public enum GeomType {
	/**
	 * Reordering changes ordinal() and compareTo.
	 */
	VERTEX, EDGE, FACE, FACE_EDGE, FACE_VERTEX, VOLUME
}
