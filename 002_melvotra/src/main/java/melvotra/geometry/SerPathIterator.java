/*
 * Copies each segment of a PathIterator into a list of PathSegments holding exactly the
 * coordinates that segment needs, plus the winding rule, so path geometry can go through Java
 * serialization and later be rebuilt as a Path2D.Double by toPath. A null iterator leaves the
 * segment list null and the winding rule at -1, and toPath then returns null. Segments read from
 * older streams carry only float coordinates, and readObject widens them into dcoords so getPoint,
 * setPoint, dump and toPath can work on doubles.
 */
package melvotra.geometry;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A replacement for non-serializable PathIterator.
 */
public class SerPathIterator implements Serializable {
	
	static final long serialVersionUID = 1L;

	public static class PathSegment implements Serializable {
		static final long serialVersionUID = 1L;

		public final int segType;

		/**
		 * Legacy float coordinates; only present in data serialized by older versions.
		 */
		public final float[] coords;

		/**
		 * The alternative serializable double coords instead of float coords.
		 */
		public double[] dcoords;

		public PathSegment(int segType, double[] coords) {
			this.segType = segType;
			this.dcoords = coords;
			this.coords = null;
		}

		/**
		 * Runs after default deserialization; when the stream held no double array, each float
		 * coordinate is copied into a new double array of the same length.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			if (dcoords == null) {
				assert coords != null;
				// deal with old files: they only have float coords
				dcoords = new double[coords.length];
				for(int m=0; m<coords.length; ++m) {
					dcoords[m] = coords[m];
				}
			}
		}

		/**
		 * Counts points, that is x,y pairs, not single coordinates: a cubic has three, a quad two,
		 * a move or line one, a close none, and an unknown type also gives zero.
		 */
		public int getNumPoints() {
			switch (segType) {
			case PathIterator.SEG_CLOSE:
				return 0;
			case PathIterator.SEG_CUBICTO:
				return 3;
			case PathIterator.SEG_LINETO:
				return 1;
			case PathIterator.SEG_MOVETO:
				return 1;
			case PathIterator.SEG_QUADTO:
				return 2;
			}
			return 0;
		}

		public void getPoint(int ix, double[] dstCoords) {
			assert ix < getNumPoints();
			assert dstCoords.length >= 2;
			// Point ix occupies coordinates 2*ix and 2*ix+1, so the end point of a cubic (ix 2) is
			// read from dcoords[4] and dcoords[5].
			int offset = ix * 2;
			dstCoords[0] = dcoords[offset];
			dstCoords[1] = dcoords[offset + 1];
		}

		public void setPoint(int ix, double[] srcCoords) {
			assert ix < getNumPoints();
			assert srcCoords.length >= 2;
			int offset = ix * 2;
			dcoords[offset] = srcCoords[0];
			dcoords[offset + 1] = srcCoords[1];
		}
		
	}

	private List<PathSegment> segs;
	private int windRule;

	public SerPathIterator(PathIterator pi) {
		if (pi == null) {
			segs = null;
			windRule = -1;
		} else {
			segs = new ArrayList<PathSegment>();
			windRule = pi.getWindingRule();
			// currentSegment fills up to six values, so one scratch buffer is reused and only the
			// leading opArgs(op) values are kept per segment, for example two for a line and none
			// for a close.
			double[] coords6 = new double[6];
			int op;
			while (!pi.isDone()) {
				op = pi.currentSegment(coords6);
				double[] coords = new double[opArgs(op)];
				System.arraycopy(coords6, 0, coords, 0, coords.length);

				segs.add(new PathSegment(op, coords));
				pi.next();
			}
		}
	}

	public List<PathSegment> getSegs() {
		return segs;
	}

	public int getWindRule() {
		return windRule;
	}

	public void dump(PrintStream out) {
		for (PathSegment seg : segs) {
			out.println(op2str(seg.segType) + "  " + Arrays.toString(seg.dcoords));
		}
	}

	/**
	 * Coordinate count per segment type, which for the five known types is twice the point count
	 * given by PathSegment.getNumPoints.
	 */
	private int opArgs(int op) {
		switch (op) {
		case PathIterator.SEG_MOVETO:
		case PathIterator.SEG_LINETO:
			return 2;
		case PathIterator.SEG_QUADTO:
			return 4;
		case PathIterator.SEG_CUBICTO:
			return 6;
		case PathIterator.SEG_CLOSE:
			return 0;
		}
		return -1;
	}

	private String op2str(int op) {
		switch (op) {
		case PathIterator.SEG_MOVETO:
			return "SEG_MOVETO";
		case PathIterator.SEG_LINETO:
			return "SEG_LINETO";
		case PathIterator.SEG_QUADTO:
			return "SEG_QUADTO";
		case PathIterator.SEG_CUBICTO:
			return "SEG_CUBICTO";
		case PathIterator.SEG_CLOSE:
			return "SEG_CLOSE";
		}
		return "Invalid function input: op2str(" + op + ")";
	}

	public Path2D.Double toPath() {
		if (segs == null) {
			return null;
		}
		// The rebuilt path reuses the stored winding rule, gets the segment count as its initial
		// capacity, and replays each segment through the matching Path2D call.
		Path2D.Double gp = new Path2D.Double(windRule, segs.size());
		for (PathSegment seg : segs) {
			switch (seg.segType) {
			case PathIterator.SEG_MOVETO:
				gp.moveTo(seg.dcoords[0], seg.dcoords[1]);
				break;
			case PathIterator.SEG_LINETO:
				gp.lineTo(seg.dcoords[0], seg.dcoords[1]);
				break;
			case PathIterator.SEG_QUADTO:
				gp.quadTo(seg.dcoords[0], seg.dcoords[1], seg.dcoords[2], seg.dcoords[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				gp.curveTo(seg.dcoords[0], seg.dcoords[1], seg.dcoords[2], seg.dcoords[3], seg.dcoords[4],
						seg.dcoords[5]);
				break;
			case PathIterator.SEG_CLOSE:
				gp.closePath();
				break;
			}
		}
		return gp;
	}
}
