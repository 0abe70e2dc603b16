// Stand-in for the de.caff DXF library (not served by any registry): the POLYLINE entity.
package de.caff.dxf.file;

import java.util.List;

import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

/**
 * A polyline with its VERTEX entities up to SEQEND. Flags (70): 1 closed (in M for meshes), 8 3D
 * polyline, 16 polygon mesh, 32 mesh closed in N, 64 polyface mesh. 71 and 72 hold the mesh's M
 * and N vertex counts, or a polyface's vertex and face counts. The elevation of a 2D polyline is
 * the z of its point (30); its vertices are kept in world coordinates.
 */
public class DxfPOLYLINE extends DxfEntity
{
	private short d_flags = 0;
	private int d_m = 0;
	private int d_n = 0;
	private double d_elevationZ = 0;
	private final DxfEntitySet d_vertices = new DxfEntitySet();

	public DxfPOLYLINE()
	{
		super("POLYLINE", "AcDb2dPolyline");
	}

	@Override
	void read(int code, String value) throws DxfException
	{
		switch (code) {
			case 30: d_elevationZ = DxfGroupReader.toDouble(value); break;
			case 70: d_flags = (short)DxfGroupReader.toInt(value); break;
			case 71: d_m = DxfGroupReader.toInt(value); break;
			case 72: d_n = DxfGroupReader.toInt(value); break;
			default: super.read(code, value);
		}
	}

	void addVertex(DxfVERTEX v)
	{
		d_vertices.add(v);
	}

	@Override
	void finish(DxfFile file)
	{
		super.finish(file);
		Transformation3D ocs = getArbitraryAxisTransformationOrUnity();
		for (DxfEntity v : d_vertices.getEntities()) {
			v.finish(file);
			if (is2D())
				((DxfVERTEX)v).toWorld(ocs, d_elevationZ);
		}
	}

	private boolean is2D()
	{
		return (d_flags & (8 | 16 | 64)) == 0;
	}

	@Override
	public String getMainAutocadClassName()
	{
		if ((d_flags & 64) != 0)
			return "AcDbPolyFaceMesh";
		if ((d_flags & 16) != 0)
			return "AcDbPolygonMesh";
		if ((d_flags & 8) != 0)
			return "AcDb3dPolyline";
		return super.getMainAutocadClassName();
	}

	/** The polyline flags (group 70). */
	public short getType()
	{
		return d_flags;
	}

	public DxfEntitySet getVertices()
	{
		return d_vertices;
	}

	/** Vertex count in M of a polygon mesh. */
	public int getNrCtrlU()
	{
		return d_m;
	}

	/** Vertex count in N of a polygon mesh. */
	public int getNrCtrlV()
	{
		return d_n;
	}

	/** Number of vertices of a polyface mesh. */
	public int getNrPolyMeshKnots()
	{
		return d_m;
	}

	/** Number of faces of a polyface mesh. */
	public int getNrPolyMeshFaces()
	{
		return d_n;
	}

	@Override
	public void convert(AbstractBasicDxf14Converter cvt, DxfFile file, Object params)
	{
		cvt.convert(this, file, params);
	}

	private DxfVERTEX vertex(int i)
	{
		return (DxfVERTEX)d_vertices.getEntities().get(i);
	}

	@Override
	void outline(DxfFile file, Transformation3D t, int blockColor, int layerColor, DxfOutlineSink sink, int depth)
	{
		int color = resolveColor(blockColor, layerColor);
		int nv = d_vertices.getNrOfEntities();
		boolean closed = (d_flags & 1) != 0;
		if ((d_flags & 64) != 0) {
			// polyface: position vertices, then face records pointing at them
			List<Point3D> verts = list();
			for (int i = 0; i < nv; ++i) {
				if ((vertex(i).getType() & 192) == 192)
					verts.add(vertex(i).getPosition());
			}
			for (int i = 0; i < nv; ++i) {
				DxfVERTEX v = vertex(i);
				if ((v.getType() & 192) != 128)
					continue;
				List<Point3D> face = list();
				for (int r : v.getReferences()) {
					int idx = Math.abs(r) - 1;
					if (r != 0 && idx < verts.size())
						face.add(verts.get(idx));
				}
				if (!face.isEmpty())
					emit(t, null, face, true, false, color, sink);
			}
		} else if ((d_flags & 16) != 0) {
			// polygon mesh: lines along M and along N
			if (d_m * d_n > nv || d_m < 1 || d_n < 1)
				return;
			boolean closedN = (d_flags & 32) != 0;
			for (int i = 0; i < d_m; ++i) {
				List<Point3D> row = list();
				for (int j = 0; j < d_n; ++j)
					row.add(vertex(i * d_n + j).getPosition());
				emit(t, null, row, closedN, false, color, sink);
			}
			for (int j = 0; j < d_n; ++j) {
				List<Point3D> col = list();
				for (int i = 0; i < d_m; ++i)
					col.add(vertex(i * d_n + j).getPosition());
				emit(t, null, col, closed, false, color, sink);
			}
		} else if ((d_flags & 8) != 0) {
			List<Point3D> pts = list();
			for (int i = 0; i < nv; ++i)
				pts.add(vertex(i).getPosition());
			if (!pts.isEmpty())
				emit(t, null, pts, closed, false, color, sink);
		} else {
			if (nv == 0)
				return;
			// 2D: back into the polyline's plane, where the bulges are arcs
			Transformation3D ocs = getArbitraryAxisTransformationOrUnity();
			Transformation3D inv = ocs.getInverse();
			Point3D[] p = new Point3D[nv];
			for (int i = 0; i < nv; ++i)
				p[i] = inv.transform(vertex(i).getPosition());
			List<Point3D> pts = list();
			pts.add(p[0]);
			for (int i = 0; i + 1 < nv; ++i)
				addBulgeSeg(pts, p[i].x, p[i].y, p[i + 1].x, p[i + 1].y, p[0].z, vertex(i).getBulge());
			if (closed && nv > 1) {
				addBulgeSeg(pts, p[nv - 1].x, p[nv - 1].y, p[0].x, p[0].y, p[0].z, vertex(nv - 1).getBulge());
				pts.remove(pts.size() - 1);
			}
			emit(t, ocs, pts, closed, false, color, sink);
		}
	}
}
