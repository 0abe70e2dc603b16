/*
 * Base for egress CAD components that adds a visibility flag and a color to the inherited name,
 * and exposes all three through a generic property get/set keyed by identity-compared type
 * constants. Undo uses a clone of the object as its restore state and copies name, visibility and
 * color back between pauseUpdates and resumeUpdates. Picking asks the filter first, then delegates
 * to the geometry returned by getGeom.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Sets;
import melvotra.util.theUtil;

/**
 * Base class CAD component within an egress simulation including
 * graphics (geometry, visibility), name, and color.
 */
public abstract class AEgressComp extends NamedMerlinObj implements IEgressComp, Serializable, Cloneable
{
	static final long serialVersionUID = 1l;
	
	/**
	 * getPropTypes returns this one shared set whatever allowLinking is, so callers must not
	 * modify it.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(new Object[] {
			MerlinData.VISIBILITY, NamedMerlinObj.NAME, MerlinData.COLOR});

	private boolean d_visible = true;
	private Color d_color = null;

	public AEgressComp(String name)
	{ super(name); }

	// -- Restorable Handling --
	
	public void restoreFrom(Object undoState)
	{
		AEgressComp orig = (AEgressComp)undoState;
		pauseUpdates();

		setName(orig.getSetName());
		setVisible(orig.isVisible());
		setColor(orig.getColor());
		
		resumeUpdates();
	}
	
	public Object getRestoreObj()
	{
		// clone can throw the checked CloneNotSupportedException; rethrow passes any throwable on
		// unchanged without declaring or wrapping it.
		try { return clone(); }
		catch (Throwable e)
		{ throw rethrow(e); }
	}
	
	// -- Equals overide --
	
	/**
	 * Checks identity, then runs the superclass comparison and compares colors
	 * @param o is queried
	 * @return true if given object equivalent to this one
	 */
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof AEgressComp))
			return false;
		
		AEgressComp comp = (AEgressComp)o;
		// Visibility is not compared, so two components that differ only in visibility are equal
		// when super and color agree.
		return (super.equals(comp) && theUtil.equal(d_color, comp.d_color));
	}

	// -- Custom Methods -- 
	
	public Color getColor()
	{ return d_color; }
	
	public void setColor(Color color)
	{
		// A change event fires only when the new color differs from the current one.
		if (!theUtil.equal(d_color, color))
		{
			d_color = color;
			changedEvt();
		}
	}
	
	// -- Property Handling --
	
	public void setVisible(boolean enab)
	{
		// Unlike setColor, this fires the VISIBILITY event even when the value is unchanged.
		d_visible = enab;
		changedEvt(MerlinData.VISIBILITY);
	}
	
	public boolean isVisible()
	{ return d_visible; }

	public <T> void setProperty(Object ptype, T value)
	{
		// An unknown ptype is ignored, and a null value for VISIBILITY throws NullPointerException
		// on unboxing.
		if (ptype == MerlinData.VISIBILITY)
			setVisible((Boolean)value);
		else if (ptype == NamedMerlinObj.NAME)
			setName((String)value);
		else if (ptype == MerlinData.COLOR)
			setColor((Color)value);
	}

	public Object getProperty(Object ptype)
	{
		if (ptype == MerlinData.VISIBILITY)
			return isVisible();
		if (ptype == NamedMerlinObj.NAME)
			return getName();
		if (ptype == MerlinData.COLOR)
			return getColor();
		// Unknown types get the NOT_SUPPORTED marker rather than null, because null is a valid
		// color.
		return NOT_SUPPORTED;
	}
	
	public Set<Object> getPropTypes(boolean allowLinking)
	{ return PROP_TYPES; }

	public void getAll(IBoxCollector t, IIsectFilter acc)
		throws HaltException
	{
		if (acc.acceptPickObject(this))
			t.add(this);
	}

	public void pickBox(IBoxCollector t, IIsectFilter acc, Box3d box)
		throws HaltException
	{
		if (acc.acceptPickObject(this) && getGeom().intersectsBox(acc, box))
			t.add(this);
	}
	
    /**
     * This component is passed to the geometry so that the hits it finds are attributed to it.
     */
    public void pickPoints(IIsectCollector intersects, IIsectFilter acc, Point3d p1, Point3d p2, Vector3d ray, ITest<AABox> test)
    		 throws HaltException 
    { if (acc.acceptPickObject(this)) getGeom().pickPoints(intersects, acc, this, p1, p2, ray, test); }

    /** Return the 3D bounding box for this component */
    public AABox getBounds()
    { return getGeom().getBoundingBox(new AABox()); }

	/** Rethrows the given throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{ throw (T)thrown; }
	
}
