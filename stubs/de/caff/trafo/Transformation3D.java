// Stand-in for the de.caff DXF library (not served by any registry): an affine 3D transformation.
package de.caff.trafo;

/**
 * A 4x4 affine transformation acting on column vectors. Points take the translation, vectors
 * only the linear part. transform changes its argument in place.
 */
public class Transformation3D
{
	/** Row-major: d_m[row * 4 + col]. */
	private final double[] d_m;

	/** The unity transformation. */
	public Transformation3D()
	{
		d_m = new double[16];
		d_m[0] = d_m[5] = d_m[10] = d_m[15] = 1;
	}

	/**
	 * The transformation with the given row-major components.
	 */
	public Transformation3D(double[] rowMajor)
	{
		d_m = rowMajor.clone();
	}

	public static Transformation3D translation(double dx, double dy, double dz)
	{
		Transformation3D t = new Transformation3D();
		t.d_m[3] = dx;
		t.d_m[7] = dy;
		t.d_m[11] = dz;
		return t;
	}

	public static Transformation3D scaling(double sx, double sy, double sz)
	{
		Transformation3D t = new Transformation3D();
		t.d_m[0] = sx;
		t.d_m[5] = sy;
		t.d_m[10] = sz;
		return t;
	}

	/** Counter-clockwise rotation about the z axis, angle in radians. */
	public static Transformation3D rotationZ(double angle)
	{
		Transformation3D t = new Transformation3D();
		double c = Math.cos(angle), s = Math.sin(angle);
		t.d_m[0] = c;
		t.d_m[1] = -s;
		t.d_m[4] = s;
		t.d_m[5] = c;
		return t;
	}

	/** The transformation that maps the unit axes onto the given axes (its columns). */
	public static Transformation3D axes(Vector3D ax, Vector3D ay, Vector3D az)
	{
		return new Transformation3D(new double[] {
			ax.x, ay.x, az.x, 0,
			ax.y, ay.y, az.y, 0,
			ax.z, ay.z, az.z, 0,
			0, 0, 0, 1 });
	}

	/**
	 * this * t: the result applies t first, then this.
	 */
	public Transformation3D mult(Transformation3D t)
	{
		double[] r = new double[16];
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 4; ++j) {
				double s = 0;
				for (int k = 0; k < 4; ++k)
					s += d_m[i * 4 + k] * t.d_m[k * 4 + j];
				r[i * 4 + j] = s;
			}
		}
		return new Transformation3D(r);
	}

	/**
	 * The inverse of this affine transformation. A singular linear part gives an
	 * IllegalStateException.
	 */
	public Transformation3D getInverse()
	{
		double[] m = d_m;
		double a = m[0], b = m[1], c = m[2];
		double d = m[4], e = m[5], f = m[6];
		double g = m[8], h = m[9], i = m[10];
		double det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
		if (det == 0)
			throw new IllegalStateException("transformation is not invertible");
		double[] r = new double[16];
		r[0] = (e * i - f * h) / det;
		r[1] = (c * h - b * i) / det;
		r[2] = (b * f - c * e) / det;
		r[4] = (f * g - d * i) / det;
		r[5] = (a * i - c * g) / det;
		r[6] = (c * d - a * f) / det;
		r[8] = (d * h - e * g) / det;
		r[9] = (b * g - a * h) / det;
		r[10] = (a * e - b * d) / det;
		double tx = m[3], ty = m[7], tz = m[11];
		r[3] = -(r[0] * tx + r[1] * ty + r[2] * tz);
		r[7] = -(r[4] * tx + r[5] * ty + r[6] * tz);
		r[11] = -(r[8] * tx + r[9] * ty + r[10] * tz);
		r[15] = 1;
		return new Transformation3D(r);
	}

	/** Transforms the point in place (with translation) and returns it. */
	public Point3D transform(Point3D p)
	{
		double x = d_m[0] * p.x + d_m[1] * p.y + d_m[2] * p.z + d_m[3];
		double y = d_m[4] * p.x + d_m[5] * p.y + d_m[6] * p.z + d_m[7];
		double z = d_m[8] * p.x + d_m[9] * p.y + d_m[10] * p.z + d_m[11];
		p.x = x;
		p.y = y;
		p.z = z;
		return p;
	}

	/** Transforms the vector in place (no translation) and returns it. */
	public Vector3D transform(Vector3D v)
	{
		double x = d_m[0] * v.x + d_m[1] * v.y + d_m[2] * v.z;
		double y = d_m[4] * v.x + d_m[5] * v.y + d_m[6] * v.z;
		double z = d_m[8] * v.x + d_m[9] * v.y + d_m[10] * v.z;
		v.x = x;
		v.y = y;
		v.z = z;
		return v;
	}

	/** The 16 components, row by row. */
	public double[] getComponents()
	{
		return d_m.clone();
	}
}
