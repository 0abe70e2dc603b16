/*
 * Checks File > Recent Files end to end. Entries added through the data's events go to the top of
 * the list. store writes them to numbered MRU keys, newest first, and init rebuilds a menu from
 * those keys. Opening an entry for a missing file drops that entry, and opening the real model
 * sets the data's filename. A second test checks that a long path is shortened in the menu and
 * that the window title shows just the file name.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;
import merlin.io.MerlinIO;

/**
 * File > Recent Files: opened and saved files go to the top of the list, the list is stored in
 * and loaded from the preferences, an entry opens its model and a file that can't be opened is
 * dropped.
 */
public class RecentFilesTest
{
	/**
	 * Searches the first menu of the bar for the Recent Files submenu by its text. It is looked up
	 * afresh each time because opening entries changes the menu.
	 */
	private static JMenu recentMenu(MerlinApp app)
	{
		JMenuBar bar = app.getMainFrame().getJMenuBar();
		JMenu file = bar.getMenu(0);
		for (int i = 0; i < file.getItemCount(); ++i)
			if (file.getItem(i) instanceof JMenu && "Recent Files".equals(file.getItem(i).getText()))
				return (JMenu)file.getItem(i);
		throw new AssertionError("no Recent Files menu");
	}

	@Test
	public void recentFilesStoredLoadedAndOpened() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData data = app.getData();
		final File model = File.createTempFile("recent", ".pth");
		model.deleteOnExit();
		// A real model file is written so that its entry can actually be opened later.
		assertTrue(data.pushWorkerOp(new java.util.concurrent.Callable<Boolean>() { public Boolean call() {
			return new MerlinIO().writeModel(model.getPath(), data);
		} }).get(60, TimeUnit.SECONDS));
		// A path in the same folder that is never created, giving an entry that can't be opened.
		final String gone = new File(model.getParentFile(), "no-such-file.xyz").getPath();

		// A separate RecentFilesAction on the same data, besides the program's own; the store
		// results below show it picks up the entries added through the events.
		final RecentFilesAction mine = new RecentFilesAction(data);
		AppFixture.write(new Runnable() { public void run() {
			// The missing file is added first and the model second, so the model is newest: MRU.1
			// is the model and MRU.2 is the missing file.
			data.getEvents().added(new RecentFilesEntry(gone));
		} });
		AppFixture.write(new Runnable() { public void run() {
			data.getEvents().added(new RecentFilesEntry(model.getPath()));
			data.modified = false;
		} });

		Properties props = new Properties();
		mine.store(props);
		assertEquals(model.getPath(), props.getProperty("MRU.1"));
		assertEquals(gone, props.getProperty("MRU.2"));
		RecentFilesAction loaded = new RecentFilesAction(data);
		// Loading the stored properties rebuilds both items, newest first.
		loaded.init(props);
		assertEquals(2, loaded.getMenu().getItemCount());
		assertEquals(model.getPath(), loaded.getMenu().getItem(0).getText());

		// the program's own menu: the entry of the missing file is dropped, the model opens
		JMenu menu = recentMenu(app);
		// Index 1 is the missing file, because the model was added after it.
		JMenuItem goneItem = menu.getItem(1);
		assertEquals(gone, goneItem.getText());
		((UIHook)goneItem.getAction()).run().get(60, TimeUnit.SECONDS);
		AppFixture.flush();
		assertEquals(model.getPath(), recentMenu(app).getItem(0).getText());
		assertEquals(0, countOf(recentMenu(app), gone));
		// The model's entry stays at the top and appears once, not duplicated by the removal.
		assertEquals(1, countOf(recentMenu(app), model.getPath()));

		((UIHook)recentMenu(app).getItem(0).getAction()).run().get(60, TimeUnit.SECONDS);
		AppFixture.flush();
		assertEquals(model.getPath(), data.filename);
	}

	/** a long path is shortened in the menu; opened from there, the title shows just the file's name */
	@Test
	public void longPathShortenedAndTitleShowsTheName() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData data = app.getData();
		File dir = Files.createTempDirectory("recent").toFile();
		dir.deleteOnExit();
		File building = new File(new File(dir, "projects"), "building");
		final File model = new File(building, "model.pth");
		building.getParentFile().deleteOnExit();
		building.deleteOnExit();
		model.deleteOnExit();
		// mkdirs creates the projects and building folders the model file is written into.
		assertTrue(building.mkdirs());
		assertTrue(data.pushWorkerOp(new java.util.concurrent.Callable<Boolean>() { public Boolean call() {
			return new MerlinIO().writeModel(model.getPath(), data);
		} }).get(60, TimeUnit.SECONDS));
		AppFixture.write(new Runnable() { public void run() {
			data.getEvents().added(new RecentFilesEntry(model.getPath()));
			data.modified = false;
		} });

		JMenuItem item = recentMenu(app).getItem(0);
		String sep = File.separator;
		// Every folder above the file's own folder is replaced by "...", using the platform's
		// separator; for example, tmp/recent…/projects/building/model.pth shows as
		// /.../building/model.pth.
		assertEquals(sep + "..." + sep + "building" + sep + "model.pth", item.getText());
		((UIHook)item.getAction()).run().get(60, TimeUnit.SECONDS);
		AppFixture.flush();
		String title = app.getMainFrame().getTitle();
		// The title ends with " - model.pth", the file name alone.
		assertTrue(title, title.endsWith(" - model.pth"));
	}

	/**
	 * Counts items whose text equals the given string exactly.
	 */
	private static int countOf(JMenu menu, String text)
	{
		int n = 0;
		for (int i = 0; i < menu.getItemCount(); ++i)
			if (text.equals(menu.getItem(i).getText()))
				++n;
		return n;
	}
}
