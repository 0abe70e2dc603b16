/*
 * A combo box listing the data's floors sorted by working Z. When a null description is given, a
 * null entry shown under that name leads the list.
 */
package merlin.gui;

import java.util.Comparator;
import java.util.List;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

@SuppressWarnings("serial")
public class BasicFloorComboBox extends MerlinComboBox<Floor> {

	private final boolean d_includeNull;
	
	public BasicFloorComboBox(MerlinData data){ this(data, null); }

	public BasicFloorComboBox(MerlinData data, String nullDesc){
		super(data, Floor.class);
		setNullName(nullDesc);
		d_includeNull = nullDesc != null;
		
		// Sorts by ascending working Z. Floors with equal Z compare as -1 rather than 0.
		setSorter(new Comparator<Floor>(){
			public int compare(Floor f1, Floor f2){
				int comp = f1.getWorkingZ().compareTo(f2.getWorkingZ());
				return (comp == 0) ? -1 : comp;
			}
			
		});
	}
	
	/**
	 * Puts the null item at index 0 only when a null description was supplied, so the "none"
	 * choice always comes first.
	 */
	protected List<Floor> getItems(MerlinData data){
		List<Floor> lst = super.getItems(data);
		if (d_includeNull) lst.add(0, null);
		return lst;
	}
	
}
