/*
 * Holds the DXF import options as a key-to-value table that observers can watch. The constructor
 * fills defaults and then clears the changed flag, so only later edits mark the object changed.
 * set marks it changed only when the new value differs by equals. clone copies the table so that a
 * dialog can edit a copy, and the typed getters just cast the stored object.
 */
package merlin.dxf;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Observable;
import java.util.prefs.Preferences;

import javax.vecmath.Matrix4d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

public class Settings extends Observable implements Cloneable
{
    /**
     * Keys are the constants below, and values are Unit, Boolean, Color or Matrix4d objects.
     */
    private Hashtable d_map = new Hashtable();

    public final static String SRC_LENGTH_UNIT = "dxf.import.unit";
    public final static String DST_LENGTH_UNIT = "dxf.store.unit";

    public final static String USE_COLORS = "dxf.import.colors";
    public final static String ADD_EMPTY_LAYERS = "dxf.import.emptylayers";

    public final static String ADD_BG_IMAGE = "dxf.import.bgimage";
    public final static String BG_IMAGE_COLOR = "dxf.import.bgimage.bgcolor";

    public final static String USE_3DFACE = "dxf.import.3dface";
    public final static String USE_ARC = "dxf.import.arc";
    public final static String USE_BLOCK = "dxf.import.block";
    public final static String USE_CIRCLE = "dxf.import.circle";
    public final static String USE_ELLIPSE = "dxf.import.ellipse";
    public final static String USE_LINE = "dxf.import.line";
    public final static String USE_LWPOLYLINE = "dxf.import.lwpolyline";
    public final static String USE_POINT = "dxf.import.point";
    public final static String USE_POLYLINE = "dxf.import.polyline";
    public final static String USE_SOLID = "dxf.import.solid";
    public final static String USE_SPLINE = "dxf.import.spline";
    public final static String USE_TRACE = "dxf.import.trace";

    public final static String INIT_TRANSFORM = "dxf.store.initxform";

    public Settings()
    {
        set(SRC_LENGTH_UNIT, SI.CENTI(SI.METER));
        set(DST_LENGTH_UNIT, SI.METER);

        initBool(USE_COLORS, Boolean.TRUE);
        initBool(ADD_EMPTY_LAYERS, Boolean.FALSE);
        initBool(ADD_BG_IMAGE, Boolean.TRUE);
        set(BG_IMAGE_COLOR, Color.BLACK);

        initBool(USE_3DFACE, Boolean.TRUE);
        initBool(USE_ARC, Boolean.TRUE);
        initBool(USE_BLOCK, Boolean.TRUE);
        initBool(USE_CIRCLE, Boolean.TRUE);
        initBool(USE_ELLIPSE, Boolean.TRUE);
        initBool(USE_LINE, Boolean.TRUE);
        initBool(USE_LWPOLYLINE, Boolean.TRUE);
        initBool(USE_POINT, Boolean.TRUE);
        initBool(USE_POLYLINE, Boolean.TRUE);
        initBool(USE_SOLID, Boolean.TRUE);
        initBool(USE_SPLINE, Boolean.TRUE);
        initBool(USE_TRACE, Boolean.TRUE);

        Matrix4d ident = new Matrix4d();
        ident.setIdentity();
        set(INIT_TRANSFORM, ident);

        // This clears the flag that the default set calls raised.
        clearChanged();
    }

    @Override
    public Object clone()
    {
        try
        {
            Settings s = (Settings)super.clone();
            // The table is cloned so that puts on the copy leave the original alone, though
            // Hashtable.clone is shallow and the value objects stay shared.
            s.d_map = (Hashtable)d_map.clone();
            return s;
        }
        catch(CloneNotSupportedException ex)
        {
            // This is not reached, because the class implements Cloneable.
            assert false;
            return null;
        }
    }

    @Override
    public void notifyObservers()
    { super.notifyObservers(); }

    private void initBool(String key, Object default_)
    { initBool(null, key, default_); }

    /**
     * With prefs, the stored string is read with the default as fallback. parseBoolean gives true
     * only for "true", ignoring case. Without prefs, the default's string is parsed back.
     */
    private void initBool(Preferences prefs, String key, Object default_)
    {
        final String val;
        if(prefs != null)
            val = prefs.get(key, default_.toString());
        else
            val = default_.toString();

        if(val != null)
            set(key, Boolean.parseBoolean(val));
        else
            set(key, default_);
    }

    public void set(String key, Object val)
    {
        // The same reference does nothing. An equal but distinct object replaces the entry without
        // marking changed. A null val on a key that has a value reaches Hashtable.put, which
        // throws NullPointerException, while a null val on an absent key does nothing.
        Object old = d_map.get(key);

        if(old != val)
        {
            if(old == null || !old.equals(val))
            {
                d_map.put(key, val);
                setChanged();
            }
            else
                d_map.put(key, val);
        }
    }

    @Override
    public String toString()
    { return d_map.toString(); }

    public Unit getUnitVal(Object key)
    { return (Unit)d_map.get(key); }

    public boolean getBoolVal(Object key)
    {
        // careful of nullpointerexception
        Boolean b = (Boolean)d_map.get(key);
        // A missing key reads as false.
        return b == null ? false : b.booleanValue();
    }

    public UnitDouble getUDVal(Object key)
    { return (UnitDouble)d_map.get(key); }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException where the caller assigns
     * the result.
     */
    public <T> T getVal(Object key)
    { return (T)d_map.get(key); }
}
