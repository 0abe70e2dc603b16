/*
 * Models a stairway as a corridor with a tread rise and run, kept as unit-bearing values and
 * exposed through property keys alongside the corridor's own. getGeom wraps the corridor geometry
 * in a StairGeom holding rise and run in Geometry.LENGTH_UNIT. StairGeom.constructGeom turns the
 * corridor boundary into riser and tread meshes plus optional edge lines and a direction arrow.
 * getDisplayGeom then pairs each child of that group with display properties, so it depends on the
 * child order constructGeom produces. BoundaryGen computes a four-point boundary from a base edge,
 * a termination plane, rise and run.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.builders.CorridorUtil;
import merlin.geom.DisplayGeom;
import merlin.geom.Geometry;
import merlin.geom.IDisplayProps;
import merlin.geom.IPrimProps;
import merlin.geom.IPropsSrc;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.units.UnitDouble;
import melvotra.util.HashPool;
import melvotra.util.Sets;

/***************************************************
 * 
 * Class describing a virtual stairway object.
 *
 */
public class EgressStair extends EgressCorridor {
	
	static final long serialVersionUID = 1;

	/**
	 * setProperty and getProperty match these keys by reference, so callers must pass these exact
	 * objects rather than equal strings.
	 */
	public static final Object TREAD_RISE = "Stairway.RISE";
	public static final Object TREAD_RUN = "Stairway.RUN";
	public static final Set<Object> PROP_TYPES=Sets.appendHS(EgressCorridor.PROP_TYPES,
							new Object[]{TREAD_RISE, TREAD_RUN});
	
	
	/**
	 * The four-argument constructor leaves both null, yet getBoundaryGen and getGeom call getValue
	 * on them, so they must be set before either runs.
	 */
	private UnitDouble d_rise;
	private UnitDouble d_run;
	
	public EgressStair(String name, IEgressOccupiable c1, IEgressOccupiable c2, LineSeg e1, LineSeg e2,
			double e1t, UnitDouble udDoor1Width, UnitDouble rise, UnitDouble run) {
		super(name, c1, c2, e1, e2, e1t, udDoor1Width);
		d_rise = rise;
		d_run = run;
	}
	
	public EgressStair(String name, IEgressOccupiable c1, IEgressOccupiable c2, CorridorGeom geom) {
		super(name,c1,c2,geom);
	}
	
	public boolean equals(Object o) {
		if (o==this) return true;
		if (!(o instanceof EgressStair)) return false;
		EgressStair s=(EgressStair)o;
		return super.equals(s) && d_run==s.d_run && d_rise==s.d_rise;
	}
	
	@Override
	public Set<Object> getPropTypes(boolean showHidden) {
		return PROP_TYPES;
	}
	
	@Override
	public <T> void setProperty(Object propType, T value) {
		if (propType==TREAD_RISE) {
			setTreadRise((UnitDouble)value);
		}else if (propType==TREAD_RUN) {
			setTreadRun((UnitDouble)value);
		}else{
			super.setProperty(propType,value);
		}
	}
	
	@Override
	public Object getProperty(Object propType) {
		if (propType==TREAD_RISE) {
			return getTreadRise();
		}else if (propType==TREAD_RUN) {
			return getTreadRun();
		}else{
			return super.getProperty(propType);
		}
	}
	
	
	public void setTreadRise(UnitDouble rise) {
		d_rise=rise;
		markTopoDirty();
		changedEvt(TREAD_RISE);
	}
	public UnitDouble getTreadRise() {
		return d_rise;
	}
	
	/**
	 * Like setTreadRise, this marks topology dirty, so a run change alone rebuilds the
	 * boundary.
	 */
	public void setTreadRun(UnitDouble run) {
		d_run=run;
		markTopoDirty();
		changedEvt(TREAD_RUN);
	}
	public UnitDouble getTreadRun() {
		return d_run;
	}
	
	/**
	 * Rise and run become plain doubles in Geometry.LENGTH_UNIT because BoundaryGen works without
	 * units.
	 */
	protected CorridorUtil.IBoundaryGen getBoundaryGen() {
		return new BoundaryGen(d_rise.getValue(Geometry.LENGTH_UNIT),
							   d_run.getValue(Geometry.LENGTH_UNIT));
	}
	
	public DisplayGeom getDisplayGeom(IDisplayProps c) {
		// Bit 1 of the draw options turns on step edge lines and bit 2 the direction arrow;
		// options 3 requests both, 2 only the arrow.
		final int options=c.getCorridorDrawOptions();
		final DispStairGeom diskGeom=new DispStairGeom(getGeom(),
				(options & 1)!=0,
				(options & 2)!=0);
		
		final GeomGroup primGroup=(GeomGroup)diskGeom.getGeom();
		// Children 0 and 1 are taken as the face mesh and the border mesh, the first two entries
		// constructGeom can add.
		assert primGroup.children.size()>=2;
		
		IPropsSrc.Builder pb=new IPropsSrc.Builder();
		
		final IGeom faceGeom=(IGeom)primGroup.children.get(0);
		final IGeom borderGeom=(IGeom)primGroup.children.get(1);
		
		final IPrimProps faceProps=c.getFaceProps(this,IDisplayProps.EgressType.CORRIDOR,getColor());
		final IPrimProps borderProps=c.getEdgeProps(this,IDisplayProps.EgressType.BOUNDARY);
		
		pb.add(faceProps, faceGeom.getNumPrims(1));
		pb.add(borderProps, borderGeom.getNumPrims(2));
		
		// Optional children follow in the order edges then arrow, so index advances only past
		// those actually present.
		int index=2;
		final IPrimProps edgeProps=c.getEdgeProps(this, IDisplayProps.EgressType.CORRIDOR);
		
		if (diskGeom.edges) {
			final IGeom edgeGeom=(IGeom)primGroup.children.get(index); index++;
			pb.add(edgeProps, edgeGeom.getNumPrims(2));
		}
		if (diskGeom.dirArrow) {
			final IGeom arrowGeom=(IGeom)primGroup.children.get(index); index++;
			final IPrimProps fatEdgeProps=new IPrimProps.GenericProps(
					edgeProps.getColor(), false, 2.0, 1);
			pb.add(fatEdgeProps, arrowGeom.getNumPrims(7));
		}
		
		return new DisplayGeom(diskGeom,pb);
	}
	
	public StairGeom getGeom() {
		CorridorGeom corGeom=super.getGeom();
		return new StairGeom(corGeom,
				d_rise.getValue(Geometry.LENGTH_UNIT),
				d_run.getValue(Geometry.LENGTH_UNIT));
	}
	@Override
	public void setGeom(CorridorGeom newGeom, boolean copyObjName) {
		if (newGeom instanceof StairGeom) {
			StairGeom stairGeom=(StairGeom)newGeom;
			// Updates are paused around the corridor change and the rise and run changes, which
			// end in one changedEvt before resuming.
			pauseUpdates();
			super.setGeom(newGeom, copyObjName);
			d_rise=newLenVal(d_rise,stairGeom.rise);
			d_run=newLenVal(d_run,stairGeom.run);
			changedEvt();
			resumeUpdates();
		}else{
			super.setGeom(newGeom, copyObjName);
		}
	}
	/**
	 * Null gives null, a missing old value gives a new one in Geometry.LENGTH_UNIT, otherwise the
	 * value is converted into the old value's unit so the stair keeps the unit it was given.
	 */
	private static UnitDouble newLenVal(UnitDouble oldVal, Double newDoubleVal) {
		if (newDoubleVal==null) {
			return null;
		}else if (oldVal==null) {
			return new UnitDouble(newDoubleVal, Geometry.LENGTH_UNIT);
		}else{
			return UnitDouble.from(newDoubleVal,Geometry.LENGTH_UNIT,oldVal.getUnit());
		}
	}
	
	/****************************************************
	 * 
	 * An immutable data type containing data specific to the 
	 * generation of stair treads.
	 *
	 */
	public static class StairGeom extends CorridorGeom {
		static final long serialVersionUID = 1;
		
		public final double rise;
		public final double run;
		
		public StairGeom(LineSeg e1, double e1t, LineSeg e2,
				double width, Double door1Width, Double door2Width, 
				double rise, double run) {
			super(e1,e1t,e2,width,door1Width,door2Width);
			this.rise=rise;
			this.run=run;
		}
		protected StairGeom(CorridorGeom cgeom, double rise, double run) {
			this(cgeom.edge1,cgeom.e1t,
				 cgeom.edge2,cgeom.width,
				 cgeom.door1Width,cgeom.door2Width,
				 rise,run);
		}
		
		/**
		 * A changed result is re-wrapped so rise and run survive; an unchanged one returns this.
		 */
		public CorridorGeom optimize(HashPool<Point3d> v) {
			CorridorGeom opt=super.optimize(v);
			if (opt==this) return this;
			return new StairGeom(opt,rise,run);
		}
		public IGeom transform(Matrix4d mat, boolean assumeNoScale) {
			IGeom g=super.transform(mat, assumeNoScale);
			if (g==this) return g;
			if (g instanceof CorridorGeom) {
				return new StairGeom((CorridorGeom)g,rise,run);
			}else{
				return this;
			}
		}
		
		/**
		 * A plain StairGeom emits no step edge lines; DispStairGeom overrides this with its edges
		 * flag.
		 */
		protected boolean includeEdges() {
			return false;
		}
		
		protected IGeom constructGeom() {
			final boolean includeFaces=includeFaces();
			final boolean includeBorder=includeBorder();
			final boolean includeDirArrow=includeDirArrow();
			final boolean includeEdges=includeEdges();
			
			Point3d[] bounds=getBoundary(edge1,e1t,edge2,width);
			if (bounds==null) return EmptyGeom.INSTANCE;
			
			// a1 and a2 form one end, b1 and b2 the other, with a1 to b1 and a2 to b2 running
			// along the two sides.
			Point3d a1=bounds[0];
			Point3d a2=bounds[1];
			Point3d b1=bounds[3];
			Point3d b2=bounds[2];

			double zadelta=(b1.z-a1.z);
			double zbdelta=(b2.z-a2.z);
			double zdelta=Math.max(zadelta, zbdelta);
			// The larger side height divided by rise, rounded up, is the step count; a height of
			// 1.0 with rise 0.18 gives 5.56, so 6 steps of about 0.167 on each side.
			double numStairs=Math.ceil(Math.abs(zdelta/rise));
			zadelta=zadelta/numStairs;
			zbdelta=zbdelta/numStairs;
			
			// a3 and a4 sit one step above a1 and a2, b3 and b4 one step below b1 and b2; the
			// steps are interpolated between these.
			Point3d a3=new Point3d(a1.x,a1.y,a1.z+zadelta);
			Point3d b3=new Point3d(b1.x,b1.y,b1.z-zadelta);
			Point3d a4=new Point3d(a2.x,a2.y,a2.z+zbdelta);
			Point3d b4=new Point3d(b2.x,b2.y,b2.z-zbdelta);
			
			Point3d v1[];
			int v2[],v3[],v4[];
			int numV, numQ;
			// One step has six vertices: quads a1-a2-a4-a3 and a3-a4-b2-b1, side lines as index
			// pairs in v3, and the single step edge a4-a3 in v4.
			if (Math.abs(numStairs)==1) {
				v1=new Point3d[]{a1,a2,a4,a3,b2,b1};
				v2=new int[]{0,1,2,3,3,2,4,5};
				v3=new int[]{1,2,2,4,0,3,3,5};
				v4=new int[]{2,3};
			}else{
				// For n steps: 4n vertices and 4(2n-1) indices, four for the first riser and eight
				// per later step; n=3 gives 12 vertices, 20 indices and 8 edge indices.
				numV=(int)(4*numStairs);
				numQ=4*(int)(2*numStairs-1);
				v1=new Point3d[numV];
				v2=new int[numQ];
				v3=new int[numQ];
				v4=new int[2*(int)(2*(numStairs-1))];
				
				v1[0]=a1;
				v1[1]=a2;
				v1[2]=a4;
				v1[3]=a3;
				
				v2[0]=0;
				v2[1]=1;
				v2[2]=2;
				v2[3]=3;
				
				v3[0]=0;
				v3[1]=3;
				v3[2]=1;
				v3[3]=2;
				
				// t runs from 1/(n-1) up to 1, so the last step lands exactly on b3, b4, b2 and
				// b1; for n=3, t is 0.5 then 1.0.
				final double fraction=1.0/(numStairs-1);
				int ia1=4,ia2,ia3,ia4;
				int iv2=4,iv3=4,iv4=0;
				for (double i=1;i<numStairs;i++) {
					double t=i*fraction;
					
					ia2=ia1+1;
					ia3=ia1+2;
					ia4=ia1+3;

					v1[ia1]=Util3D.linesegPoint(a1,b3,t);
					v1[ia2]=Util3D.linesegPoint(a2,b4,t);
					v1[ia3]=Util3D.linesegPoint(a4,b2,t);
					v1[ia4]=Util3D.linesegPoint(a3,b1,t);
					
					// riser and tread quads of this step
					v2[iv2++]=ia1-1;
					v2[iv2++]=ia1-2;
					v2[iv2++]=ia1+1;
					v2[iv2++]=ia1;

					v2[iv2++]=ia1;
					v2[iv2++]=ia1+1;
					v2[iv2++]=ia1+2;
					v2[iv2++]=ia1+3;

					// Border pairs trace both side profiles: previous top corner down to this
					// step's bottom, then up its riser.
					v3[iv3++]=ia1-1;
					v3[iv3++]=ia1;
					v3[iv3++]=ia1;
					v3[iv3++]=ia1+3;
					
					v3[iv3++]=ia1-2;
					v3[iv3++]=ia1+1;
					v3[iv3++]=ia1+1;
					v3[iv3++]=ia1+2;
					
					// Edge pairs are the previous step's top edge and this step's bottom edge.
					v4[iv4++]=ia1-2;
					v4[iv4++]=ia1-1;
					v4[iv4++]=ia1+1;
					v4[iv4++]=ia1;
					
					ia1+=4;
				}
			}
			
			// Children go in the fixed order faces, border, edges, arrow, which getDisplayGeom
			// relies on when indexing.
			final ArrayList<IGeom> l=new ArrayList<IGeom>(4);
			if (includeFaces) l.add(new Mesh(v1,v2,(byte)3));
			if (includeBorder) l.add(new Mesh(v1,v3,(byte)1));
			if (includeEdges) l.add(new Mesh(v1,v4,(byte)1));
			if (includeDirArrow) l.add(generateArrow(new Point3d[]{a3,a4,b2,b1}, 
					new Point3d[]{a1,a2,b4,b3}));
			
			l.trimToSize();
			return GeomUtil.group(l);
		}
		
		private static IGeom generateArrow(Point3d[] points1, Point3d[] points2) {
			// The arrow goes on whichever quad set has the higher first corner, so it sits on the
			// upper surface whether the stair climbs or descends.
			Point3d zrefPoints[]=(points1[0].z>points2[0].z) ? points1 : points2;
			return CorridorGeom.generateArrow(zrefPoints);
		}
	}
	
	/****************************************************
	 * 
	 * DispStairGeom -- stair geometry with optional edges and
	 * direction arrow for display.
	 * 
	 */
	public static class DispStairGeom extends StairGeom {
		
		public final boolean edges;
		public final boolean dirArrow;
		
		public DispStairGeom(StairGeom gend, boolean edges, boolean dirArrow) {
			super(gend.edge1,gend.e1t, 
					gend.edge2, gend.width,
					gend.door1Width, gend.door2Width, 
					gend.rise, gend.run);
			
			this.edges=edges;
			this.dirArrow=dirArrow;
		}
		
		protected boolean includeEdges() {
			return edges;
		}
		
		protected boolean includeDirArrow() {
			return dirArrow;
		}
	}
	
	/*********************************************
	 * 
	 * BoundaryGen -- generates the stair boundary between the base edge
	 * and the termination plane.
	 * 
	 *
	 */
	public static class BoundaryGen implements CorridorUtil.IBoundaryGen {
		private final double d_rise;
		private final double d_run;
		
		public BoundaryGen(double rise, double run) {
			d_rise=rise;
			d_run=run;
		}
		
		/**
		 * A boundary exists only when the termination plane is parallel to the base edge and both
		 * rays along the stair direction hit it; otherwise null.
		 */
		public Point3d[] getBoundary(LineSeg baseEdge, Point3d p1, Point3d p2, CorridorUtil.ITermCriteria criteria) {
			Vector3d stairDirVec=getStairDir(baseEdge);
			
			Point3d[] bounds=null;
			
			Plane3d tp=criteria.getTermPlane(p1,p2,stairDirVec);
			
			if (Util3D.areParallel(tp, Util3D.vector(baseEdge.p1, baseEdge.p2),1.0e-6)) {
				Point3d bp1=new Point3d(p1.x,p1.y,p1.z+d_rise);
				Point3d bp2=new Point3d(p2.x,p2.y,p2.z+d_rise);
				
				Point3d ip1=Inter3D.lineSegPlaneIntersection(p1, bp1, tp, 1.0e-6);
				// If the one-rise vertical segment misses the plane, the point one rise above is
				// used.
				if (ip1==null) ip1=bp1;
				Point3d ip2=Inter3D.lineSegPlaneIntersection(p2, bp2, tp, 1.0e-6);
				if (ip2==null) ip2=bp2;
				
				Point3d ip3=Inter3D.rayPlaneIntersection(ip1,stairDirVec,tp, 1.0e-6);
				Point3d ip4=Inter3D.rayPlaneIntersection(ip2,stairDirVec,tp, 1.0e-6);
				
				if (ip3!=null && ip4!=null) {
					bounds=new Point3d[] {p2,p1,ip3,ip4};
				}
			}
			
			return bounds;
		}


		private Vector3d getStairDir(LineSeg baseEdge) {
			Vector3d baseEdgeVec=Util3D.vector(baseEdge.p1, baseEdge.p2);
			// Horizontal perpendicular of the base edge scaled to run, z set to rise; an edge
			// along +x with run 0.28 and rise 0.18 gives (0, -0.28, 0.18).
			Vector3d stairDirVec=new Vector3d(baseEdgeVec.y,-baseEdgeVec.x,0.0);
			stairDirVec.normalize();
			stairDirVec.scale(d_run);
			stairDirVec.z=d_rise;
			
			return stairDirVec;
		}
	}
	
}
