/*
 * Warns about an invalid mesh by showing the first edge of the given collection as its two
 * endpoint coordinates, explaining that an edge touches more than two triangles and suggesting
 * overlapping doors or stairways as causes; button 1 is relabelled Ignore.
 */
package merlin.gui;

import inferno.data2.Edge;

import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.util.MerlinUtil;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

public class InvalidMeshDlg extends guiDialog
{
    public InvalidMeshDlg(JFrame parent, Collection<Edge> invalidEdges)
    {
        super(parent, Intl.__("Warning: Invalid Mesh"), 9);
        getButton(1).setText(Intl.__("Ignore"));

        // Only the first edge is reported, and the collection must not be empty, or
        // iterator().next() throws NoSuchElementException.
        Edge e = invalidEdges.iterator().next();
        // Each endpoint is formatted with the "0.0#" pattern and the two are joined by a dash.
        String s = String.format("%s - %s", MerlinUtil.formatPoint3d(e.n1.p, "0.0#"), MerlinUtil.formatPoint3d(e.n2.p, "0.0#"));

        guiLabel lbl1 = new guiLabel(Intl.__("An edge is adjacent to more than 2 triangles."));
        guiLabel lbl2 = new guiLabel(String.format(Intl.__("Invalid edge: %s"), s));
        guiLabel lbl3 = new guiLabel(Intl.__("Check for overlapping doors/stairways and stairway clearance."));

        guiPanel pnl = getDialogPane();
        pnl.setLayout(new GridBagLayout());
        GridBagUtil.add(pnl, lbl1, 0, 1, 1, 1, 0, 0, 5, 0);
        GridBagUtil.add(pnl, lbl2, 0, 2, 1, 1, 0, 0, 5, 0);
        GridBagUtil.add(pnl, lbl3, 0, 3, 1, 1, 0, 0, 0, 0);
        GridBagUtil.addGlue(pnl);
    }
}
