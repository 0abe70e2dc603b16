/*
 * Asks for a parent group and a name for a new group. The parent list comes from a NodeComboModel
 * rooted at the given collection with the roots included, and it lists objects of the searched
 * type reached only through other objects of that type. The initial parent is groupInit when
 * given. Otherwise it is the first object of that type among the current selection and its
 * children, and with no such object nothing is preselected.
 */
package merlin.gui;

import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class NewGroupDlg<T extends IMerlinObj> extends guiDialog
{
	private MerlinData d_mediator;
	private NodeComboBox<T> d_group;
	private guiTextField d_newGroupFld;
	
	public NewGroupDlg(JFrame parent, MerlinData data, final Collection<? extends T> obstacles,
			T groupInit, final Class<T> typeToSearchFor, String newGroupNameInit)
	{
		super(parent, Intl.__("Create Group"), 9);
		
		d_mediator = data;
		d_newGroupFld = new guiTextField(newGroupNameInit);
		
		T groupBuf = null;
		if(groupInit != null)
			groupBuf = groupInit;
		else{
			Collection<T> selcomps = data.selection.getSelectedWithChildren(typeToSearchFor);
			if(!selcomps.isEmpty())
				groupBuf = selcomps.iterator().next();
		}
		
		NodeComboModel.RootFinder<T> rootFinder = new NodeComboModel.RootFinder<T>(){
			// Hands back the same captured collection each time the model rebuilds its list, so
			// the contents at rebuild time decide the choices.
			public Collection<? extends T> getRoots(MerlinData data){ return obstacles; }
			public boolean includeRoot(){ return true; }
		};
		
		NodeComboModel<T> groups = new NodeComboModel<T>(d_mediator, typeToSearchFor, rootFinder);
		d_group = new NodeComboBox<T>(groups);
		if(groupBuf != null) d_group.setSelectedNode(groupBuf);
		
		guiPanel p = getDialogPane();
		p.setLayout(new GridBagLayout());
		
		int row = 0;
		GridBagUtil.add(p, new guiLabel(Intl.__("Parent Group") + ":"), 0, row, 1, 1, 0, 0, 0, 0, 0, 0, 0, 17);
		GridBagUtil.add(p, d_group, 1, row++, 1, 1, 0, 6, 0, 0, 1, 1, 1, 17);
		GridBagUtil.add(p, new guiLabel(Intl.__("Group Name") + ":"), 0, row, 1, 1, 6, 0, 0, 0, 0, 0, 0, 17);
		GridBagUtil.add(p, d_newGroupFld, 1, row, 1, 1, 6, 6, 0, 0, 1, 1, 1, 17);
	}
	
	public T getParentGroup(){ return d_group.getSelectedNode(); }
	
	public String getNewGroupName(){ return d_newGroupFld.getText(); }
	
	/**
	 * Rejects only an exactly empty name, so a name of spaces passes. On failure it shows a
	 * message box and calls requestFocusHack before returning false.
	 */
	public boolean validateData(boolean showMessages, boolean isFormAndNew){
		if(!super.validateData(showMessages, isFormAndNew))
			return false;
		
		String newgroupname = getNewGroupName();
		if(newgroupname.equals("")){
			showMessageBox(Intl.__("Error: Please enter a name for the group."));
			requestFocusHack();
			return false;
		}
		
		return true;
	}
}
