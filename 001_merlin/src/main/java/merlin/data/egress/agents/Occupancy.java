package merlin.data.egress.agents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * A calculator that does Occupant-based calculations on an IEgressOccupiable,
 * such as getting occupant densities.
 */
public class Occupancy
{
    /** Occupants placed uniformly in each room. */
    public static final int OCCSPAC_UNIFORM=0;
    /** Randomly-placed occupants. */
    public static final int OCCSPAC_RANDOM=1;
    
    /** The rooms we want. */
    private final Collection<? extends IEgressOccupiable> d_rooms;
    
    /** The occupants of the room(s). */
    private Collection<EgressAgent> d_occupants;
    
    /** The area of the room(s). */
    private UnitDouble d_totalArea;
    
    /** The occupant density of the room(s). */
    private OccArea d_occDensity = null;
    
    /** The number of meters between occupants. */
    private Integer d_spacing = null;
    
    public Occupancy( IEgressOccupiable... egos )
    {
        this(Arrays.asList(egos));
    }
    
    /**
     * Copies all occupants of the given rooms once, sized to their total count; later changes to
     * the rooms are not reflected.
     */
    public Occupancy( Collection<? extends IEgressOccupiable> egos )
    {
        d_rooms = egos;
        int numOccs = 0;
        for( IEgressOccupiable ego: d_rooms )
        {
            numOccs += ego.getOccupants().size();
        }
        d_occupants = new ArrayList<EgressAgent>(numOccs);
        for( IEgressOccupiable ego: d_rooms )
        {
            d_occupants.addAll(ego.getOccupants());
        }
    }
    
    public int getNumOccupants() {  return d_occupants.size(); }
    
    /**
     * The sum of room areas in square meters is computed once and cached.
     */
    public UnitDouble getRoomArea()
    {
        if( d_totalArea == null )
        {
            d_totalArea = new UnitDouble(0.0, SI.METER.pow(2));
            for( IEgressOccupiable ego: d_rooms)
            {
                d_totalArea = d_totalArea.add(ego.getArea());
            }
        }
        
        return d_totalArea;
    }
    
    public OccArea getOccDensity()
    {
        return getOccDensity(null);
    }
    
    /**
     * Cached on first call, so a different occmgr passed later has no effect. With no occupants
     * the area per occupant is infinite; for example 20 square meters and 4 occupants give 5 per
     * occupant.
     */
    public OccArea getOccDensity( OccAreaMgr occmgr )
    {
        if( d_occDensity == null )
        {
            double m2_per_occ = d_occupants.isEmpty() ? Double.POSITIVE_INFINITY : getRoomArea().getValue(SIUS.unit(4)) / d_occupants.size();
            UnitDouble density = new UnitDouble(m2_per_occ, SIUS.unit(2));
            d_occDensity = occmgr == null ? new OccArea(density) : occmgr.get(density);
        }
        
        return d_occDensity;
    }
    
    /** 
     * @return the number of meters needed between randomly-placed occupants
     * in the room.
     */
    public int getSpacing( )
    {
        // Always 1, set lazily on first call.
        if( d_spacing == null )
        {
            d_spacing = Integer.valueOf(1);
        }
        return d_spacing;
    }
}
