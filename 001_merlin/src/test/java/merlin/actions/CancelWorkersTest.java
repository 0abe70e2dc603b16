package merlin.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import org.junit.Test;

/**
 * The toolbar's Cancel Current Operations (shown with -Ddev): enabled while a background
 * operation runs, it interrupts that operation, and later operations still run.
 */
public class CancelWorkersTest
{
	@Test
	public void cancelsTheRunningOperation() throws Exception
	{
		MerlinApp app = SimModelFixture.app();
		MerlinData md = app.getData();
		SimModelFixture.sync(md);
		UIHook cancel = CancelWorkers.UI_HOOK;
		// the watcher of the last operation tells its end on its own thread
		for (int i = 0; i < 100 && cancel.isEnabled(); ++i)
			Thread.sleep(20);

		final CountDownLatch started = new CountDownLatch(1);
		final boolean[] interrupted = new boolean[1];
		Future<?> op = md.pushWorkerOp(new Runnable() {
			public void run() {
				started.countDown();
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					interrupted[0] = true;
				}
			}
		});
		assertTrue(started.await(10, TimeUnit.SECONDS));
		assertTrue(cancel.isEnabled());

		cancel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel"));
		op.get(10, TimeUnit.SECONDS);
		assertTrue(interrupted[0]);
		for (int i = 0; i < 100 && cancel.isEnabled(); ++i)
			Thread.sleep(20);
		assertFalse(cancel.isEnabled());

		// the next operation runs on a fresh worker
		SimModelFixture.sync(md);
	}
}
