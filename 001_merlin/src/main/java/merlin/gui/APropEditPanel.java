package merlin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import merlin.util.MerlinProps;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;

/// Base class for panels and dialogs intended to edit app properties.
/**
  * Using the MerlinProps.WeakRef, helps manage Merlin's complex web of observers and observed.
 * <p>
 *   Contains a set of helper methods providing a convenient and clean way to link up gui elements to props.
 * <p>                                                                                                     
 *   The order the GUI elements are added to the list are as follows:    
 * <ol>  
 * <li>{@link #removeAll()} Clears all GUI elements
 * <li>{@link #addSection(Component)} Calls {@link #addComponent(Component, int)} within each section
 * <li>{@link #addSeparator()} Adds a separator between big sections
 * <li>{@link #addDefaultTFAction(JTextField...)} adds a focus listener to the entire text field in question
 * </ol>                                                                                                   
 * 
 * Subclass use example:
 * <pre>
 *	JTextField tf;
 *	
 *	public NewPanel(){
 *  super(MProp.SOME_CHANGE);
 *	
 *		tf = new JTextField();
 *		tf.setText("test");
 *		
 *		addSection(new JLabel("Example label:"));
 *		addSection(tf);
 *		addDefaultTFAction(tf);
 *	
 *	}
 *	
 *	protected void updateToProps(MerlinProps p) {
 *		p.set(MProp.SOME_CHANGE, tf.getText());
 *	}
 *	
 *	protected void updateFromProps(MerlinProps p) {
 *		tf.setText(p.get(MProp.SOME_CHANGE).asString));
 *	}
 * 	</pre>
 *	If the MerlinProp object is changed, updateFromProps will be triggered automatically, and updateToProps when the focus of the text field is lost.
 * @param <PropType> Object type of the MerlinProps associated with this panel.
**/

public abstract class APropEditPanel<PropType extends MerlinProps> extends guiPanel implements Observer {


	/**
	 * Held through a weak reference so that this panel, as an observer, does not keep the props
	 * object alive; props() returns null once it is cleared or never set.
	 */
	private final MerlinProps.WeakRef<PropType> d_props = new MerlinProps.WeakRef<PropType>(this);
	/**
	 * Next free grid column; every component added goes into row 0 at this column, so the panel
	 * lays out left to right.
	 */
	private int d_col = 0;
	/**
	 * Counts sections added so far; the first section gets a larger top inset, and a separator is
	 * only added once a section exists.
	 */
	int d_numSections = 0;
	
	/**
	 * Changes that trigger updateFromProps; with none given, aPropChanged receives an empty array.
	 */
	private final Object [] d_interestingChanges;
	private final IPropEditCommand d_updateToCommand;
		
	/// Update props from panel
	protected void updateToProps(PropType props) {}
	
	/// Update panel from props
	protected void updateFromProps(PropType props) {}



	
	/**
	 * Basic implementation of observable interface.
	 * Calls updateFromProps with props when an interesting change was observed.
	**/
	public void update(Observable o, Object arg) {
		// if no props are set, or this panel is the source of the change, there's no need to update anything
		if (props() == null || props().wasSource(this)) return;

		// update panel from props if interesting changes were observed
		if (aPropChanged(d_interestingChanges)) updateFromProps(props());
	}

	
	/**
	  * Constructor initializes observable interface 
	 * @param interestingChanges	List of changes the PropEditPanel blindly observes for
	 */
	public APropEditPanel(Object ... interestingChanges){
		// All helper methods place components with GridBag constraints, so this layout must stay a
		// GridBagLayout.
		super(new GridBagLayout());
		d_interestingChanges = interestingChanges;
		d_updateToCommand = new IPropEditCommand(){

			// doCommit is true for focus loss, button actions and combo selection, and false for
			// each keystroke.
			public void updateProp(boolean doCommit) {
				if (props() == null) return;
				// Invalid data stops here, before pause, so props are left untouched.
				if (! validateData(doCommit, doCommit)) return;
				
				// update props based on panel's data. Unless committing, this panel is the source,
				// so it isn't updated again by its own change.
				APropEditPanel<?> source = doCommit ? null : APropEditPanel.this;
				// Pausing batches the edits from updateToProps into one change; a non-null source
				// lets update() skip the echo back to this panel while typing, but a commit
				// refreshes this panel too.
				props().pause(source);
				updateToProps(props());
				// Must follow updateToProps even when it writes nothing, or props stay paused.
				props().resume();
				
			}
		};
	}

	/**
	  * Gets the panel command that updates the props object
	 * @return	IPropEditCommand for this panel
	 */
	protected IPropEditCommand getUpdateToCommand(){
		// The same instance is shared by every default listener, so all controls funnel into one
		// updateToProps call.
		return d_updateToCommand;
	}
	
	
	public void setProps(PropType props){
		d_props.set(props);
		// Children are given the props before the null check, so clearing props here clears them
		// in nested panels as well.
		setChildProps(this, props);
		
		if (props == null) return;
		// Only the new props are read into the panel; nothing is written back to them.
		updateFromProps(props);
	}

	/**
	 * Traverses this container's children and sets the props if the child is a PropEditPanel.
	 * Called from setProps() above. Doesn't watch for component insertion and removal, so those components can 
	 * get out of sync if one of the containers changes.
	 * @param container
	 * @param props
	 */
	private static <T extends MerlinProps> void setChildProps(Container container, T props){
		Component c;
		for (int i = 0, n = container.getComponentCount(); i < n; ++i){
			c = container.getComponent(i);
			// A nested panel's own setProps recurses into its children, so its subtree is not
			// walked again here.
			if (c instanceof APropEditPanel<?>) ((APropEditPanel<T>)c).setProps(props);
			else if (c instanceof Container) setChildProps((Container)c, props);
		}
	}

	public PropType props(){ return d_props.val(); }

	/**
	 * Both helpers dereference props() directly and fail if no props are set; callers need to
	 * check props() first, as update() does.
	 */
	protected boolean propChanged(Object change){ return props().propChanged(change); }
	protected boolean aPropChanged(Object... changes){ return props().aPropChanged(changes); }



	
	// **** helper methods: GUI initializers, action listeners etc


	@Override
	public void removeAll(){
		// Counters are reset with the components so the next addSection starts again at column 0
		// with the first-section inset.
		super.removeAll();
		d_numSections = 0;
		d_col = 0;
	}
	
	protected void add(guiPanel GUIPanel, JComponent component, int xPos, int yPos, int top, int left, int bottom, int right){
		// Unlike the section helpers, this places the component at explicit coordinates in the
		// given panel and does not advance d_col.
		GridBagUtil.add(GUIPanel, component, xPos, yPos, 1, 1, top, left, bottom, right, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
	}
	
	/**
	 * Adds a component to the next section of this panel, preceded by a leading strut for the first column.
	 */
	protected void addSection(Component component){
		if (d_col == 0){
			// The 16-pixel leading strut takes column 0, so the first real section lands in column
			// 1.
			GridBagUtil.add(this, Box.createHorizontalStrut(16), d_col++, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.CENTER);
		}
		// First section gets a 12-pixel top inset, later ones 6.
		addComponent(component, (d_numSections == 0) ? 12 : 6);
		d_numSections++;
	}
	
	/**
	 * Optionally adds a separator between 2 sections of this panel.
	 */
	protected JSeparator addSeparator(){
		JSeparator sep=null;
		// A separator before any section is skipped and null is returned, so callers must allow
		// for null.
		if (d_numSections > 0) {
			sep = new JSeparator(SwingConstants.VERTICAL);
			addComponent(sep, 6);
		}
		return sep;
	}

	/**
	 * Adds a component to this panel at the next x-position, stretched vertically,
	 * followed by horizontal glue.
	 */
	private void addComponent(Component component, int top){
		GridBagUtil.add(this, component, d_col++, 0, 1, 1, 0, top, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.CENTER);
	    // Glue after every component soaks up extra width so that sections stay packed to the
	    // left.
	    GridBagUtil.addHorizontalGlue(this);
	}
	
	/**
	 * Adds the default update command as listener to the list of text fields
	 * @param ctls	Text fields to update prop listeners
	 */
	protected void addDefaultTFAction(JTextField... ctls){
		addDefaultTFAction(true, ctls);
	}
	
	
	/**
	 * Adds a list of listeners for lost of focus and (optionally) each keystroke
	 * @param includeKeys	Add listener for each keystroke that alters {@link #props()} when focus is has not been lost
	 * @param ctls		Text fields to update prop listeners
	 */
	protected void addDefaultTFAction(boolean includeKeys, JTextField... ctls){
		for (JTextField tf : ctls){
			addTFAction(tf, includeKeys, d_updateToCommand);
		}
	}
	
	/**
	 * Adds a list of listeners with additional, custom commands for a given text field
	 * @param tf The text field to alter on various writes and/or losses of focus
	 * @param includeKeys	Add listener for each keystroke that alters {@link #props()} when focus is has not been lost
	 * @param cmd	New additional {@link IPropEditCommand}(s) to apply
	 */
	protected void addTFActions(JTextField tf, boolean includeKeys, IPropEditCommand ... cmd){
		
		for (IPropEditCommand c : cmd){
			addTFAction(tf, includeKeys, c);
		}
		//add a default one too
		addTFAction(tf, includeKeys, d_updateToCommand);
	}
	
	/**
	 * Lowest method for adding actions to a text field when set or written
	 * @param tf The text field to alter on various writes and/or losses of focus
	 * @param includeKeys	Add listener for each keystroke that alters {@link #props()} when focus is has not been lost
	 * @param cmd	New additional {@link IPropEditCommand} to apply
	 */
	protected void addTFAction(JTextField tf, boolean includeKeys, final IPropEditCommand cmd){
		if (includeKeys){
			// keyReleased fires once per key, including keys that do not change text, and never
			// commits.
			tf.addKeyListener(new KeyAdapter(){ public void keyReleased(KeyEvent e){ cmd.updateProp(false); } });
		}		
		// Temporary focus loss, such as to a popup or another window, does not commit; only a real
		// move of focus does.
		tf.addFocusListener(new FocusAdapter(){ public void focusLost(FocusEvent e){ if (! e.isTemporary()) cmd.updateProp(true); } });
	}
	
	/**
	 * Initializes a value field with a few GUI preferences and then adds default focus/key listeners
	 * @param <T>	Subclass of JTextField.
	 * @param ctl	Control to add and init
	 * @param cmd	Additional commands to apply
	 * @return same control compiled to T
	 */
	protected  <T extends JTextField> T initValueField(T ctl, IPropEditCommand ... cmd){ return initValueField(ctl, true, cmd); }
	
	
	/**
	 * Initializes a value field with a few GUI preferences and then adds default and additional focus/key listeners
	 * @param <T>	Subclass of JTextField.
	 * @param ctl	Control to add and init
	 * @param includeKeys	Add listener for each keystroke that alters {@link #props()} when focus is has not been lost
	 * @return same control compiled to T
	 */
	protected  <T extends JTextField> T initValueField(T ctl, boolean includeKeys, IPropEditCommand ... cmd){
		// The preferred height is 2 pixels less than the field's own default; for example 20
		// becomes 18.
		Dimension dim = ctl.getPreferredSize(); dim.height -= 2; ctl.setPreferredSize(dim);
		((JTextField)ctl).setColumns(7);
		// Listeners are added after sizing, so custom commands come before the default update
		// command.
		addTFActions(ctl, includeKeys, cmd);
		
		return ctl;
	}
	
	/**
	 * Adds an action listener ala {@link #addDefaultTFAction}
	 * @param ctls Buttons to add a listener to
	 */
	protected void addDefaultListener(AbstractButton ... ctls){
		for (AbstractButton ab : ctls){
			addActionListener(ab, d_updateToCommand);
		}
	}
	
	/**
	 * Adds an action listener ala {@link #addTFActions}
	 * @param ab Button to add action listeners to
	 * @param cmd New additional {@link IPropEditCommand}(s) to apply
	 */
	protected void addActionListeners(AbstractButton ab, IPropEditCommand ... cmd){
		for (IPropEditCommand c : cmd){
			addActionListener(ab, c);
		}
		//add default comamnd
		addActionListener(ab, d_updateToCommand);
	}
	
	/**
	 * Adds an action listener ala {@link #addTFAction}
	 * @param ab Button to add action listener to
	 * @param cmd New additional {@link IPropEditCommand} to apply
	 */
	protected void addActionListener(AbstractButton ab, final IPropEditCommand cmd){
		// Each action commits at once, since a button press has no partial state.
		ab.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ cmd.updateProp(true); } });
	}

	
	protected <T extends JComboBox> T initComboBox(T ctl){
		Dimension dim = ctl.getPreferredSize(); dim.height -= 2; ctl.setPreferredSize(dim);

		ctl.addItemListener(new ItemListener(){
			
			public void itemStateChanged(ItemEvent e) {
				// A change of selection fires DESELECTED for the old item and SELECTED for the new
				// one; reacting only to SELECTED updates once.
				if (e.getStateChange() == ItemEvent.SELECTED) d_updateToCommand.updateProp(true);
			}					
		});
		
		return ctl;
	}
	
	
	/**
	 * Generic setup for all buttons. Reduces the height of plain buttons and adds action listeners
	 * @param ctl		Button to set up
	 * @param cmd		Additional commands to apply through new action listeners
	 * @return		The same button as a <T>
	 */
	protected <T extends AbstractButton> T initButton(T ctl, IPropEditCommand ... cmd){
		if (ctl instanceof JButton) {
			// Only plain buttons lose 4 pixels of height; check boxes and radio buttons keep their
			// size.
			Dimension dim = ctl.getPreferredSize(); dim.height -= 4; ctl.setPreferredSize(dim);
		}
		addActionListeners((AbstractButton)ctl, cmd);		
		return ctl;
	}
	
}
