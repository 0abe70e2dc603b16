package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

public class SimParams implements Serializable
{
    /**
     * The fixed UID keeps saved files readable after fields are added; readObject fills in values
     * that older files lack.
     */
    static final long serialVersionUID = 8116442157363966490L;	

    public boolean       runTimeMaxFlag     = true;
    public UnitDouble    runTimeMax         = new UnitDouble(3600, org.jscience.physics.units.SI.SECOND);

    public boolean       showVis            = false;    // If true, don't prompt the user before running any sim
    public boolean       maxEdgeLengthFlag  = false;    // If true, use max edge length, otherwise ignore
    public UnitDouble    maxEdgeLength      = new UnitDouble(2.5, org.jscience.physics.units.SI.METER);   // Used only if edge length is used
    public double        minAngle           = 0;        // Used only if edge length is used

    public UnitDouble    dtSim              = new UnitDouble(0.025, org.jscience.physics.units.SI.SECOND);
    public UnitDouble    dtVis              = new UnitDouble(0.25, org.jscience.physics.units.SI.SECOND);
    public UnitDouble    dtStatus           = new UnitDouble(0.5, org.jscience.physics.units.SI.SECOND);
    public UnitDouble    dtCSV              = new UnitDouble(1, org.jscience.physics.units.SI.SECOND);
    public UnitDouble    dtSnapshot         = new UnitDouble(120, org.jscience.physics.units.SI.SECOND);

    public UnitDouble    dtSteerUpdate      = new UnitDouble(0.1, org.jscience.physics.units.SI.SECOND);   // The desired cycle time for the abstract steering algorithm.
    
    public boolean       handleCollisions   = true;    // If false, allow agents to pass through walls
    public boolean       reactiveSteering   = true;    // If false, avoid agent-agent collisions
    public boolean       inertia            = true;    // If true, apply inertia to velocities
    public boolean       velFromDensity     = false;   // If true, reduce speed due to local density
    public boolean       useDoorQueues      = false;   // If true, force queueing behavior at doors
    public boolean       wallSlide          = true;    // If true, slide along wall faces
    public boolean       printPerformance   = false;   // If true, print elapsed simulation times

    public UnitDouble    densityMax         = new UnitDouble(1.88, SIUS.unit(3));   // used in computing vel-from-density
    
    /**
     * Stored in millimetres, so 150 equals 0.15 m.
     */
    public UnitDouble    doorBoundaryLayer  = new UnitDouble(150, org.jscience.physics.units.SI.MILLI(org.jscience.physics.units.SI.METER));  // beyond wall normals
    
    public boolean       doorFlowDensityFlag= false;  // If true, density used to limit flow
    public UnitDouble    doorFlowDensityMin = new UnitDouble(1.9, SIUS.unit(3));  // Used if flag is true
    public UnitDouble    doorFlowDensityMax = new UnitDouble(3.0, SIUS.unit(3));  // Used if flag is true

    // This is used in vehicular boarding. Floor vehicles are sized a little larger than their visual/descriptive size to allow for stepping on and off.
    // In cases such as a train where the train travels in a corridor, it is unlikely, especially during boarding, for agents to attempt to walk
    // through the train unless they intend to get on the train.
    public double elevatorSizeFactor = 0.6;
    public UnitDouble elevatorFillDensity   = new UnitDouble(5.5, SIUS.unit(3));    // This is used in boarding a floor vehicle (e.g. elevator, train). Agents will fill to this density before attempting to leave the vehicle.
    
    public UnitDouble    maxTrimError       = new UnitDouble(1.0, org.jscience.physics.units.NonSI.INCH);

    public SimParams()
    {
        // nop
    }
    
    public void reset()
    {
        restoreFrom(new SimParams());
    }
    
    public void restoreFrom(final SimParams oldParams)
    {
        // Copies every public field, including the static serialVersionUID; fields that are null
        // in the source keep their current value. References are shared, not copied.
        for(final Field field : getClass().getFields())
        {            
        	try
			{
        		if(field.get(oldParams) == null) continue;
				field.set(this, field.get(oldParams));
			} catch (final IllegalAccessException e)
			{
				e.printStackTrace();
			}
        }
    }

    /**
     * Fields absent from older stream versions get defaults here. dtSteerUpdate is set to 0 s, not
     * to the 0.1 s default for new objects.
     */
    private void readObject(final ObjectInputStream inStream) throws IOException, ClassNotFoundException
    {
        inStream.defaultReadObject();

        if(inStream instanceof MerlinOIS)
        {
            final MerlinOIS ois = (MerlinOIS)inStream;
            if(ois.getVersion() < 4) dtSteerUpdate = new UnitDouble(0, SI.SECOND);
            if(ois.getVersion() < 7) maxTrimError = new UnitDouble(1.0, NonSI.INCH);
            if(ois.getVersion() < 21)
            {
                elevatorSizeFactor = 0.6;
            }
            if(ois.getVersion() < 22)
            {
                elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(3));
            }
        }
    }
}
