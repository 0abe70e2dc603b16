/*
 * Holds elevators and elevator groups in one tree that is not tied to floors, and owns the
 * sequential name generator used for new elevator names. Deserialization and undo restore both
 * keep that generator present, and clearing the tree also resets it. add and accept admit only
 * Elevator and ElevatorGroup elements.
 */
package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.INameGenerator;
import merlin.data.SequentialNameGen;

/**
 * Root of the tree of {@link Elevator}s independent of floors!
 */
public class ElevatorRoot extends GeomComposite<Elevator>
{
	private static final long serialVersionUID = 342354923948723948l;

	private INameGenerator d_nameGen;
	
	public ElevatorRoot()
	{
		super(Intl.__("Elevators"));
		d_nameGen = new SequentialNameGen(Intl.__("Elevator"), 2);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Streams written without the generator field leave it null, so it is recreated here and
		// getNameGen never returns null.
		if (d_nameGen == null)
			d_nameGen = new SequentialNameGen(Intl.__("Elevator"), 2);
	}
	
	public INameGenerator getNameGen()
	{ return d_nameGen; }
	
	public void restoreFrom(Object undoState)
	{
		if (!(undoState instanceof ElevatorRoot))
			return;
		ElevatorRoot orig = (ElevatorRoot)undoState;
		pauseUpdates();
		super.restoreFrom(undoState);

		// The original's generator object itself is shared, not copied, so later names continue
		// from its current count.
		d_nameGen = orig.d_nameGen;

		resumeUpdates();
	}

	/** Resets the name generator as well */
	public void clear()
	{
		d_nameGen.reset();
		super.clear();
	}

	public void add(ICompElement comp)
	{
		// Any other element type is dropped without an error or a return flag.
		if ((comp instanceof Elevator) || (comp instanceof ElevatorGroup))
			super.add(comp);
	}

	public boolean accept(ICompElement comp)
	{ return (comp instanceof ElevatorGroup || comp instanceof Elevator); }

	public Composite newGroup(String name)
	{ return new ElevatorGroup(name); }
	
} // class ElevatorRoot
