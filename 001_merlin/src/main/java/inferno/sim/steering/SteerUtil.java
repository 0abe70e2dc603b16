/*
 * Builds look-ahead geometry for steering from an agent's position, velocity and body size. The
 * getPredFrus overloads sweep the agent's upright cross-section, two radii wide and one body
 * height tall, along a direction to form an eight-corner box. The helpers turn velocity into a
 * unit heading or a point ahead. getPredictDir picks a heading from the path-follow seeks when the
 * current seek supplies none.
 */
package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.geom.Inter;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Box3d;
import melvotra.geometry.Util3D;

public class SteerUtil {

	/**
	 * Vertical axis; crossing the heading with it yields a horizontal sideways vector for the box
	 * width.
	 */
	private static final Vector3d ZDIR =  new Vector3d(0, 0, 1);
	
	public static Box3d getPredFrus(OccAgent g, double t, boolean isDist) {
		// Uses the normalized velocity as the sweep direction.
		return getPredFrus(g, Inter.normalize(g.getVel()), t, isDist);
	}

	public static Box3d getPredFrus(OccAgent g, Vector3d predictDir, double t, boolean isDist) {
		return getPredFrus(g.getOcc(), g.getPos(), predictDir, t, isDist);
	}

	public static Box3d getPredFrus(Occupant occ, Point3d pos, Vector3d predictDir, double t, boolean isDist) {
		Vector3d dir = new Vector3d(predictDir);

		double radius = occ.radius;
		// Half-width vector of the body, pointing sideways and level with the ground.
		Vector3d right = Inter.scaleEq(Inter.normalizeEq(Inter.cross(dir, ZDIR)), radius);
		Vector3d up = new Vector3d(0, 0, occ.height);
		// With isDist the caller's t is already a length; otherwise it is a time, so speed 1.5 and
		// t 2 give a 3-unit sweep.
		double predDist = isDist ? t : getPredDistance(occ, t);

		dir.scale(predDist);
		Point3d b1 = new Point3d();
		b1.sub(pos, right);	// bottom left
		Point3d b2 = new Point3d();
		b2.add(pos, right); // bottom right
		Point3d b3 = new Point3d();
		b3.add(b2, up); // top right
		Point3d b4 = new Point3d();
		b4.add(b1, up); // top left
		Point3d b5 = new Point3d();
		// Corners b5 to b8 are b1 to b4 shifted by the scaled heading, so they form the far face
		// of the box.
		b5.add(b1, dir); // bottom left
		Point3d b6 = new Point3d();
		b6.add(b2, dir); // bottom right
		Point3d b7 = new Point3d();
		b7.add(b3, dir); // top right
		Point3d b8 = new Point3d();
		b8.add(b4, dir); // top left
		return new Box3d(b1, b2, b3, b4, b5, b6, b7, b8);
	}

	public static double getPredDistance(Occupant occ, double t) {
		return occ.vel.length() * t;
	}

	public static Point3d getPredPoint(OccAgent occupant, double dist) {
		Vector3d predVec = new Vector3d(occupant.getVel());
		predVec.normalize();
		predVec.scale(dist);
		Point3d p = Inter.add(occupant.getPos(), predVec);
		return p;
	}

	public static Vector3d getPredVec(OccAgent occupant) {
		Vector3d predVec = new Vector3d(occupant.getVel());
		predVec.normalize();
		return predVec;
	}

	public static Vector3d getPredictDir(OccAgent agent, PathFollow pathFollow) {
		IPathSeek ps = pathFollow.getSeek();
		Vector3d predictDir = ps.getPredictDir();
		if (predictDir == null) {
			IPathSeek nextSeek = pathFollow.getNextSeek();
			// When the current seek is also the next one, aim from the agent itself rather than
			// from the seek's own point.
			Point3d from = (ps == nextSeek ? agent.getPos() : ps.getSeekPt().p);
			predictDir = Util3D.vector(from, nextSeek.getSeekPt().p);
			// A zero vector is left unnormalized, so coincident points yield a zero direction.
			if (predictDir.lengthSquared() > 0) predictDir.normalize();
		}
		return predictDir;
	}

}
