package merlin;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.vecmath.Point2d;

import org.jscience.physics.units.SI;

import merlin.builders.RectBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import melvotra.units.UnitDouble;
import melvotra.util.IResponder;

/**
 * Test helpers for the occupant, behaviour, elevator and view tests: the one MerlinApp of the test
 * JVM (its licence check refuses and the activation dialog stays open; the tests drive the code
 * behind it), waiting for the worker and event queues, rooms drawn with the rectangle builder,
 * finding components and modal dialogs.
 */
public final class RunningApp
{
	private RunningApp()
	{
	}

	/**
	 * The application, made once per test JVM by AppFixture (which lays out a test install folder
	 * when the build's is not there yet).
	 */
	public static synchronized MerlinApp get() throws Exception
	{
		return AppFixture.app();
	}

	/** Waits until the worker queue and then the event queue have run what was pushed so far. */
	public static void drain() throws Exception
	{
		for (int i = 0; i < 2; ++i) {
			MerlinApp.getApp().getData().pushWorkerOp(new Runnable()
			{
				public void run()
				{
				}
			}).get(60, TimeUnit.SECONDS);
			EventQueue.invokeAndWait(new Runnable()
			{
				public void run()
				{
				}
			});
		}
	}

	/** Runs r on a worker thread under the write lock, the way the actions change the model. */
	public static void write(final Runnable r) throws Exception
	{
		final MerlinData md = MerlinApp.getApp().getData();
		md.pushWorkerOp(new Runnable()
		{
			public void run()
			{
				md.beginWrite();
				try {
					r.run();
				} finally {
					md.endWrite();
				}
			}
		}).get(60, TimeUnit.SECONDS);
		drain();
	}

	/** Runs r on the event thread and waits. */
	public static void onEdt(Runnable r) throws Exception
	{
		EventQueue.invokeAndWait(r);
	}

	/** Draws a rectangular room with the builder behind the rectangle tool; returns the new room. */
	public static EgressRoom addRoom(double x0, double y0, double x1, double y1) throws Exception
	{
		return addRoom(x0, y0, x1, y1, 0);
	}

	/** The same at height z (m). */
	public static EgressRoom addRoom(double x0, double y0, double x1, double y1, double z) throws Exception
	{
		final MerlinData md = MerlinApp.getApp().getData();
		final Set<EgressRoom> before = Collections.newSetFromMap(new IdentityHashMap<EgressRoom, Boolean>());
		before.addAll(md.floors.getDeepMembers(EgressRoom.class));
		final RectBuilder b = new RectBuilder(md, new IResponder<String>()
		{
			public String getResponse(String title, String message, String def, String[] options)
			{
				return def;
			}
		}, new WorkingPlane(md));
		b.setBooleanOp(0);
		b.setZLoc(new UnitDouble(z, SI.METER));
		b.setP1(new Point2d(x0, y0), true);
		b.setP2(new Point2d(x1, y1), true);
		onEdt(new Runnable()
		{
			public void run()
			{
				b.complete();
			}
		});
		drain();
		List<EgressRoom> added = new ArrayList<EgressRoom>();
		for (EgressRoom r : md.floors.getDeepMembers(EgressRoom.class))
			if (!before.contains(r))
				added.add(r);
		if (added.size() != 1)
			throw new AssertionError("the rectangle builder made " + added.size() + " rooms");
		return added.get(0);
	}

	/** The first button under c whose tool tip or text is the given one, or null. */
	public static AbstractButton button(Container c, String tipOrText)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton) {
				AbstractButton b = (AbstractButton) k;
				if (tipOrText.equals(b.getToolTipText()) || tipOrText.equals(b.getText()))
					return b;
			}
			if (k instanceof Container) {
				AbstractButton b = button((Container) k, tipOrText);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** The first component of the given type under c, or null. */
	public static <T> T find(Container c, Class<T> type)
	{
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** All components of the given type under c, in depth-first order. */
	public static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> l = new ArrayList<T>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				l.add(type.cast(k));
			if (k instanceof Container)
				l.addAll(all((Container) k, type));
		}
		return l;
	}

	/** The showing modal dialog with the given title, waiting up to 10 s for it. */
	public static JDialog dialog(String title) throws Exception
	{
		for (int i = 0; i < 200; ++i) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}
}
