package merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.EventQueue;

import javax.swing.JDialog;

import org.junit.Test;

import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;

/**
 * File > Exit (MerlinApp.quit) with unsaved changes: the recent files are stored in the
 * preferences, then the save prompt comes; Cancel keeps the program running.
 */
public class ExitTest
{
	@Test
	public void exitStoresRecentFilesAndCancelKeepsRunning() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData data = app.getData();
		AppFixture.write(new Runnable() { public void run() {
			data.getEvents().added(new RecentFilesEntry("/tmp/exit-test.pth"));
			data.modified = true;
		} });
		// invokeLater, not onEdt: the save prompt is modal and blocks quit until it closes, so the
		// test thread must stay free to find and answer it.
		EventQueue.invokeLater(new Runnable() { public void run() {
			app.quit();
		} });
		final JDialog prompt = AppFixture.dialog("Save Changes");
		AppFixture.onEdt(new Runnable() { public void run() {
			AppFixture.button(prompt.getContentPane(), "Cancel").doClick();
		} });
		AppFixture.flush();
		assertSame(app, MerlinApp.getApp());
		assertEquals("/tmp/exit-test.pth", app.getPreference("MRU.1"));
		// Cleared so the shared app shows no unsaved changes to later tests.
		AppFixture.write(new Runnable() { public void run() {
			data.modified = false;
		} });
	}
}
