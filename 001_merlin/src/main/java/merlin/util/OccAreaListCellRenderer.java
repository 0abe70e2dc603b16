package merlin.util;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.MerlinApp;
import merlin.data.egress.agents.OccArea;
import merlin.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * This renders occupant area in a list
 */
public class OccAreaListCellRenderer extends DefaultListCellRenderer {

	/**
	 * This renders occupant area in the list, followed by its value as an
	 * occupant density
	 * @see OccArea#getArea
	 * @see UnitDouble#getUnit
	 * @see UnitDouble#getValueNoUnit
	 * @see UnitSystem#getOccDensity
	 */
	public static class RendWithPreview extends DefaultListCellRenderer {

		/**
		 * The application whose unit system is used for display
		 */
		private MerlinApp d_app;

		/**
		 * Creates a renderer using the given MerlinApp
		 * 
		 * @param app
		 *            the MerlinApp
		 */
		public RendWithPreview(MerlinApp app) {
			d_app = app;
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// A null value is allowed here and renders as an empty label.
			OccArea v = (OccArea) value;
			String s = "";
			if (v != null){
				s = v.getName();
				UnitDouble area = v.getArea();
				UnitSystem units = d_app.getUnitSystem();
				// unit category 4 of the unit system
				double val = area.getValue(units.getUnit(4));
				UnitDouble density = new UnitDouble(val,units.getOccDensity());
				// The density keeps one to two decimals, so 1.257 shows as "1.26" and 0.5 as
				// "0.5".
				NumberFormat myFormatter = new DecimalFormat("0.0#");
				s = v.getName();
				// When the value is infinite, only the name is shown and the density suffix is
				// left off.
				if (!Double.isInfinite(val))
					s = s + " - " + myFormatter.format(density.getValueNoUnit()) + " " + density.getUnit().toString();
				
			}
			// The text is passed instead of the OccArea, so the default renderer shows that
			// string.
			return(super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus));
		}
	}
	
	/**
	 * This renders occupant area in the list by name only
	 */
	public static class RendNoPreview extends DefaultListCellRenderer {
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// Unlike RendWithPreview, the value must be non-null here, or getName throws.
			OccArea v = (OccArea) value;
			String n = v.getName();
			return(super.getListCellRendererComponent(list, n, index, isSelected, cellHasFocus));
		}
	}	
	
}
