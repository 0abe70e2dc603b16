package merlin.mv.gui.behaviors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.GotoActionBuilder;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiLabel;

/**
 * Tool panel for adding a goto-rooms action to the selected behavior: the rooms picked so far in
 * the view (left-click adds a room, right-click adds the action), and buttons to clear them, add
 * the action or cancel.
 */
public class NewGotoRoomsPnl extends APropEditPanel<GotoActionBuilder>
{
    public NewGotoRoomsPnl()
    {
        addSection(new RoomsPnl());
        addSeparator();
        addSection(new NewWaitActionPnl.CommitPnl<GotoActionBuilder>());
    }

    /**
     * The chosen rooms.
     */
    private static class RoomsPnl extends APropEditPanel<GotoActionBuilder>
    {
        private final guiLabel d_roomsLbl;
        private final JButton d_clearBtn;

        public RoomsPnl()
        {
            // The panel also follows COMMITTED and CANCELLED, so the label is redrawn after the
            // action is added or dropped.
            super(GotoActionBuilder.DEST_CHANGED, GotoActionBuilder.COMMITTED, GotoActionBuilder.CANCELLED);
            d_roomsLbl = new guiLabel();
            d_clearBtn = new JButton(Intl.__("Clear"));
            addActionListener(d_clearBtn, new IPropEditCommand()
            {
                public void updateProp(boolean ignored)
                {
                    // Null clears every picked room; the button is enabled only while the list is
                    // non-empty.
                    props().setRoomsDest(null);
                }
            });
            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(new Object[] { Intl.__("Rooms:"), d_roomsLbl });
            gbh.addRow(new Object[] { d_clearBtn });
        }

        protected void updateFromProps(GotoActionBuilder builder)
        {
            List<String> names = new ArrayList<String>();
            for (EgressRoom room : builder.getRooms())
                names.add(room.getName());
            // The names are sorted so the label ignores pick order: picking Lobby and then Atrium
            // shows "Atrium, Lobby". Equal names each appear.
            Collections.sort(names);
            d_roomsLbl.setText(names.isEmpty() ? Intl.__("<click rooms to add them>") : String.join(", ", names));
            d_clearBtn.setEnabled(!names.isEmpty());
        }
    }
}
