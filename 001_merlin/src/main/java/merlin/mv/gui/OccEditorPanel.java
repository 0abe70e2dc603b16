/*
 * Edits the occupant profile and behavior of the selected egress agents. bind stores the agents
 * and fills the profile combo from the data's profiles. Each profile edit (a combo choice, Enter
 * or focus loss in the speed or size field, a colour change, an accepted model dialog) ends in
 * saveProfile, which writes one profile to all bound agents as a single undo step. initCombo
 * detaches the combo's item listener while it refills the list, so rebuilding never writes back;
 * data events on the OccProfile channel trigger that rebuild. The behavior combo is kept in step
 * with the agents by a separate property connection that uses a semaphore as a re-entry guard.
 */
package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.ConstantCurve;
import merlin.data.stat.ICurve;
import merlin.data.stat.Urn;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.OccModelChooser;
import merlin.util.MerlinUtil;
import merlin.util.OccProfileListCellRenderer;
import merlin.util.OccProfileNameComparator;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagUtil;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class OccEditorPanel extends SelectionEditorPanel.AEditorPanel 
	implements ItemListener,IEventObserver,Observer
{
	/**
	 * Sentinel first entry of the combo, compared by identity in saveProfile and update(Events);
	 * it is never written to an agent, since saveProfile builds a fresh Custom profile from the
	 * fields instead.
	 */
	private final OccProfile PROF_CUSTOM = new OccProfile.Custom();

	private MerlinData			d_md;

   private guiComboBox<OccProfile>        d_cbProfiles;

	private guiComboBox<Behavior>	 d_behaviorCB;

   private MerlinUDF	          d_fldSpeed, d_fldSize;
   private ColorButton	          d_btnColor;
	private JButton				 d_btnModel;
	private OccModelChooser		 d_modelChooser;

	/**
	 * Agents currently being edited; null before bind and after release, and saveProfile does
	 * nothing while it is null or empty.
	 */
	private Collection<ICompElement> 		d_objs;

	public OccEditorPanel(MerlinData md)
	{
		d_md = md;

		PROF_CUSTOM.setProperty(OccProfile.PROP_NAME,Intl.__("<custom>"));

      guiLabel lblProfile = new guiLabel(Intl.__("Profile:"));
      DefaultComboBoxModel model = new DefaultComboBoxModel();
      d_cbProfiles = new guiComboBox<OccProfile>(model);
      d_cbProfiles.setRenderer(new OccProfileListCellRenderer());

		guiLabel lblBehavior = new guiLabel(Intl.__("Behavior:"));
		lblBehavior.setToolTipText(Intl.__("Control occupant behavior."));
		d_behaviorCB = new MerlinComboBox<Behavior>(d_md,Behavior.class);
		addConnection(new BehaviorPropConnection(d_behaviorCB));

      guiLabel lblSpeed = new guiLabel(Intl.__("Speed:"));
		lblSpeed.setToolTipText(Intl.__("Maximum velocity"));
      d_fldSpeed = new MerlinUDF(5);
      new FieldListener(d_fldSpeed);
      
      guiLabel lblSize = new guiLabel(Intl.__("Size:"));
		lblSize.setToolTipText(Intl.__("Shoulder width (diameter)"));
      d_fldSize = new MerlinUDF(6);
      new FieldListener(d_fldSize);
      
		guiLabel lblColor = new guiLabel(Intl.__("Color:"));
		lblColor.setToolTipText(Intl.__("Color used to draw occupants"));
      d_btnColor = new ColorButton();
      d_btnColor.addObserver(this);

		guiLabel lblModel = new guiLabel(Intl.__("3D Model:"));
		lblModel.setToolTipText(Intl.__("3D model used to show this occupant."));
		d_modelChooser = new OccModelChooser(MerlinApp.getApp().getMainFrame(),MerlinUtil.get3dModelChoices());
		d_btnModel = new JButton(Intl.__("Edit..."));
		d_btnModel.addActionListener(new OccModelChooserListener());

		guiPanel panel = new guiPanel(new GridBagLayout());

		// Two-row grid: profile and behavior take columns 0-1 of rows 0 and 1; once row has
		// reached 2, row-2 and row-1 place speed (cols 2-3) and 3D model (cols 4-5) on row 0, and
		// size (cols 2-3) and colour (cols 4-5) on row 1.
		int row = 0, col = 0;
		add(panel,lblProfile,   col++,row,0, 12,6, 12);
      GridBagUtil.add(panel,d_cbProfiles, col++, row++, 1,1, 0,0, 6, 12,GridBagConstraints.HORIZONTAL,0,0,GridBagConstraints.WEST);

		col = 0;
		add(panel,lblBehavior,col++,row,0, 12, 0,12);
		GridBagUtil.add(panel,d_behaviorCB, col++,row++, 1,1, 0,0, 0,12,GridBagConstraints.HORIZONTAL,1,0,GridBagConstraints.WEST);

		add(panel,lblSpeed,   col++,row-2,0, 0, 6,12);
		add(panel,d_fldSpeed, col++,row-2,0, 0, 6,12);

		col = 2;
		add(panel,lblSize,    col++,row-1,0, 0, 0,12);
		add(panel,d_fldSize,  col++,row-1,0, 0, 0,12);

		add(panel,lblColor,   col++,row-1,0, 0, 0,12);
		add(panel,d_btnColor, col++,row-1,0, 0, 0,12);

		col = 4;
		add(panel,lblModel,   col++,row-2,0, 0, 6,12);
		add(panel,d_btnModel, col++,row-2,0, 0, 6,12);

		setLayout(new BorderLayout());
		add(panel,BorderLayout.CENTER);

		d_md.getEvents().addObserver(this);
	}

	/**
	 * Saves whatever the combo currently shows; with PROF_CUSTOM selected this captures the
	 * present speed, size, colour and model values.
	 */
	public void fieldChanged()
	{
      saveProfile((OccProfile)d_cbProfiles.getSelectedItem());
	}

	// Called when the colour button changes.
	@Override
	public void update(Observable o, Object arg)
	{
		fieldChanged();
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		// A selection change also fires DESELECTED for the old item; ignoring it makes each change
		// save once.
		if(e.getStateChange() != ItemEvent.SELECTED)
			return;
		// Fields are refreshed first because saveProfile reads them when PROF_CUSTOM is the
		// selection.
		updateFields((OccProfile)d_cbProfiles.getSelectedItem());
		saveProfile((OccProfile)d_cbProfiles.getSelectedItem());
	}

   private void initCombo(Object profile)
   {
      // Detached so that emptying and refilling the model here does not reach itemStateChanged and
      // save; it is reattached at the end.
      d_cbProfiles.removeItemListener(this);

      DefaultComboBoxModel model = (DefaultComboBoxModel)d_cbProfiles.getModel();
      model.removeAllElements();

      // PROF_CUSTOM is always index 0, followed by the profiles in name order; the TreeSet keeps
      // only one of any profiles whose names compare equal.
      model.addElement(PROF_CUSTOM);

      // Sort profiles by name.
      SortedSet<OccProfile> profiles = new TreeSet<OccProfile>(new OccProfileNameComparator());
      profiles.addAll(d_md.profiles.getMembers(OccProfile.class));

		for(OccProfile prof : profiles)
         model.addElement(prof);

      // Null or NON_UNIFORM leaves nothing selected, with speed and size blanked and read-only,
      // the colour shown light grey and both buttons disabled.
      if(profile == null || profile == ICompElement.NON_UNIFORM)
      {
         d_cbProfiles.setSelectedIndex(-1);
			updateFields(null);
      }
      else
      {
			// contains is judged by the name comparator, so a profile whose name matches a listed
			// one counts as listed.
			if(profiles.contains(profile)) // one of the listed profiles
			{
				model.setSelectedItem(profile);
				updateFields((OccProfile)profile);
			}
			else // not a listed profile, show as custom
			{
				// Any other profile, such as an agent's own Custom instance, is shown under the
				// PROF_CUSTOM entry while the fields display that profile's values.
				model.setSelectedItem(PROF_CUSTOM);
				updateFields((OccProfile)profile);
			}
      }

      d_cbProfiles.addItemListener(this);
   }

	private void saveProfile(OccProfile profile)
	{
		if(d_objs == null || d_objs.isEmpty() || profile == null)
			return;

		MerlinData md = Composite.getDomain(d_objs);
		assert(md != null);
		// Data updates are paused for the whole write and resumed only after Undo.end; the chain
		// break keeps this save a separate undo step.
		md.pauseUpdates();

		// Undo support
		Undo.begin(Intl.__("Save Profile"));
		Undo.insertEntry_breakChain(md); // don't allow it to be combined with ANY undo entries

		// A custom selection becomes a new Custom profile with constant speed and diameter curves;
		// colour is scaled from 0-255 to 0-1, so (255,128,0) is stored as (1.0, 0.502, 0.0).
		if(profile == PROF_CUSTOM)
      {
         OccProfile cp = new OccProfile.Custom();
			cp.setProperty(OccProfile.PROP_NAME,"<custom>");
         cp.setProperty(OccProfile.PROP_MAXVEL,   new ConstantCurve((UnitDouble)d_fldSpeed.getValue()));
         cp.setProperty(OccProfile.PROP_DIAMETER, new ConstantCurve((UnitDouble)d_fldSize.getValue()));
			Color c = d_btnColor.getColor();
			cp.setProperty(OccProfile.PROP_COLOR,new Point3f(c.getRed() / 255f,c.getGreen() / 255f,c.getBlue() / 255f));
			cp.setProperty(OccProfile.PROP_OCCMODEL,new Urn(d_modelChooser.getSelectedModels()));

			Composite.setProperty(EgressAgent.PROFILE,cp,d_objs);
      }
      else
			Composite.setProperty(EgressAgent.PROFILE,profile,d_objs);

		// Undo support
		Undo.end(md);

		md.resumeUpdates();
	}

	/**
	 * Three display modes: null clears and locks the fields; a Custom profile shows the maxima of
	 * its curves as editable values; a predefined profile shows each curve's text read-only.
	 * Colour and model buttons are enabled only for Custom.
	 */
	private void updateFields(OccProfile profile)
	{
		boolean custom = (profile instanceof OccProfile.Custom);
		boolean name_only = (profile == null);

		d_btnColor.setEnabled(custom);
		d_btnModel.setEnabled(custom);

		if(name_only)
		{
			// No single profile, clear the fields.
			setUDFToText(d_fldSpeed,"");
			setUDFToText(d_fldSize,"");
			d_btnColor.setColor(Color.LIGHT_GRAY);
		}
		else if(custom)
		{
			ICurve c = (ICurve)profile.getProperty(OccProfile.PROP_MAXVEL);
			ICurve d = (ICurve)profile.getProperty(OccProfile.PROP_DIAMETER);
			d_fldSpeed.setValue(c.getMax());
			d_fldSize.setValue(d.getMax());
			d_fldSpeed.setEditable(true);
			d_fldSize.setEditable(true);
			Point3f color = (Point3f)profile.getProperty(OccProfile.PROP_COLOR);
			// The float Color constructor takes the 0-1 components that saveProfile stores.
			d_btnColor.setColor(new Color(color.x,color.y,color.z));
			Urn model = (Urn)profile.getProperty(OccProfile.PROP_OCCMODEL);
			d_modelChooser.selectModels(model.getValues(),false);
		}
		else // predefined profile
		{
			ICurve c = (ICurve)profile.getProperty(OccProfile.PROP_MAXVEL);
			ICurve d = (ICurve)profile.getProperty(OccProfile.PROP_DIAMETER);
			setUDFToText(d_fldSpeed,c.toString());
			setUDFToText(d_fldSize, d.toString());
			Point3f color = (Point3f)profile.getProperty(OccProfile.PROP_COLOR);
			d_btnColor.setColor(new Color(color.x,color.y,color.z));
			Urn model = (Urn)profile.getProperty(OccProfile.PROP_OCCMODEL);
			d_modelChooser.selectModels(model.getValues(),false);
		}
	}	

	/**
	 * The text is registered as a special value only around setText and removed right after, then
	 * the field is locked, so nothing typed there is saved.
	 */
	private void setUDFToText(guiValueField udf, String text)
	{
		udf.addSpecialValue(text,new UnitDouble(0.0,Unit.ONE));
		udf.setText(text);
		udf.removeSpecialValue(text);
		udf.setEditable(false);
	}

   @Override
   @SuppressWarnings("unchecked")
	public void bind(Collection<ICompElement> objs)
	{
		super.bind(objs);

		d_objs = objs;
		
		// The agents' combined profile chooses the combo entry and the field values.
		initCombo(Composite.getProperty(EgressAgent.PROFILE, objs));
	}

   @Override
	public void release()
   {
      super.release();

      d_objs = null;
      DefaultComboBoxModel model = (DefaultComboBoxModel)d_cbProfiles.getModel();
      model.removeAllElements();
   }


	/*
	 * EVENTS
	 */

	@Override
	public void update(Events e)
	{
		// Only events touching the OccProfile channel rebuild the combo, keeping the current
		// selection where it is still listed.
		if(!e.getAffectedChannels(OccProfile.class).isEmpty()) {
			Object profile = d_cbProfiles.getSelectedItem();
			// With PROF_CUSTOM showing, the agents' actual profile is read again so the rebuilt
			// combo displays their custom values rather than the sentinel's.
			if(profile == PROF_CUSTOM && d_objs != null) {
				profile = Composite.getProperty(EgressAgent.PROFILE,d_objs);
			}
			initCombo(profile);
		}
	}

	// Other UI Classes

	private class FieldListener extends AbstractAction implements FocusListener
	{
		private guiValueField d_fld;

		/**
		 * Focus loss and the Enter key both route to actionPerformed; the registrations on the
		 * field keep this listener reachable, so the caller need not store it.
		 */
		public FieldListener(guiValueField fld)
		{
			d_fld = fld;
			d_fld.addFocusListener(this);

			KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0);
			d_fld.getInputMap().put(enter,"enter");
			d_fld.getActionMap().put("enter",this);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// On valid input the profile is saved, otherwise the field is reset; in either case
			// the text is then selected.
			if(d_fld.validateData(false, true))
				OccEditorPanel.this.fieldChanged();
			else
				d_fld.setValue(d_fld.getValue()); // reset to original value!

			d_fld.selectAll();
		}

		@Override
		public void focusGained(FocusEvent e)
		{
		}

		@Override
		public void focusLost(FocusEvent e)
		{
			// Read-only or disabled fields, as shown for a predefined profile, skip the save so
			// merely leaving them does not rewrite the agents' profile.
			if(d_fld.isEditable() == false || d_fld.isEnabled() == false)
				return;

			actionPerformed(null);
		}
	}

   private class OccModelChooserListener implements ActionListener
   {
		@Override
      public void actionPerformed(ActionEvent e)
			{
         // The prior model selection is kept so that any dialog result other than 1 restores it
         // and saves nothing.
         Collection old = d_modelChooser.getSelectedModels();
         if(d_modelChooser.doModal() == 1)
            OccEditorPanel.this.fieldChanged();
         else
				d_modelChooser.selectModels(old,false);
      }
   }
   
   private static class BehaviorPropConnection extends SelectionEditorPanel.APropConnection<guiComboBox<Behavior>>
    {
       /**
        * One permit used as a non-blocking re-entry guard: while initFromProp or setProp holds it,
        * the other returns at once via tryAcquire.
        */
       private Semaphore d_lock = new Semaphore(1);
       
       public BehaviorPropConnection(guiComboBox<Behavior> control)
       {
          super(EgressAgent.BEHAVIOR,control);
          
          control.addItemListener(new ItemListener()
          {
				@Override
             public void itemStateChanged(ItemEvent e)
				{
                if(e.getStateChange() == ItemEvent.SELECTED)
                   onControlChanged();
             }
          });
          MerlinApp.getApp().getData().getEvents().addObserver(this);
       }

       @SuppressWarnings("unchecked")
       @Override
       public void initFromProp(Object key, Collection<ICompElement> objs, guiComboBox<Behavior> ctrl)
       {
          // Prevent ctrl state changes from notifying us of our changes.
          if(d_lock.tryAcquire() == false)
             return;
          
          Object prop = Composite.getProperty(EgressAgent.BEHAVIOR, objs);
          // Any result that is not a Behavior, such as null or a marker for differing agents,
          // clears the selection.
          ctrl.setSelectedItem(prop instanceof Behavior ? (Behavior)prop : null);

          d_lock.release();
       }

       @Override
       public void setProp(Object key, Collection<ICompElement> objs, guiComboBox<Behavior> ctrl)
       {
          if(d_lock.tryAcquire() == false)
             return;

          Behavior selected = (Behavior)ctrl.getSelectedItem();
          // A null selection releases the guard and returns before any undo entry is opened.
          if(selected == null)
          {
             d_lock.release();
             return;
          }

          // Undo support
			MerlinData md = Composite.getDomain(objs);
			assert(md != null);
			Undo.begin(Intl.__("Edit Behavior"));
			Undo.insertUndoEntry_propRestore(md,objs,key);
          
          // Goes to the three-argument overload, which writes the value to every object through
          // Composite.setProperty.
          setProp(key, objs,selected);
            	
			Undo.end(md);
          
          d_lock.release();
       }

       @Override
       public void setProp(Object key, Collection<ICompElement> objs, Object data)
       {
          Composite.setProperty(key,data,objs);
       }
    }
}
