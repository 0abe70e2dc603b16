/*
 * Shows a curve as a single clickable link in an HTML label, shortened to 100 pixels, with the
 * full text as tooltip when it is cut. Activating the link while the pane is enabled opens a modal
 * dialog holding a VerboseCurvePnl loaded with the current curve. If the dialog returns 1, the
 * edited curve goes back through init. init updates the text, marks the panel modified and
 * notifies listeners.
 */
package merlin.gui.stat;

import java.awt.BorderLayout;
import java.awt.FontMetrics;
import java.awt.Window;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import merlin.Intl;
import merlin.data.stat.ICurve;
import merlin.gui.guiUtil;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;

public class CompactCurvePnl extends ACurvePnl {
    private final String d_name;
    private final JEditorPane d_editor;

    private boolean d_modified = false;
    private ICurve d_curve;

    public CompactCurvePnl(String name, int unit) {
        super(unit, new BorderLayout());
        d_name = name;
        d_editor = guiUtil.newHTMLLabel();
        d_editor.addHyperlinkListener(new HyperlinkListener() {

            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only ACTIVATED events count, so hovering over the link does nothing, and a
                // disabled pane ignores clicks.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && d_editor.isEnabled())
                    editCurve();
                
            }
        });
        GridBagHelper helper = new GridBagHelper(this, false);
        helper.addRow(d_editor);
        helper.finalizeRows();
    }

    @Override
    public void setModified(boolean value) {
        d_modified = value;
        super.setModified(value);
    }

    @Override
    public boolean isModified() {
        return d_modified || super.isModified();
    }

    private void editCurve() {
        VerboseCurvePnl pnl = new VerboseCurvePnl(getUnit(), true);
        guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this),
                d_name, 9);
        GridBagHelper helper = new GridBagHelper(dlg.getDialogPane());
        helper.addRow(pnl);
        helper.finalizeRows();
        pnl.init(d_curve);
        // Any other dialog result keeps the current curve and leaves the panel unchanged.
        if (dlg.doModal() == 1)
            init(pnl.getCurve());
    }

    public void init(ICurve curve) {
        d_curve = curve;
        FontMetrics fMetrics = d_editor.getFontMetrics(d_editor.getFont());
        String sVal = format(curve);
        String sCompact = guiUtil.shorten(sVal, 100, fMetrics);
        String sHtml = "<html><a href=\"blank\">" + sCompact + "</a></html>";
        d_editor.setText(sHtml);

        // The tooltip shows the full summary only when shortening removed text. Otherwise it is
        // cleared, so a tooltip from an earlier curve does not remain.
        if (!sVal.equals(sCompact))
            d_editor.setToolTipText(sVal);
        else
            d_editor.setToolTipText(null);
        // Every init marks the panel modified and fires the listeners, including the first fill.
        setModified(true);
        revalidate();
        fireEvt();
    }

    public ICurve getCurve() {
        return d_curve;
    }

    protected static String format(ICurve curve) {
        String sVal;

        // A null curve displays the localized "[mixed]" text instead of a curve summary.
        if (curve == null)
            sVal = Intl.__("[mixed]");
        else
            sVal = ACurvePnl.format(curve);

        return sVal;
    }

    @SuppressWarnings("serial")
    private static class EditCurveDlg extends guiDialog {

        public EditCurveDlg(Window owner, String title, int buttons) {
            super(owner, title, 9);
        }

    }
}
