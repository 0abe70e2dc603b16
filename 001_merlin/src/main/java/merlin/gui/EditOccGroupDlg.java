/*
 * Lets a user view and reshape, as fractions, how profiles and behaviors are spread over every
 * agent found inside a set of groups. load flattens the groups to agents, counts each profile and
 * behavior by object identity, turns the counts into fractions of the agent total and hands them
 * to two distribution editors, clearing their modified flags. save reuses the groups stored by
 * load, so load must run first, and it redistributes only the properties whose editor was changed.
 * All custom profiles share one placeholder entry, and after saving each agent given that
 * placeholder gets a custom profile again.
 */
package merlin.gui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import merlin.Intl;
import merlin.actions.OccGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.ConstantCurve;
import merlin.data.stat.ICurve;
import merlin.util.MerlinUtil;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;

public class EditOccGroupDlg extends guiDialog {

   private final MerlinData                          d_data;

   /**
    * Placeholder shown in the profile editor for every OccProfile.Custom; agents are matched
    * against it by reference, not by equality.
    */
   private final OccProfile.Custom                   d_customProf;

   private final DistributionEditor <Behavior>       d_behaviorDist;
   private final DistributionEditor <OccProfile>     d_profileDist;

   /**
    * Set by load and flattened again by save, so edits apply to the same groups that were loaded.
    */
   private       Collection<? extends EgressAgentComp> d_groups;

   public EditOccGroupDlg (Window window, MerlinData data)
   {
      super(window, Intl.__("Edit Group Distributions"), 9);

      d_data = data;

      d_customProf = new OccProfile.Custom();
      d_customProf.setName(Intl.__("<custom>"));

      d_behaviorDist = new DistributionEditor <Behavior>(data, Intl.__("Behavior"), data.behaviors, Behavior.class, null);
      d_profileDist = new DistributionEditor <OccProfile>(data, Intl.__("Profile"), data.profiles, OccProfile.class, null);

      GridBagHelper g = new GridBagHelper(getDialogPane());

      g.addRow(Intl.__("Profile:"), d_profileDist, 0, 1.);
      g.addRow(Intl.__("Behavior:"), d_behaviorDist, 0, 1.);
      g.finalizeRows();
   }

   static private <T> void incCount (Map<T, Integer> counts, T key)
   {
      Integer c = counts.get(key);
      if (c == null)
         counts.put(key, 1);
      else
         counts.put(key, c+1);
   }

   /**
    * Divides each count by total, e.g. counts 3 and 1 with total 4 give 0.75 and 0.25; with no
    * agents the counts map is empty, so nothing is divided by zero.
    */
   static private <T> Map<T, Double> convertToDist (Map<T, Integer> counts, int total)
   {
      Map<T,Double> dist = new IdentityHashMap<T, Double>();

      for (Map.Entry<T, Integer> entry : counts.entrySet())
      {
         dist.put(entry.getKey(), entry.getValue()/(double)total);
      }

      return dist;
   }

   public void load (Collection<? extends EgressAgentComp> groups)
   {
      d_groups = groups;

      Map<OccProfile, Integer> profCounts = new IdentityHashMap<OccProfile,Integer>();
      Map<Behavior, Integer> behCounts = new IdentityHashMap<Behavior, Integer>();

      final Collection<EgressAgent> agents = MerlinUtil.flatten(groups, EgressAgent.class);

      int total = agents.size();

      for (EgressAgent agent : agents)
      {
         OccProfile prof = agent.getProfile();
         // Folds every custom profile into the single placeholder, so three agents with three
         // distinct custom profiles count as one entry of 3.
         if (prof instanceof OccProfile.Custom)
            prof = d_customProf;

         Behavior beh = agent.getBehavior();
         
         incCount(profCounts, prof);
         incCount(behCounts, beh);                  
      }

      // The placeholder is offered as the first choice only when some loaded agent has a custom
      // profile.
      if (profCounts.containsKey(d_customProf))
      {
         List<OccProfile> available = new ArrayList<OccProfile>(d_profileDist.getAvailable());
         available.add(0, d_customProf);
         d_profileDist.setAvailable(available);
      }
      else
         d_profileDist.updateAvailable();
      
      Map<OccProfile, Double> profDist = convertToDist(profCounts, total);
      Map<Behavior, Double> behDist = convertToDist(behCounts, total);

      d_profileDist.setDistribution(profDist);
      d_behaviorDist.setDistribution(behDist);

      // Cleared after the distributions are set, so save changes nothing unless the user edits an
      // editor.
      d_profileDist.setModified(false);
      d_behaviorDist.setModified(false);

   }

   public void save ()
   {
      final Collection<EgressAgent> agents = MerlinUtil.flatten(d_groups, EgressAgent.class);

      if (d_behaviorDist.isModified())
         OccGenerator.distributeProperty(d_data, agents, d_behaviorDist.getDistribution(), EgressAgent.BEHAVIOR, true);
      
      if (d_profileDist.isModified())
      {
         Map<OccProfile, Double> dist = d_profileDist.getDistribution();

         // handle custom profiles
         Map<EgressAgent, OccProfile> custom = new IdentityHashMap<EgressAgent, OccProfile>();
         // Old profiles are recorded before distributeProperty overwrites them, so agents later
         // assigned the placeholder can recover what they had.
         if (dist.containsKey(d_customProf))
         {
            for (EgressAgent agent : agents)
               custom.put(agent, agent.getProfile());
         }
         
         OccGenerator.distributeProperty(d_data, agents, d_profileDist.getDistribution(), EgressAgent.PROFILE, true);
         
         // if assigned a custom profile, change that agent's profile to a custom one
         if (dist.containsKey(d_customProf))
         {
            for (EgressAgent agent : agents)
               if (agent.getProfile() == d_customProf)
               {
                  // An agent that already had a custom profile keeps that same object; any other
                  // gets a new custom copy of its former profile.
                  OccProfile prof = custom.get(agent);
                  if (prof instanceof OccProfile.Custom)
                     agent.setProfile(prof);
                  else
                     agent.setProfile(newCustomProfile(prof));
               }
         }

      }
   }

   static private UnitDouble getMax (OccProfile prof, Object prop)
   {
      // The property must hold an ICurve, or the cast throws ClassCastException.
      return ((ICurve)prof.getProperty(prop)).getMax();
   }
   
   static private OccProfile.Custom newCustomProfile (OccProfile prof0)
   {
      // Copies the base profile, then pins max velocity and diameter to constant curves at the
      // base curves' maxima, so the copy no longer varies those values.
      OccProfile.Custom prof = new OccProfile.Custom(prof0);
      prof.setProperty(OccProfile.PROP_NAME, "<custom>");
      prof.setProperty(OccProfile.PROP_MAXVEL, new ConstantCurve(getMax(prof0, OccProfile.PROP_MAXVEL)));
      prof.setProperty(OccProfile.PROP_DIAMETER, new ConstantCurve(getMax(prof0, OccProfile.PROP_DIAMETER)));
      return prof;
   }
}
