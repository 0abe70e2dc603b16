// Stand-in for the de.caff DXF library (not served by any registry): reads an ASCII DXF file.
package de.caff.dxf.file;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * An ASCII DXF file read whole: the LAYER table, the BLOCKS and the ENTITIES sections. Entity
 * types this reader does not know are skipped, as are all other sections. Binary DXF is refused.
 */
public class DxfFile
{
	private static final String BINARY_SENTINEL = "AutoCAD Binary DXF";

	private final String d_path;
	private final Map<String, DxfLayer> d_layers = new HashMap<String, DxfLayer>();
	private final Map<String, DxfBLOCK> d_blocks = new HashMap<String, DxfBLOCK>();
	private final DxfEntities d_entities = new DxfEntities();

	/**
	 * Reads the file at the given path.
	 *
	 * @throws DxfException if it can't be read or is not ASCII DXF
	 */
	public DxfFile(String path) throws DxfException
	{
		d_path = path;
		byte[] data;
		try {
			data = Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			throw new DxfException("Cannot read DXF file " + path + ": " + e, e);
		}
		String start = new String(data, 0, Math.min(data.length, BINARY_SENTINEL.length()), StandardCharsets.ISO_8859_1);
		if (start.equals(BINARY_SENTINEL))
			throw new DxfException("Binary DXF is not supported, save the drawing as ASCII DXF: " + path);
		BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), charsetOf(data)));
		read(new DxfGroupReader(in));
	}

	/** DXF of AutoCAD 2007 (AC1021) and later is UTF-8, older files use the Windows code page. */
	private static Charset charsetOf(byte[] data)
	{
		String head = new String(data, 0, Math.min(data.length, 4096), StandardCharsets.ISO_8859_1);
		int i = head.indexOf("$ACADVER");
		if (i >= 0) {
			int j = head.indexOf("AC", i + 8);
			if (j >= 0 && j + 6 <= head.length()) {
				try {
					if (Integer.parseInt(head.substring(j + 2, j + 6)) >= 1021)
						return StandardCharsets.UTF_8;
				} catch (NumberFormatException e) {
					// not a version number, fall through to the code page
				}
			}
		}
		try {
			return Charset.forName("windows-1252");
		} catch (Exception e) {
			return StandardCharsets.ISO_8859_1;
		}
	}

	private void read(DxfGroupReader r) throws DxfException
	{
		boolean any = false;
		while (r.next()) {
			if (r.code == 999)
				continue;
			if (r.code != 0)
				throw new DxfException("Not a DXF file, or broken near line " + r.getLine() + ": " + d_path);
			any = true;
			if (r.value.equals("EOF"))
				break;
			if (!r.value.equals("SECTION"))
				throw new DxfException("Expected a SECTION near line " + r.getLine() + ", found " + r.value + ".");
			if (!r.next() || r.code != 2)
				throw new DxfException("Section without a name near line " + r.getLine() + ".");
			String name = r.value;
			if (name.equals("TABLES"))
				readTables(r);
			else if (name.equals("BLOCKS"))
				readBlocks(r);
			else if (name.equals("ENTITIES"))
				readEntities(r, d_entities, null);
			else
				skipSection(r);
		}
		if (!any)
			throw new DxfException("Empty DXF file: " + d_path);
		d_entities.finish(this);
		for (DxfBLOCK b : d_blocks.values())
			b.finish(this);
	}

	private void skipSection(DxfGroupReader r) throws DxfException
	{
		while (r.next()) {
			if (r.code == 0 && r.value.equals("ENDSEC"))
				return;
		}
		throw new DxfException("Unexpected end of DXF file inside a section.");
	}

	private void readTables(DxfGroupReader r) throws DxfException
	{
		while (r.next()) {
			if (r.code != 0)
				continue;
			if (r.value.equals("ENDSEC"))
				return;
			if (r.value.equals("LAYER")) {
				DxfLayer layer = null;
				while (r.next() && r.code != 0) {
					if (r.code == 2 && layer == null)
						layer = new DxfLayer(r.value);
					else if (layer != null)
						layer.read(r.code, r.value);
				}
				r.pushBack();
				if (layer != null)
					d_layers.put(layer.getName(), layer);
			}
		}
		throw new DxfException("Unexpected end of DXF file in the TABLES section.");
	}

	private void readBlocks(DxfGroupReader r) throws DxfException
	{
		while (r.next()) {
			if (r.code != 0)
				continue;
			if (r.value.equals("ENDSEC"))
				return;
			if (r.value.equals("BLOCK")) {
				DxfBLOCK block = new DxfBLOCK();
				readGroups(r, block);
				readEntities(r, null, block);
				d_blocks.put(block.getBlockName(), block);
			}
		}
		throw new DxfException("Unexpected end of DXF file in the BLOCKS section.");
	}

	private static void readGroups(DxfGroupReader r, DxfEntity e) throws DxfException
	{
		while (r.next()) {
			if (r.code == 0) {
				r.pushBack();
				return;
			}
			e.read(r.code, r.value);
		}
	}

	/**
	 * Reads entities up to ENDSEC (for the ENTITIES section) or ENDBLK (for a block) into the one
	 * target that is not null.
	 */
	private void readEntities(DxfGroupReader r, DxfEntities section, DxfBLOCK block) throws DxfException
	{
		while (r.next()) {
			if (r.code != 0)
				continue;
			String type = r.value;
			if (type.equals("ENDSEC") || type.equals("ENDBLK")) {
				if (type.equals("ENDBLK"))
					r.skipToNextObject();
				return;
			}
			DxfEntity e = create(type);
			if (e == null) {
				r.skipToNextObject();
				continue;
			}
			readGroups(r, e);
			if (e instanceof DxfPOLYLINE)
				readVertices(r, (DxfPOLYLINE)e);
			else if (e instanceof DxfINSERT)
				skipAttributes(r);
			if (section != null)
				section.add(e);
			else
				block.add(e);
		}
		throw new DxfException("Unexpected end of DXF file while reading entities.");
	}

	private static void readVertices(DxfGroupReader r, DxfPOLYLINE pl) throws DxfException
	{
		while (r.next()) {
			if (r.code == 0 && r.value.equals("VERTEX")) {
				DxfVERTEX v = new DxfVERTEX();
				readGroups(r, v);
				pl.addVertex(v);
			} else if (r.code == 0 && r.value.equals("SEQEND")) {
				r.skipToNextObject();
				return;
			} else {
				r.pushBack();
				return;
			}
		}
	}

	/** ATTRIBs following an INSERT, up to their SEQEND, are not read. */
	private static void skipAttributes(DxfGroupReader r) throws DxfException
	{
		if (!r.next())
			return;
		if (!(r.code == 0 && r.value.equals("ATTRIB"))) {
			r.pushBack();
			return;
		}
		while (r.next()) {
			if (r.code == 0 && r.value.equals("SEQEND")) {
				r.skipToNextObject();
				return;
			}
		}
	}

	private static DxfEntity create(String type)
	{
		switch (type) {
			case "LINE": return new DxfLINE();
			case "POINT": return new DxfPOINT();
			case "CIRCLE": return new DxfCIRCLE();
			case "ARC": return new DxfARC();
			case "ELLIPSE": return new DxfELLIPSE();
			case "POLYLINE": return new DxfPOLYLINE();
			case "LWPOLYLINE": return new DxfLWPOLYLINE();
			case "3DFACE": return new Dxf3DFACE();
			case "SOLID": return new DxfSOLID();
			case "TRACE": return new DxfTRACE();
			case "INSERT": return new DxfINSERT();
			case "SPLINE": return new DxfSPLINE();
			default: return null;
		}
	}

	/** The entities of the ENTITIES section. */
	public DxfEntities getEntities()
	{
		return d_entities;
	}

	/** The layer of that name; one missing from the LAYER table is added with colour 7. */
	public DxfLayer getLayer(String name)
	{
		DxfLayer layer = d_layers.get(name);
		if (layer == null) {
			layer = new DxfLayer(name);
			d_layers.put(name, layer);
		}
		return layer;
	}

	/** The block of that name, or null. */
	public DxfBLOCK getBlock(String name)
	{
		return d_blocks.get(name);
	}
}
