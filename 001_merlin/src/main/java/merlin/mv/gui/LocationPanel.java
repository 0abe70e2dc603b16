package merlin.mv.gui;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * A panel that contains X, Y and Z fields for a location.
 */
public class LocationPanel<T extends MerlinProps> extends APropEditPanel<T>
{
    final private guiUnitDoubleField d_x = initValueField(new MerlinUDF(0));
    final private guiUnitDoubleField d_y = initValueField(new MerlinUDF(0));
    final private guiUnitDoubleField d_z = initValueField(new MerlinUDF(0));

    /**
     * Constructs a new LocationPanel.
     */
    public LocationPanel(Object... changes)
    {
        // Default spacing between rows is 6.
        this(6, changes);
    }

    /**
     * Constructs a new LocationPanel.
     */
    public LocationPanel(String xLabel, String yLabel, String zLabel, Object... changes)
    {
        this(6, xLabel, yLabel, zLabel, changes);
    }

    /**
     * Constructs a new LocationPanel.
     */
    public LocationPanel(int rowSpace, Object... changes)
    {
        this(
            rowSpace,
            Intl.__("X"),
            Intl.__("Y"),
            Intl.__("Z"),
            changes);
    }

    /**
     * Constructs a new LocationPanel.
     */
    public LocationPanel(
        int rowSpace,
        String xLabel,
        String yLabel,
        String zLabel,
        Object... changes)
    {
        super(changes);
        
        GridBagHelper gbh = new GridBagHelper(this, false);
        gbh.d_rowSpace = rowSpace;
        gbh.addRow(new Object[] { xLabel + ":", d_x });
        gbh.addRow(new Object[] { yLabel + ":", d_y });
        gbh.addRow(new Object[] { zLabel + ":", d_z });
    }

    /**
     * Return the X field.  This is here for doing bindings.
     */
    public guiUnitDoubleField getXFld()
    {
        return d_x;
    }

    /**
     * Gets the value of the LocationPanel.
     * This method _revalidates_ the data.
     */
    public UnitPoint3D getValue()
    {
        // Invalid entries yield null, so callers must handle a missing point.
        if (!validateData(false, false))
        {
            return null;
        }
            
        UnitDouble x = (UnitDouble)d_x.getValue();
        UnitDouble y = (UnitDouble)d_y.getValue();
        UnitDouble z = (UnitDouble)d_z.getValue();
        return new UnitPoint3D(x, y, z);
    }

    /**
     * Sets the value of the LocationPanel.
     */
    public void setValue(UnitPoint3D pt)
    {
        if (pt == null)
        {
            // A null point shows as the origin in metres.
            pt = new UnitPoint3D(0.0, 0.0, 0.0, SI.METER);
        }
        
        d_x.setValue(pt.xu());
        d_y.setValue(pt.yu());
        d_z.setValue(pt.zu());
    }
}
