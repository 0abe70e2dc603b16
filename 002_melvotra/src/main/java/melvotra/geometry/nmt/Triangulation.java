package melvotra.geometry.nmt;

import javax.vecmath.Point3d;

/**
 * A triangle mesh: each triple of tris indexes the corners of a triangle in verts.
 */
public class Triangulation {

public final Point3d[] verts;
/**
 * Read in triples: triangle k has corners verts[tris[3k]], verts[tris[3k + 1]] and verts[tris[3k +
 * 2]].
 */
public final int[] tris;

public Triangulation(final Point3d[] verts, final int[] tris) {
  this.verts = verts;
  this.tris = tris;
}

}
