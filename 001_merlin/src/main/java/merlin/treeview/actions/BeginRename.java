/*
 * Menu action that starts in-place editing of one data object's node in the tree view so the user
 * can rename it. The node's path is looked up while the shared data's read lock is held.
 */
package merlin.treeview.actions;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.treeview.Model;
import merlin.treeview.TreeView;

import melvotra.gui.guiAction;

public class BeginRename extends guiAction
{

	private final TreeView d_treeView;

	private final IMerlinObj d_obj;

	public BeginRename(TreeView treeView, IMerlinObj obj)
	{
		super(Intl.__("Rename"));
		d_treeView = treeView;
		d_obj = obj;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		MerlinData data = MerlinApp.getApp().getData();
		MerlinApp.getApp().getData().beginRead();
		try
		{
			TreePath path = ((Model) (d_treeView.getModel())).getPath(d_obj);
			// When the model yields no path for the object, no editing starts and the action has
			// no effect.
			if (path != null)
			{
				d_treeView.startEditingAtPath(path);
			}
		}
		finally
		{
			data.endRead();
		}
	}
}
