/*
 * Provides geometric predicates: orient2d gives twice the signed area of three points, and
 * inCircle tells whether a fourth point lies in the circle through three others. Each first
 * evaluates in doubles and compares the result with a relative error bound. When the magnitude is
 * too small to trust, it recomputes in BigDecimal, where differences and products of doubles are
 * exact, and converts back to double. A static initializer runs init, which sets those bounds,
 * before any call. main and the JUnit tests print and check sample values.
 */
package melvotra.delaunay;

import java.math.BigDecimal;
import java.math.MathContext;

import javax.vecmath.Point2d;

import org.junit.Assert;
import org.junit.Test;

public class GeomTests {
	/**
	 * Set by init: epsilon ends as the largest power of two whose sum with 1.0 rounds back to 1.0.
	 * The two A fields are the relative error factors for the orient2d and inCircle filters.
	 */
	static double epsilon;
	static double splitter;
	static double ccwerrboundA;
	static double iccerrboundA;

	static {
		init();
	}
	
	public static void main(String[] args) {
		
		System.out.println("GeomTests...");
		init();
		
		// Math.ulp(1.0) is 2^-52; init stops one halving later, so epsilon prints as 2^-53.
		System.out.println(Math.ulp(1.0));
		System.out.println(epsilon);
		System.out.println(ccwerrboundA);
		
		
		Point2d a = new Point2d(0,0);
		Point2d b = new Point2d(3,2);

		
		Point2d c1 = new Point2d(2,4);
		Point2d c2 = new Point2d(5,1);
		Point2d c3 = new Point2d(6,4);
		
		Point2d c4 = new Point2d(0.3333333333333333,0.2222222222222222);
		Point2d c5 = new Point2d(0.333333,0.222222);
		Point2d c6 = new Point2d(0.333333,0.222222);
		Point2d a2 = new Point2d(1,2);
		Point2d c7 = new Point2d(5,2);
		
		// For c1 the result is 3*4 - 2*2 = 8, positive because c1 lies left of the line from a to
		// b; c3 is collinear with a and b and gives 0.
		System.out.println(orient2d(a, b, c1));
		System.out.println(orient2d(a, b, c2));
		System.out.println(orient2d(a, b, c3));
		System.out.println(orient2d(a, b, c4));
		System.out.println(orient2d(a, b, c5));
		System.out.println(orient2d(a, b, c6));
		System.out.println(orient2d(a2, b, c7));
		
		System.out.println(orient2dbig(a, b, c1));
		System.out.println(orient2dbig(a, b, c2));
		System.out.println(orient2dbig(a, b, c3));
		System.out.println(orient2dbig(a, b, c4));
		System.out.println(orient2dbig(a, b, c5));
		System.out.println(orient2dbig(a, b, c6));
	}
	
	@Test
	public void testInCircle() {
		System.out.println("\nInCircle Test...");
		
		// counter-clockwise ...
		Point2d a = new Point2d(0,0);
		// The circle through a, b and c has center (1.5, 0) and radius 1.5.
		Point2d b = new Point2d(3,0);
		Point2d c = new Point2d(1.5,1.5);
		
		Point2d d1 = new Point2d(2,0);  // inside
		Point2d d2 = new Point2d(3,3);  // outside
		// For d3 the determinant is 20.25 + 20.25 - 40.5 = 0 against a permanent of 81, so it
		// misses the bound 8.1e-7 and the exact path returns 0.
		Point2d d3 = new Point2d(1.5, -1.5); // on circle
		// d4 lies on the circle only up to the rounding of the cosine, so its determinant is near
		// zero.
		Point2d d4 = new Point2d(1.5 + 1.5*Math.cos(Math.PI/6), 1.5*0.5);
		
		System.out.println(inCircle(a, b, c, d1));
		System.out.println(inCircle(a, b, c, d2));
		System.out.println(inCircle(a, b, c, d3));
		System.out.println(inCircle(a, b, c, d4));
	
		System.out.println(inCircleExact(a, b, c, d1));
		System.out.println(inCircleExact(a, b, c, d2));
		System.out.println(inCircleExact(a, b, c, d3));
		System.out.println(inCircleExact(a, b, c, d4));
		
		Assert.assertTrue(inCircle(a, b, c, d1) > 0);
		Assert.assertTrue(inCircle(a, b, c, d2) < 0);
		Assert.assertTrue(inCircle(a, b, c, d3) == 0);
		Assert.assertTrue(inCircle(a, b, c, d4) < 0);
		
		// This is the unit circle; d4 is reused from the first case, and these values are only
		// printed.
		a = new Point2d(1,0);
		b = new Point2d(0,1);
		c = new Point2d(-1,0);
		
		d1 = new Point2d(0,0);  // inside
		d2 = new Point2d(1,1);  // outside
		d3 = new Point2d(0, -1); // on circle

		System.out.println(inCircle(a, b, c, d1));
		System.out.println(inCircle(a, b, c, d2));
		System.out.println(inCircle(a, b, c, d3));
		System.out.println(inCircle(a, b, c, d4));
	
		System.out.println(inCircleExact(a, b, c, d1));
		System.out.println(inCircleExact(a, b, c, d2));
		System.out.println(inCircleExact(a, b, c, d3));
		System.out.println(inCircleExact(a, b, c, d4));
		
	}
	
	@Test
	public void testOrient2dError() {
		Point2d a = new Point2d(6.9,15.6999999999999);
		Point2d b = new Point2d(6.7,15.5);
		Point2d c = new Point2d(6.8,15.6);
		
		double det = GeomTests.orient2d(a, b, c);
		System.out.println(det);

		det = orient2dbigDiag(a.x, a.y, b.x, b.y, c.x, c.y);
		System.out.println(det);
		
		Point2d diff = new Point2d(6.7,15.5);
		diff.sub(a);
		
		// Points c taken on the segment from a toward b give near-zero determinants, which usually
		// send orient2d to its exact path; the results are not asserted.
		for (int i=0; i<10000; i++) {
			double s = Math.random();
			double cx = a.x + diff.x*s;
			double cy = a.y + diff.y*s;
			det = GeomTests.orient2d(a.x,a.y, b.x,b.y, cx, cy);
		}
		
		 
	}
		
	/**
	 * Halves epsilon until adding it to 1.0 no longer changes the sum, doubling splitter on every
	 * other step. For IEEE doubles that takes 53 halvings and 27 doublings, giving splitter 2^27 +
	 * 1 = 134217729.
	 */
	public static void init() {
		/* Initialize Fast Expansion solver                                          */
		/*                                                                           */
		/* Determine the machine epsilon and splitter.                               */
		
		boolean every_other = true;
		double half = 0.5;
		epsilon = 1.0;
		
		splitter = 1.0;
		double check = 1.0f;
		double lastcheck;
		do {
			lastcheck = check;
			epsilon *= half;
			if (every_other) {
				splitter *= 2.0;
			}
			every_other = !every_other;
			check = 1.0 + epsilon;
		} while ((check != 1.0) && (check != lastcheck));
		splitter += 1.0;

		// Both filter bounds are fixed at 1e-8 rather than derived from epsilon.
		ccwerrboundA = 1e-8;

		iccerrboundA = 1e-8;
	}

	public static double orient2d(Point2d a, Point2d b, Point2d c) {
		return orient2d(a.x, a.y, b.x, b.y, c.x, c.y);
	}

	/**
	 * The result is positive for counter-clockwise a, b, c, negative for clockwise and zero for
	 * collinear. When the two products differ in sign or one is zero, the sign of their difference
	 * is already certain and det is returned. Otherwise det must reach 1e-8 of the summed
	 * magnitudes, or the exact path runs.
	 */
	public static double orient2d(double ax, double ay, double bx, double by, double cx, double cy) {
		
		double acx;
		double acy;
		double bcx;
		double bcy;
		double detsum;

		acx = ax - cx;
		acy = ay - cy;
		bcx = bx - cx;
		bcy = by - cy;

		double detleft = acx * bcy;
		double detright = acy * bcx;
		double det = detleft - detright;
	
		if (detleft > 0.0) {
			if (detright <= 0.0) {
				return det;
			} else {
				detsum = detleft + detright;
			}
		} else if (detleft < 0.0) {
			if (detright >= 0) {
				return det;
			} else {
				detsum = -detleft - detright;
			}
		} else {
			// exact
			return det;
		}

		// For a=(0,0), b=(3,2), c=(6,4), both products are 12, so detsum is 24, the bound is
		// 2.4e-7, det 0 falls short and orient2dbig is used.
		double errbound = ccwerrboundA * detsum;
		if ((det >= errbound) || (-det >= errbound)) {
			return det;
		}

		return orient2dbig(ax, ay, bx, by, cx, cy);
	
		
	}
	
	public static double orient2dbig(Point2d a, Point2d b, Point2d c) {
		return orient2dbig(a.x, a.y, b.x, b.y, c.x, c.y);
	}

	

	public static double orient2dbig(double axd, double ayd, double bxd, double byd, double cxd, double cyd) {
		MathContext mc = MathContext.UNLIMITED;
		// The double constructor holds the double's binary value exactly; with
		// UNLIMITED precision the determinant is exact until the final conversion to double.
		BigDecimal ax = new BigDecimal(axd);
		BigDecimal ay = new BigDecimal(ayd);
		BigDecimal bx = new BigDecimal(bxd);
		BigDecimal by = new BigDecimal(byd);
		BigDecimal cx = new BigDecimal(cxd);
		BigDecimal cy = new BigDecimal(cyd);
		
		BigDecimal acx = ax.subtract(cx, mc);
		BigDecimal acy = ay.subtract(cy, mc);
		BigDecimal bcx = bx.subtract(cx, mc);
		BigDecimal bcy = by.subtract(cy, mc);

		BigDecimal detleft = acx.multiply(bcy, mc);
		BigDecimal detright = acy.multiply(bcx, mc);
		BigDecimal det = detleft.subtract(detright, mc);
		
		return det.doubleValue();
		
	}
	
	/**
	 * Returns the same exact determinant as orient2dbig while printing each double difference
	 * beside its exact value, plus the exact products.
	 */
	public static double orient2dbigDiag(double axd, double ayd, double bxd, double byd, double cxd, double cyd) {
		MathContext mc = MathContext.UNLIMITED;

		BigDecimal ax = new BigDecimal(axd);
		BigDecimal ay = new BigDecimal(ayd);
		BigDecimal bx = new BigDecimal(bxd);
		BigDecimal by = new BigDecimal(byd);
		BigDecimal cx = new BigDecimal(cxd);
		BigDecimal cy = new BigDecimal(cyd);
		
		BigDecimal acx = ax.subtract(cx, mc);
		BigDecimal acy = ay.subtract(cy, mc);
		BigDecimal bcx = bx.subtract(cx, mc);
		BigDecimal bcy = by.subtract(cy, mc);

		BigDecimal detleft = acx.multiply(bcy, mc);
		BigDecimal detright = acy.multiply(bcx, mc);
		
		double acxd = axd - cxd;
		double acyd = ayd - cyd;
		double bcxd = bxd - cxd;
		double bcyd = byd - cyd;
		
		System.out.println(" acx: " + acxd);
		System.out.println("    : " + acx);
		System.out.println(" bcy: " + bcyd);
		System.out.println("    : " + bcy);
		System.out.println(" acy: " + acyd);
		System.out.println("    : " + acy);
		System.out.println(" bcx: " + bcxd);
		System.out.println("    : " + bcx);
		
		double detleftd = acxd * bcyd;
		double detrightd = acyd * bcxd;
		double detd = detleftd - detrightd;
		
		System.out.println("  exact left: " + detleft);
		System.out.println("  exact right: " + detright);

		BigDecimal det = detleft.subtract(detright, mc);
		return det.doubleValue();
	}

	/**
	 * With a, b and c counter-clockwise, a positive result means d is inside the circle, negative
	 * means outside and zero means on it. Each row holds a point minus d, with its squared length
	 * as the third column. The determinant is expanded along that column using the 2x2 minors C13,
	 * C23 and C33.
	 */
	public static double inCircle(Point2d a, Point2d b, Point2d c, Point2d d) {
		
		double a11 = a.x-d.x;
		double a21 = b.x-d.x;
		double a31 = c.x-d.x;
		
		double a12 = a.y-d.y;
		double a22 = b.y-d.y;
		double a32 = c.y-d.y;
		
		double a13 = a11*a11 + a12*a12;
		double a23 = a21*a21 + a22*a22;
		double a33 = a31*a31 + a32*a32;
		
		double a21a32 = a21*a32;
		double a31a22 = a31*a22;
		double a11a32 = a11*a32;
		double a31a12 = a31*a12;
		double a11a22 = a11*a22;
		double a21a12 = a21*a12;
				
		
		double C13 = a21a32 - a31a22;
		double C23 = a11a32 - a31a12;
		double C33 = a11a22 - a21a12;
		
		double det = a13 * C13 - a23*C23 + a33 * C33;
		
		// The sum of every term's magnitude scales the rounding error, and det is trusted only
		// above 1e-8 of it, so a zero det always takes the exact path.
		double permanent = (Math.abs(a21a32) + Math.abs(a31a22)) * a13 +
				(Math.abs(a11a32) + Math.abs(a31a12)) * a23 +
				(Math.abs(a11a22) + Math.abs(a21a12)) * a33;
		
		double errbound = iccerrboundA * permanent;
		
		if (det > errbound || -det > errbound) {
			return det;
		}
		
		// force use of exact evaluation
		return inCircleExact(a, b, c, d);

	}
	/**
	 * Uses the same expansion with BigDecimal arithmetic without a MathContext, so each
	 * difference, square and product is exact and only the final doubleValue rounds.
	 */
	public static double inCircleExact(Point2d a, Point2d b, Point2d c, Point2d d) {
		BigDecimal ax = new BigDecimal(a.x);
		BigDecimal ay = new BigDecimal(a.y);
		BigDecimal bx = new BigDecimal(b.x);
		BigDecimal by = new BigDecimal(b.y);
		BigDecimal cx = new BigDecimal(c.x);
		BigDecimal cy = new BigDecimal(c.y);
		BigDecimal dx = new BigDecimal(d.x);
		BigDecimal dy = new BigDecimal(d.y);

		BigDecimal a11 = ax.subtract(dx);
		BigDecimal a21 = bx.subtract(dx);
		BigDecimal a31 = cx.subtract(dx);
		
		BigDecimal a12 = ay.subtract(dy);
		BigDecimal a22 = by.subtract(dy);
		BigDecimal a32 = cy.subtract(dy);
		
		BigDecimal a13 = a11.multiply(a11).add(a12.multiply(a12));
		BigDecimal a23 = a21.multiply(a21).add(a22.multiply(a22));
		BigDecimal a33 = a31.multiply(a31).add(a32.multiply(a32));
		
		BigDecimal C13 = a21.multiply(a32).subtract(a31.multiply(a22));
		BigDecimal C23 = a11.multiply(a32).subtract(a31.multiply(a12));
		BigDecimal C33 = a11.multiply(a22).subtract(a21.multiply(a12));
		
		BigDecimal det = a13.multiply(C13);
		det = det.subtract(a23.multiply(C23));
		det = det.add(a33.multiply(C33));
		return det.doubleValue();
	}

	
}
