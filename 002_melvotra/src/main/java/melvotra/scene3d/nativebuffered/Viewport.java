/*
 * Integer rectangle with an origin and an extent, mirrored natively. The constructor and add both
 * mark native data dirty. add grows the rectangle in place to the union of both, with each maximum
 * edge taken as origin plus extent.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

public class Viewport extends ANativelyMirrored {
	private int d_x, d_y, d_w, d_h;

	public Viewport(int cx, int cy, int cw, int ch) {
		d_x = cx;
		d_y = cy;
		d_w = cw;
		d_h = ch;
		markNativeDirty();
	}

	@Override
	public void writeNativeData(INativeStream writer) {
		writer.writeInts(d_x, d_y, d_w, d_h);
	}

	@Override
	public Class resolveNativeClass() {
		return Viewport.class;
	}

	public int x() {
		return d_x;
	}

	public int y() {
		return d_y;
	}

	public int w() {
		return d_w;
	}

	public int h() {
		return d_h;
	}

	// Grows this viewport in place to the minimum viewport
	// that holds both viewports unchanged.
	public void add(Viewport vp) {
		int minx = d_x;
		int miny = d_y;
		int maxx = d_x + d_w;
		int maxy = d_y + d_h;

		int minx2 = vp.d_x;
		int miny2 = vp.d_y;
		int maxx2 = vp.d_x + vp.d_w;
		int maxy2 = vp.d_y + vp.d_h;

		if(minx2 < minx) {
			minx = minx2;
		}
		if(miny2 < miny) {
			miny = miny2;
		}
		if(maxx2 > maxx) {
			maxx = maxx2;
		}
		if(maxy2 > maxy) {
			maxy = maxy2;
		}

		// For example, (0, 0, 10, 10) added to (5, 5, 10, 10) gives a minimum of (0, 0) and a
		// maximum of (15, 15), so the result is (0, 0, 15, 15).
		d_x = minx;
		d_y = miny;
		d_w = maxx - minx;
		d_h = maxy - miny;
		markNativeDirty();
	}
}
