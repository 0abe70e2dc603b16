// Stand-in for the de.caff DXF library (not served by any registry): the SPLINE entity.
package de.caff.dxf.file;

import java.util.ArrayList;
import java.util.List;

import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

/**
 * A NURBS curve in world coordinates: degree (71), knots (40), weights (41), control points (10)
 * and fit points (11). Flag 1 (70): closed. Drawn from its control points, or through its fit
 * points when it has no usable control points.
 */
public class DxfSPLINE extends DxfEntity
{
	private short d_flags = 0;
	private int d_degree = 3;
	private final List<Double> d_knots = new ArrayList<Double>();
	private final List<Double> d_weights = new ArrayList<Double>();
	private final List<Point3D> d_ctrl = new ArrayList<Point3D>();
	private final List<Point3D> d_fit = new ArrayList<Point3D>();

	/** Points drawn per control point. */
	private static final int SAMPLES = 16;

	public DxfSPLINE()
	{
		super("SPLINE", "AcDbSpline");
	}

	@Override
	void read(int code, String value) throws DxfException
	{
		switch (code) {
			case 70: d_flags = (short)DxfGroupReader.toInt(value); break;
			case 71: d_degree = DxfGroupReader.toInt(value); break;
			case 40: d_knots.add(DxfGroupReader.toDouble(value)); break;
			case 41: d_weights.add(DxfGroupReader.toDouble(value)); break;
			case 10: d_ctrl.add(new Point3D(DxfGroupReader.toDouble(value), 0, 0)); break;
			case 20: if (!d_ctrl.isEmpty()) d_ctrl.get(d_ctrl.size() - 1).y = DxfGroupReader.toDouble(value); break;
			case 30: if (!d_ctrl.isEmpty()) d_ctrl.get(d_ctrl.size() - 1).z = DxfGroupReader.toDouble(value); break;
			case 11: d_fit.add(new Point3D(DxfGroupReader.toDouble(value), 0, 0)); break;
			case 21: if (!d_fit.isEmpty()) d_fit.get(d_fit.size() - 1).y = DxfGroupReader.toDouble(value); break;
			case 31: if (!d_fit.isEmpty()) d_fit.get(d_fit.size() - 1).z = DxfGroupReader.toDouble(value); break;
			default: super.read(code, value);
		}
	}

	@Override
	public void convert(AbstractBasicDxf14Converter cvt, DxfFile file, Object params)
	{
		cvt.convert(this, file, params);
	}

	/** The curve's points by de Boor's rule, or null when knots and control points don't fit. */
	private List<Point3D> evaluate()
	{
		int n = d_ctrl.size();
		int p = d_degree;
		if (p < 1 || n <= p || d_knots.size() != n + p + 1)
			return null;
		double[] u = new double[d_knots.size()];
		for (int i = 0; i < u.length; ++i)
			u[i] = d_knots.get(i);
		double u0 = u[p], u1 = u[n];
		if (!(u1 > u0))
			return null;
		List<Point3D> pts = new ArrayList<Point3D>();
		int steps = SAMPLES * n;
		for (int s = 0; s <= steps; ++s) {
			double t = u0 + (u1 - u0) * s / steps;
			int k = p;
			while (k < n - 1 && t >= u[k + 1])
				++k;
			double[][] d = new double[p + 1][4];
			for (int j = 0; j <= p; ++j) {
				Point3D c = d_ctrl.get(k - p + j);
				double w = (k - p + j < d_weights.size()) ? d_weights.get(k - p + j) : 1;
				d[j][0] = c.x * w;
				d[j][1] = c.y * w;
				d[j][2] = c.z * w;
				d[j][3] = w;
			}
			for (int r = 1; r <= p; ++r) {
				for (int j = p; j >= r; --j) {
					int i = k - p + j;
					double den = u[i + p - r + 1] - u[i];
					double a = den == 0 ? 0 : (t - u[i]) / den;
					for (int c = 0; c < 4; ++c)
						d[j][c] = (1 - a) * d[j - 1][c] + a * d[j][c];
				}
			}
			double w = d[p][3] == 0 ? 1 : d[p][3];
			pts.add(new Point3D(d[p][0] / w, d[p][1] / w, d[p][2] / w));
		}
		return pts;
	}

	@Override
	void outline(DxfFile file, Transformation3D t, int blockColor, int layerColor, DxfOutlineSink sink, int depth)
	{
		List<Point3D> pts = evaluate();
		if (pts == null)
			pts = d_fit.size() >= 2 ? d_fit : d_ctrl;
		if (pts.isEmpty())
			return;
		emit(t, null, pts, (d_flags & 1) != 0, false, resolveColor(blockColor, layerColor), sink);
	}
}
