/*
 * Opens the occupant profiles dialog over the data's profiles, optionally preselecting one
 * profile. A CompositeManager gives the dialog a view of the profiles composite sorted by name.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.ManagerDlg;
import merlin.gui.ProfilesDlg;

public class EditProfiles extends AMerlinOp implements MerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new EditProfiles(), Intl.__("Edit &Profiles..."));

	public void run(MerlinApp app, MerlinData data)
	{
		editProfile(app, data, null);
	}

	/**
	 * p may be null, as run passes it, meaning no profile is preselected; EditProps instead passes
	 * the first selected profile.
	 */
	public static void editProfile(MerlinApp app, MerlinData data, OccProfile p)
	{
		ProfilesDlg profDlg = new ProfilesDlg(app.getMainFrame(), app.getUnitSystem());
		Comparator<OccProfile> profCmp = new Comparator<OccProfile>()
		{
			public int compare(OccProfile o1, OccProfile o2)
			{
				// Compares case-insensitively on the PROP_NAME property, so the name property must
				// hold a String for the cast to succeed.
				return ((String)o1.getProperty(OccProfile.PROP_NAME)).compareToIgnoreCase((String)o2.getProperty(OccProfile.PROP_NAME));
			}
		};
		profDlg.init(data, new CompositeManager(data.profiles, profCmp), p);
		profDlg.doModal();
	}

	public static class CompositeManager implements ManagerDlg.IManager<OccProfile>
	{
		private Composite d_objs;
		private Comparator d_cmp;

		public CompositeManager(Composite comp, Comparator<OccProfile> cmp)
		{
			d_objs = comp;
			d_cmp = cmp;
		}

		public String describe(OccProfile profToDescribe)
		{
			return profToDescribe.getName();
		}

		/**
		 * Copies the members into a new list before sorting, so the composite's own order is
		 * untouched; for example, "beta" and "Alpha" come back as "Alpha", "beta".
		 */
		public Collection getSorted()
		{
			ArrayList<OccProfile> list = new ArrayList<OccProfile>(d_objs.getMembers());
			Collections.sort(list, d_cmp);
			return list;
		}

		/**
		 * Counts the composite's members directly rather than a sorted copy.
		 */
		public int size()
		{
			return d_objs.getMembers().size();
		}
	}
}
