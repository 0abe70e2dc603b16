package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.TranslateManip;

/**
 * Edits a move (or copy) of the selection by a vector.
 */
public class TranslatePanel extends ATransformPanel<TranslateManip>
{
    private final MoveVecPnl d_moveVecPnl;

    /**
     * Constructor.
     *
     * @param    data     context in which we're working.
     */
    public TranslatePanel(MerlinData data)
    {
        // Copies are made one step further along the vector each, up to 100 of them.
        super(data, 100);
        d_moveVecPnl = new MoveVecPnl();
        addSeparator();
        addSection(d_moveVecPnl);
        addCompletionPanel();
    }

    protected String getXformName()
    {
        return Intl.__("Move");
    }

    /**
     * Panel for editing the move vector.
     */
    private static class MoveVecPnl extends LocationPanel<TranslateManip>
    {
        public MoveVecPnl()
        {
            // The fields are labelled as offsets because this panel edits a vector rather than a
            // point.
            super(
                Intl.__("dX"),
                Intl.__("dY"),
                Intl.__("dZ"),
                TranslateManip.TRANSFORM_CHANGED,
                TranslateManip.CANCELLED,
                TranslateManip.OBJS_TRANSFORMED);
        }

        /**
         * The vector shown is refreshed when the transform changes, when it is cancelled, and
         * after the objects move.
         */
        protected void updateFromProps(TranslateManip manip)
        {
            setValue(manip.getMoveVec());
        }

        protected void updateToProps(TranslateManip manip)
        {
            // An invalid entry gives null, which leaves nothing to move.
            manip.setMoveVec(getValue());
        }
    }
}
