/*
 * Builds Swing property editors for a composite element, fills them with its values and writes
 * edited values back. getEditorMap picks an editor for each property from the type of its current
 * value. loadValues pushes values into those editors. getEditorPanel and getEditorDialog lay the
 * editors out one per row, and saveData stores only the values that differ. Plain Double values
 * are shown as dimensionless UnitDoubles (Unit.ONE) when loaded and unwrapped again when saved, so
 * the map, load and save should all be used on the same object.
 */
package merlin.data;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IPropEditor;
import melvotra.gui.PropEditors;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.theUtil;

public class CompElementUtil {
	
	/**
	 * Indices passed to inset(); the four results are given to GridBagUtil.add in top, left,
	 * bottom, right order.
	 */
	private static final int U=0;		// index for up
	private static final int L=1;		// index for left
	private static final int B=2;		// index for bottom
	private static final int R=3;		// index for right
	
	public static Map<Object, IPropEditor> getEditorMap(ICompElement object) {
		// All property types are taken, not just shared ones. The checks below test the value's
		// type first, so a prop reaches the ZMAX/ZMIN branches only when its value is none of the
		// earlier types.
		Set<Object> props = object.getPropTypes(false);
		Map<Object, IPropEditor> propEditors = new Hashtable<Object, IPropEditor>();
		for(Object prop : props) {
			Object value = object.getProperty(prop);
			String title = prop.toString();
			IPropEditor e = null;
			
			if (value instanceof UnitDouble) {
				UnitDouble uv = (UnitDouble)value;
				e = new PropEditors.UnitDoublePropEditor(title, new MerlinUDF(uv.getUnit(), UnitDoubleVR.UNBOUNDED));
			} else if (value instanceof Double) {
				UnitDouble uv = new UnitDouble((Double)value, Unit.ONE);
				e = new PropEditors.UnitDoublePropEditor(title, new MerlinUDF(uv.getUnit(), UnitDoubleVR.UNBOUNDED));
			} else if (value instanceof String) {
				e = new PropEditors.StringPropEditor(title);
			} else if (value instanceof Point3d) {
				e = new PropEditors.Point3dPropEditor(title, Geometry.LENGTH_UNIT, MerlinUDF.class);
			} else if (value instanceof Boolean) {
				e = new PropEditors.BoolPropEditor(title); 
			} else if (prop == Floor.ZMAX_FILTER) {
				MerlinUDF udf = new MerlinUDF(Geometry.LENGTH_UNIT, DoubleVR.UNBOUNDED);
				// The NEXT_FLOOR value is shown under a localized label instead of a number.
				udf.aliasValue(Floor.NEXT_FLOOR, new String[]{Intl.__("NEXT_FLOOR")});
				e = new PropEditors.UnitDoublePropEditor(title, udf);
			} else if (prop == Floor.ZMIN_FILTER) {
				MerlinUDF udf = new MerlinUDF(Geometry.LENGTH_UNIT, DoubleVR.UNBOUNDED);
				udf.aliasValue(Floor.CURR_FLOOR, new String[]{Intl.__("CURR_FLOOR")});
				e = new PropEditors.UnitDoublePropEditor(title, udf);				
			} else {
				// A property with no matching editor is logged and left out of the map, so
				// loadValues and saveData skip it.
				System.err.printf("no editor for [%s,%s]\n", prop.toString(), value);
			}
			
			if (e != null) {
				propEditors.put(prop, e);
			}
		}
		return propEditors;
	}
	
	public static void loadValues(ICompElement object, Map<Object, IPropEditor> editors) {
		for(Object prop : editors.keySet()) {
			IPropEditor e = editors.get(prop);
			Object value = object.getProperty(prop);
			// The Double is wrapped with Unit.ONE to match the UnitDouble editor that getEditorMap
			// creates for Double values.
			if (value instanceof Double)
				value = new UnitDouble((Double)value, Unit.ONE);
			e.setValue(value);
		}
	}
	
	/**
	 * Only bottom and right get a 12-pixel gap, and only away from the last row or column. A
	 * middle row's non-final component gets bottom 12 and right 12; the last component of the last
	 * row gets 0 on all sides.
	 */
	private static int inset(int loc, boolean rowLast, boolean colLast) {
		switch(loc) {
		case B: 	return rowLast ? 0 : 12;
		case R:		return colLast ? 0 : 12;
		case U: default:	return 0;
		case L: 	return 0;
		}
	}
	
	public static JComponent getEditorPanel(List<IPropEditor> propEditors) {
		guiPanel editor = new guiPanel(new GridBagLayout());
		// Editor r takes grid row r, and its components fill columns c with the widths it reports.
		for (int r=0; r<propEditors.size(); r++) {
			IPropEditor e = propEditors.get(r);
			boolean rowLast = (r == propEditors.size()-1);
			for (int c=0; c<e.getNumComponents(); c++) {
				boolean colLast = (c == e.getNumComponents()-1);
				GridBagUtil.add(editor, e.getEditorComponent(c), c, r, e.getComponentWidth(c), 1, inset(U, rowLast, colLast), inset(L, rowLast, colLast), inset(B, rowLast, colLast), inset(R, rowLast, colLast), 0, 0., 0., GridBagConstraints.WEST);
			}
		}
		GridBagUtil.addGlue(editor);
		return editor;
	}
	
		
	public static guiDialog getEditorDialog(JFrame parent, List<IPropEditor> propEditors) {
		guiDialog dialog = new guiDialog(parent, "Editor", 9);
		Container dialogPane = dialog.getDialogPane();
		dialogPane.setLayout(new BorderLayout());
		dialogPane.add(getEditorPanel(propEditors), BorderLayout.CENTER);
		return dialog;
	}
	
	public static void saveData(ICompElement object, Map<Object, IPropEditor> editors) {
		for(Object prop : editors.keySet()) {
			IPropEditor e = editors.get(prop);
			Object value = object.getProperty(prop);
			Object editorValue = e.getValue();
			// For Double properties the editor holds a UnitDouble, which is unwrapped before
			// comparing. Only values that theUtil.equal finds different are set, so unchanged
			// properties cause no setProperty call.
			if (value instanceof Double) editorValue = ((UnitDouble)editorValue).getValueNoUnit();
			if (!theUtil.equal(value, editorValue))
				object.setProperty(prop, editorValue);
		}
	}
}
