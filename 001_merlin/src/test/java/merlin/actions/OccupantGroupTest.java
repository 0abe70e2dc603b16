/*
 * Places eight occupants as one rectangular group, then checks two undoable edits on that group.
 * The Properties dialog's profile distribution is set half and half between the first profile and
 * a newly added one, and Randomize must give each occupant a new profile seed. The group's agents
 * are copied into a list once, so an index names the same agent across the seed snapshot, the
 * action and the undo. Each undo must restore the earlier state exactly: all eight back on the
 * first profile, and every old seed back.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.builders.AgentRectDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.DistributionEditor;

import melvotra.geometry.nmt.Model;
import melvotra.gui.guiDialog;

/**
 * Job 35: an occupant group's properties (Properties... on a selected group: the profile
 * distribution dialog) and Randomize (new profile seeds), both undoable.
 */
public class OccupantGroupTest
{
	/**
	 * Compares profiles by identity, the same way the IdentityHashMap distribution below keys
	 * them, so a different profile with equal fields is not counted.
	 */
	private static int countWith(List<EgressAgent> agents, OccProfile p)
	{
		int n = 0;
		for (EgressAgent a : agents)
			if (a.getProfile() == p)
				++n;
		return n;
	}

	@Test
	public void groupPropertiesAndRandomize() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData md = app.getData();
		final EgressRoom room = AppFixture.room(200, 0, 210, 8);
		final OccProfile second = new OccProfile();
		second.setName("Second");
		AppFixture.write(new Runnable()
		{
			public void run()
			{
				md.profiles.add(second);
			}
		});
		// Takes whichever profile the members iterate first; the assert of 8 below checks that it
		// is the one the dropper gives new occupants.
		final OccProfile first = (OccProfile) md.profiles.getMembers().iterator().next();
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				AgentRectDropper d = new AgentRectDropper(md);
				d.setOccCount(new ConstOccCount(8));
				d.createRect(Arrays.asList(new Model[] { room.getModel() }));
			}
		});
		AppFixture.flush();
		// The group just made is read back from the selection; EditProps and NewAgentSeeds below
		// act on that selection.
		final EgressAgentComp group = md.selection.<EgressAgentComp>getSelected(EgressAgentComp.class)
				.iterator().next();
		// A fixed snapshot, so index i refers to the same agent before and after Randomize and its
		// undo.
		final List<EgressAgent> agents = new ArrayList<EgressAgent>(group.getMembers(EgressAgent.class));
		assertEquals(8, countWith(agents, first));

		// Properties...: half of the group gets the second profile
		assertTrue(EditProps.UI_HOOK.isEnabled());
		EditProps.UI_HOOK.run();
		final JDialog dlg = AppFixture.dialog("Edit Group Distributions");
		AppFixture.onEdt(new Runnable()
		{
			@SuppressWarnings("unchecked")
			public void run()
			{
				DistributionEditor<OccProfile> prof = AppFixture.find(dlg.getContentPane(), DistributionEditor.class);
				// Before the edit the whole group is on the first profile, so its share is 1.0.
				assertEquals(1.0, prof.getDistribution().get(first), 1e-9);
				Map<OccProfile, Double> half = new IdentityHashMap<OccProfile, Double>();
				half.put(first, 0.5);
				half.put(second, 0.5);
				// Half of 8 agents gives the 4 and 4 checked after OK; the editor is flagged
				// modified by hand because the change comes from code, not from its controls.
				prof.setDistribution(half);
				prof.setModified(true);
				((guiDialog) dlg).getButton(guiDialog.OK).doClick();
			}
		});
		AppFixture.flush();
		assertEquals(4, countWith(agents, first));
		assertEquals(4, countWith(agents, second));
		// One undo reverts the whole distribution edit, putting all eight agents back on the first
		// profile.
		Undo.UI_HOOK_UNDO.run();
		AppFixture.flush();
		assertEquals(8, countWith(agents, first));

		// Randomize: new seeds for every selected occupant; undo brings the old ones back
		long[] seeds = new long[agents.size()];
		// Records each agent's seed before Randomize, in the snapshot's order.
		for (int i = 0; i < seeds.length; ++i)
			seeds[i] = agents.get(i).getProfileSeed();
		assertTrue(NewAgentSeeds.UI_HOOK.isEnabled());
		NewAgentSeeds.UI_HOOK.run();
		AppFixture.flush();
		// Every seed must change; a new seed equal to the old one by chance would fail here.
		for (int i = 0; i < seeds.length; ++i)
			assertNotEquals(seeds[i], agents.get(i).getProfileSeed());
		Undo.UI_HOOK_UNDO.run();
		AppFixture.flush();
		for (int i = 0; i < seeds.length; ++i)
			assertEquals(seeds[i], agents.get(i).getProfileSeed());
	}
}
