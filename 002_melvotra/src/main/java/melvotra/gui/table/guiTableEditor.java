/*
 * Wraps a guiTable in a scroll pane and adds, according to the option bits, a row-number header
 * and buttons for the table's row commands and for cut, copy and paste. A single updateState
 * method keeps the buttons and the header current. It runs once at the end of the constructor and
 * again on every model change, selection change or model replacement. The one model listener is
 * moved from the old model to the new one when the table's "model" property changes, so edits to a
 * replaced model still reach updateState.
 */
package melvotra.gui.table;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import melvotra.Intl;
import melvotra.gui.Command;
import melvotra.gui.guiPanel;

/**
 * A guiTable in a scroll pane with, as the options ask, row numbers beside it and buttons for its
 * row and clipboard commands. The buttons follow the selection and the table's sort.
 *
 * Options (ORed): ROW_HEADER, INSERT_BUTTON, REMOVE_BUTTON, MOVE_BUTTONS (up and down),
 * CLIPBOARD_BUTTONS (cut, copy, paste).
 */
public class guiTableEditor extends guiPanel
{
	/**
	 * Option bits are tested with & in the constructor and can be ORed; e.g. ROW_HEADER |
	 * MOVE_BUTTONS = 18 gives row numbers plus the up and down buttons.
	 */
	public static final int ROW_HEADER = 2;
	public static final int INSERT_BUTTON = 4;
	public static final int REMOVE_BUTTON = 8;
	public static final int MOVE_BUTTONS = 16;
	public static final int CLIPBOARD_BUTTONS = 32;

	private final guiTable d_table;
	private final JScrollPane d_scroll;
	/**
	 * Null unless ROW_HEADER was given; updateState checks for null before using it.
	 */
	private guiRowHeader d_rowHeader;
	/**
	 * Each button stays null when its option bit is absent, and updateState skips null buttons.
	 */
	private JButton d_insertBtn, d_removeBtn, d_upBtn, d_downBtn;

	public guiTableEditor(guiTable table, int options)
	{
		super(new BorderLayout(6, 6));
		d_table = table;

		d_scroll = new JScrollPane(table);
		// The width is the table's preferred width plus 30, but at least 300: a 250-wide table
		// gives 300 and a 400-wide one gives 430. The height is fixed at 200.
		d_scroll.setPreferredSize(new Dimension(Math.max(300, table.getPreferredSize().width + 30), 200));
		if ((options & ROW_HEADER) != 0)
		{
			d_rowHeader = new guiRowHeader(table);
			d_scroll.setRowHeaderView(d_rowHeader);
		}
		add(d_scroll, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		if ((options & INSERT_BUTTON) != 0)
			buttons.add(d_insertBtn = cmdButton(table.getInsertRowCommand()));
		if ((options & REMOVE_BUTTON) != 0)
			buttons.add(d_removeBtn = cmdButton(table.getRemoveRowCommand()));
		if ((options & MOVE_BUTTONS) != 0)
		{
			buttons.add(d_upBtn = cmdButton(table.getMoveRowUpCommand()));
			buttons.add(d_downBtn = cmdButton(table.getMoveRowDownCommand()));
		}
		if ((options & CLIPBOARD_BUTTONS) != 0)
		{
			buttons.add(button(Intl.__("Cut"), new Runnable() { public void run() { d_table.cut(); } }));
			buttons.add(button(Intl.__("Copy"), new Runnable() { public void run() { d_table.copy(); } }));
			buttons.add(button(Intl.__("Paste"), new Runnable() { public void run() { d_table.paste(); } }));
		}
		// The button bar is added only if some option created a button, so no empty strip is left
		// at the bottom.
		if (buttons.getComponentCount() > 0)
			add(buttons, BorderLayout.SOUTH);

		// Held in a final local so that the property listener can remove this same instance from a
		// replaced model.
		final TableModelListener modelListener = new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				updateState();
			}
		};
		table.getModel().addTableModelListener(modelListener);
		// follow a model replaced later
		table.addPropertyChangeListener("model", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if (evt.getOldValue() instanceof TableModel)
					((TableModel)evt.getOldValue()).removeTableModelListener(modelListener);
				if (evt.getNewValue() instanceof TableModel)
					((TableModel)evt.getNewValue()).addTableModelListener(modelListener);
				updateState();
			}
		});
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				updateState();
			}
		});
		// Sets the buttons' enabled state before any event has arrived.
		updateState();
	}

	private JButton cmdButton(final Command cmd)
	{
		return button(cmd.name(), new Runnable()
		{
			public void run()
			{
				cmd.execute();
				// Returns focus to the table so keyboard work can go on after a button click.
				d_table.requestFocusInWindow();
			}
		});
	}

	private static JButton button(String name, final Runnable r)
	{
		JButton b = new JButton(name);
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				r.run();
			}
		});
		return b;
	}

	/** Enables the buttons that can act now, and resizes the row numbers */
	private void updateState()
	{
		boolean hasSel = d_table.getSelectedRowCount() > 0;
		// While the table is sorted, insert, up and down are disabled; remove needs only a
		// selected row.
		boolean sorted = d_table.isSorted();
		if (d_insertBtn != null)
			d_insertBtn.setEnabled(!sorted);
		if (d_removeBtn != null)
			d_removeBtn.setEnabled(hasSel);
		if (d_upBtn != null)
			d_upBtn.setEnabled(hasSel && !sorted);
		if (d_downBtn != null)
			d_downBtn.setEnabled(hasSel && !sorted);
		if (d_rowHeader != null)
		{
			// The header is revalidated and then repainted so that a changed row count lays out
			// and redraws the numbers.
			d_rowHeader.revalidate();
			d_rowHeader.repaint();
		}
	}

	/** Commits the cell being edited */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return d_table.validateData(showWarn, allowModify);
	}
}
