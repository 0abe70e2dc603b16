/*
 * Stores one occupant profile as a synchronized map from the PROP_ keys to values, and fills in
 * defaults for any key that is absent, both at construction and after deserialization. Curve and
 * urn properties are sampled through a caller's Random, which is first reseeded from the caller's
 * seed XORed with a fixed per-property constant. setProperty only replaces keys that already exist
 * and reports each change through changedEvt.
 */
package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3f;

import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.stat.ConstantCurve;
import merlin.data.stat.ICurve;
import merlin.data.stat.Urn;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

public class OccProfile extends AMerlinObj implements Serializable, ICompElement
{
    static final long serialVersionUID=1L;
    
    /** Used to initialize all curve prop's random seeds. */
    private final static Random s_curveSeedGen = new Random(); 
    
    /** 
     *  A list of all possible properties.
     */
    public final static Object PROP_NAME = "OccProfile.NAME", //$NON-NLS-1$
    						   PROP_DESC = "OccProfile.DESC", //$NON-NLS-1$
    						   PROP_MAXVEL = "OccProfile.MAXVEL", //$NON-NLS-1$
							   PROP_DIAMETER = "OccProfile.DIAMETER", //$NON-NLS-1$
							   PROP_COLOR = "OccProfile.COLOR", //$NON-NLS-1$
							   PROP_OCCMODEL = "OccProfile.OCCMODEL"; //$NON-NLS-1$
    
    /** 
     *  The default seeds for any curve prop's we have, so that if 
     *  two river's using the same OccProfile won't have entities with same
     *  velocity, diameter, etc.
     */
    private final static Map/*<Object,Long>*/ s_curveSeeds = new HashMap/*<Object,Long>*/();
    
    /**
     * These constants are XORed into the caller's seed in getCurveVal and getBagVal, so one agent
     * seed gives a different random stream for velocity, diameter and model.
     */
    static
    {
        s_curveSeeds.put(PROP_MAXVEL, (long)160705858904975L);
        s_curveSeeds.put(PROP_DIAMETER, (long)70367L);
        s_curveSeeds.put(PROP_OCCMODEL, (long)59846346733L);
    }

    /**
     * Every call draws from the one shared static generator, so successive seeds differ.
     */
    public static long newSeed() { return theUtil.randomSeed(s_curveSeedGen); }
    
    /** The map of all our properties. */
    private Map/*<Object,Object>*/ d_data = Collections.synchronizedMap(new HashMap/*<Object,Object>*/()); 
    
    public OccProfile() 
    {   
        initAll(d_data); 
    }
    
    /**
     * Two profiles are equal when their whole property maps are equal, including name, colour and
     * curves.
     */
    public boolean equals(Object o) {   return o == this || (o instanceof OccProfile && d_data.equals(((OccProfile)o).d_data)); }
    
    /**
     * Each of the six keys gets a default only if it is missing, so the copy constructor and
     * readObject keep the values already present.
     */
    private static void initAll( Map/*<Object,Object>*/ data )
    {
        init(data, PROP_NAME, ""); 
        init(data, PROP_DESC, ""); 
        init(data, PROP_MAXVEL, new ConstantCurve(new UnitDouble(1.19, SI.METER.divide(SI.SECOND))) );
        init(data, PROP_DIAMETER, new ConstantCurve(new UnitDouble(0.4558, SI.METER)) );
        init(data, PROP_COLOR, new Point3f(0.4f,0.4f,1f));
        init(data, PROP_OCCMODEL, new Urn(MerlinUtil.getDefault3dModels()));
    }
    
    private static void init( Map/*<Object,Object>*/ data, Object prop, Object val )
    {
        if( ! data.containsKey(prop))
        {
            data.put(prop, val);
        }
    }
    
    /**
     * Once the default fields are restored, any key absent from the stream's map gets its default,
     * so getProperty never returns NOT_SUPPORTED for the six keys.
     */
    private void readObject( ObjectInputStream ois ) throws IOException, ClassNotFoundException 
    {
        ois.defaultReadObject();
        initAll(d_data);
    }
    
    /**
     * this() first fills in the defaults, then putAll overwrites every key the other profile has;
     * the value objects are shared with it, not copied.
     */
    public OccProfile( OccProfile other )
    {
        this();
        d_data.putAll(other.d_data);
    }
    
    private void set( Object prop, Object data )
    {
        d_data.put(prop, data);
        changedEvt(prop);
    }
    
    public Set<Object> getPropTypes(boolean water/*ignored*/)
    {
        return new HashSet<Object>(Arrays.asList( new Object[]{PROP_NAME, PROP_DESC, 
                                               PROP_MAXVEL, PROP_DIAMETER} ));
    }
    
    /**
     * Unknown keys yield the ICompElement.NOT_SUPPORTED sentinel rather than null.
     */
    public Object getProperty( Object prop )
    {
        if( d_data.containsKey(prop)) { return d_data.get(prop); }
        
        return ICompElement.NOT_SUPPORTED;
    }
     
    public UnitDouble getCurveVal( Object prop, Random r, long seed )
    {
        ICurve c = (ICurve)getProperty(prop);
        Long defaultSeed = (Long)s_curveSeeds.get(prop);
        assert c != null && defaultSeed != null;
        // Reseeding on every call makes the result depend only on the seed and the property; with
        // seed 0 the generator is seeded with the property's own constant.
        r.setSeed(seed ^ defaultSeed);
        return c.getValue(r);
    }
    
    public <T> T getBagVal( Object prop, Random r, long seed )
    {
        Urn u = (Urn) getProperty(prop);
        Long defaultSeed = (Long)s_curveSeeds.get(prop);
        assert u != null && defaultSeed != null;
        r.setSeed(seed ^ defaultSeed);
        return (T) u.getValue(r);
    }

    /**
     * Keys that are not already in the map are silently ignored, so only the six keys set up by
     * initAll can change.
     */
    public <T> void setProperty( Object prop, T value )
    {
        if( d_data.containsKey(prop))
        {
            set(prop, value);
        }
    }
    
    public String getName() { return (String)getProperty(PROP_NAME); }

    public String toString() {  return "OccProfile[name="+(String)getName()+"]";    }
	
    public void setName(String name)
    {
    	setProperty(PROP_NAME, name);
    }
    
    public static class Custom extends OccProfile
    {
        private static final long serialVersionUID = -1345983822464480721L;
        
        public Custom()
        {
            super();
        }
        public Custom( OccProfile occ)
        {
            super(occ);
        }
    }
}
