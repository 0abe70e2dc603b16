package merlin.mv.gui;

import merlin.builders.RectBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;

/**
 * Tool panel for drawing a rectangular room: the height of the drawing plane.
 */
public class NewRectPanel extends APropEditPanel<RectBuilder>
{
    private final NewPolyPanel.ZLocPnl<RectBuilder> d_zPnl;

    /**
     * Constructor.
     *
     * @param    data     context in which we're working.
     */
    public NewRectPanel(MerlinData data)
    {
        // This reuses only the Z section from NewPolyPanel, so rectangles get no close or cancel
        // buttons here.
        d_zPnl = new NewPolyPanel.ZLocPnl<RectBuilder>();
        addSection(d_zPnl);
    }
}
