/*
 * Turns the search package's Containment results into the integer codes that Box3d and ConvexHull
 * return from their contains methods.
 */
package melvotra.geometry;

/**
 * Integer codes for containment results: 0 inside, 1 intersecting, 2 outside.
 */
public class Containment {

	public static final int INSIDE = 0;
	public static final int INTERSECTS = 1;
	public static final int OUTSIDE = 2;
	
	public static int convert(melvotra.geometry.search.Containment ctmt){
		// Case labels name the enum constants, while each return gives this class's int constant
		// of the same name.
		switch(ctmt){
		case INSIDE: return INSIDE;
		case INTERSECTS: return INTERSECTS;
		// Every other result, including OUTSIDE, maps to 2; a null argument makes the switch throw
		// NullPointerException.
		default: return OUTSIDE;
		}
	}
}
