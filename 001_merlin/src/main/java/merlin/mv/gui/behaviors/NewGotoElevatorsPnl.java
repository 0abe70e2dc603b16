package merlin.mv.gui.behaviors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.GotoActionBuilder;
import merlin.data.egress.elevators.Elevator;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiLabel;

/**
 * Tool panel for adding a goto-elevators action to the selected behavior: the elevators picked so
 * far in the view (left-click on an elevator adds it, right-click adds the action), and buttons to
 * clear them, add the action or cancel.
 */
public class NewGotoElevatorsPnl extends APropEditPanel<GotoActionBuilder>
{
    public NewGotoElevatorsPnl()
    {
        addSection(new ElevatorsPnl());
        addSeparator();
        addSection(new NewWaitActionPnl.CommitPnl<GotoActionBuilder>());
    }

    /**
     * The chosen elevators.
     */
    private static class ElevatorsPnl extends APropEditPanel<GotoActionBuilder>
    {
        private final guiLabel d_elevatorsLbl;
        private final JButton d_clearBtn;

        public ElevatorsPnl()
        {
            // The panel also follows COMMITTED and CANCELLED, so the label is redrawn once the
            // action is added or dropped.
            super(GotoActionBuilder.DEST_CHANGED, GotoActionBuilder.COMMITTED, GotoActionBuilder.CANCELLED);
            d_elevatorsLbl = new guiLabel();
            d_clearBtn = new JButton(Intl.__("Clear"));
            addActionListener(d_clearBtn, new IPropEditCommand()
            {
                public void updateProp(boolean ignored)
                {
                    // Null clears every picked elevator; the button is only enabled while at least
                    // one is picked.
                    props().setElevatorsDest(null);
                }
            });
            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(new Object[] { Intl.__("Elevators:"), d_elevatorsLbl });
            gbh.addRow(new Object[] { d_clearBtn });
        }

        protected void updateFromProps(GotoActionBuilder builder)
        {
            List<String> names = new ArrayList<String>();
            for (Elevator elevator : builder.getElevators())
                names.add(elevator.getName());
            // The names are sorted so the label does not depend on pick order: picking B and then
            // A shows "A, B". Equal names each appear.
            Collections.sort(names);
            d_elevatorsLbl.setText(names.isEmpty() ? Intl.__("<click elevators to add them>") : String.join(", ", names));
            d_clearBtn.setEnabled(!names.isEmpty());
        }
    }
}
