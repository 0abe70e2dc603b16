/*
 * Lets a user pick a curve kind (constant, uniform or standard normal) from a combo box and edit
 * its parameters in a card-switched editor beside it. Selecting a kind flips the card, and
 * initParams converts the current curve to that kind to fill the editor. When readonly is false,
 * the uniform and normal cards share one summary field and an Edit button that open a modal
 * dialog; when true, the full parameter panels sit inline. init loads a curve with the combo's
 * action listeners detached so no dialog pops up, and getCurve builds the result from the editor
 * matching the selection.
 */
package merlin.gui.stat;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.stat.ConstantCurve;
import merlin.data.stat.CurveUtil;
import merlin.data.stat.ICurve;
import merlin.data.stat.StdNormCurve;
import merlin.data.stat.UniformCurve;
import merlin.gui.MerlinUDF;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;

/**
 * 
 * verbose curve Panel that combines constant, uniform, stdnorm type curve panels into one compact panel
 * that is easy to place in dialog boxes
 * 
 */
public class VerboseCurvePnl extends ACurvePnl implements ItemListener {
    
    // CURVE TYPES
    private static final String TYPE_MIXED = Intl.__( "[mixed]" );
    private static final String TYPE_CONSTANT = Intl.__( "Constant" );
    private static final String TYPE_UNIFORM  = Intl.__( "Uniform" );
    private static final String TYPE_STDNORM = Intl.__( "Std Normal" );
    
    /**
     * The combo items are these exact String instances, so getCurve, initParams and the dialog
     * action can compare the selection with == against the constants; TYPE_MIXED is only a card
     * name, never a selectable item.
     */
    private static final String[] OPTS = { TYPE_CONSTANT, TYPE_UNIFORM, TYPE_STDNORM };
    
    // COMPONENTS
    private final guiComboBox<String> d_cbType = new guiComboBox<String>( OPTS );
    private final guiPanel d_editorPanel;
    /**
     * Summary of the loaded curve; null when readonly is true, which initParams checks before
     * writing to it.
     */
    private final guiTextField d_fldText;
    private final CardLayout d_cards;
    private final MerlinUDF d_fldConst;
    /**
     * Both panels exist even when they are not laid out inline, because the edit dialog edits them
     * and getCurve reads from them.
     */
    private final StdNormPnl d_stdNormPnl;
    private final UniformPnl d_uniformPnl;
    
    // VALUES
    
    private ICurve d_curve;
    /**
     * Selection recorded by the last init; restored when the edit dialog is cancelled.
     */
    private String d_lastOpt;
    
    public VerboseCurvePnl( final int unitSys, final boolean readonly ) {
        super( unitSys, new GridBagLayout() );
        // No selection event happens until the final setSelectedItem(null), by which time every
        // card exists.
        d_cbType.addItemListener( this );
        d_cards = new CardLayout();
        d_editorPanel = new guiPanel( d_cards );
        d_fldConst = new MerlinUDF( unitSys );
        d_stdNormPnl = new StdNormPnl( unitSys );
        d_uniformPnl = new UniformPnl( unitSys );
        
        // CONSTANT CURVE PANEL
        final guiPanel constCurvePnl = new guiPanel( new GridBagLayout() );
        {
            final GridBagHelper layout = new GridBagHelper( constCurvePnl, false );
            layout.addRow( d_fldConst );
            layout.finalizeRows();
        }
        
        // EDITABLE OR SEPARATE_WINDOW NON-CONSTANT CURVES
        guiPanel uniformPnlToUse = null, stdNormPnlToUse = null;
        if ( !readonly ) {
            d_fldText = new guiTextField();
            d_fldText.setEditable( false );
            // widen the text field to 2.5 times its preferred width
            Dimension dim = d_fldText.getPreferredSize();
            // For example, a preferred width of 40 becomes (int)100.0 = 100; the height is
            // unchanged.
            dim = new Dimension( (int)( dim.width * 2.5 ), dim.height );
            d_fldText.setPreferredSize( dim );
            
            final JButton btnEdit = new JButton( Intl.__( "Edit..." ) );
            
            final SeparateParamWindowAction separateWindowAction = new SeparateParamWindowAction();
            btnEdit.addActionListener( separateWindowAction );
            // Also hooked to the combo, so choosing Uniform or Std Normal from the list opens the
            // edit dialog at once; init detaches it while it sets the selection from code.
            d_cbType.addActionListener( separateWindowAction );
            
            // One panel serves as both the uniform and the normal card, since both show only the
            // summary field and the Edit button.
            uniformPnlToUse = stdNormPnlToUse = new guiPanel( new GridBagLayout() );
            GridBagUtil.add( stdNormPnlToUse, d_fldText, //
                    0, 0, 1, 1, 0, 0, 0, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( stdNormPnlToUse, btnEdit, //
                    1, 0, 1, 1, 0, 0, 0, 0, 0, 1.0, 1.0, GridBagConstraints.WEST );
        } else {
            d_fldText = null;
            uniformPnlToUse = d_uniformPnl;
            stdNormPnlToUse = d_stdNormPnl;
        }
        
        // MIXED PANEL
        final guiPanel mixedPanel = new guiPanel();
        
        // ADD
        d_editorPanel.add( mixedPanel, TYPE_MIXED );
        // Card names are the combo strings, so itemStateChanged can show the card named by the
        // selected item; the empty mixed card is added first, so CardLayout shows it until a kind
        // is selected.
        d_editorPanel.add( constCurvePnl, TYPE_CONSTANT );
        d_editorPanel.add( uniformPnlToUse, TYPE_UNIFORM );
        d_editorPanel.add( stdNormPnlToUse, TYPE_STDNORM );
        
        //CARDS LAYOUT COMPONENTS
        d_cards.addLayoutComponent( mixedPanel, TYPE_MIXED );
        d_cards.addLayoutComponent( constCurvePnl, TYPE_CONSTANT );
        d_cards.addLayoutComponent( uniformPnlToUse, TYPE_UNIFORM );
        d_cards.addLayoutComponent( stdNormPnlToUse, TYPE_STDNORM );
        
        // ADD LISTENER
        d_fldConst.addFocusListener( new FocusAdapter() {
            
            @Override
            public void focusLost( final FocusEvent evt ) {
                // Temporary focus loss, such as to a popup or another window, is ignored, so
                // listeners are told only when focus really leaves the constant field.
                if ( !evt.isTemporary() ) {
                    fireEvt();
                }
            }
        } );

        // HOOK UP LAYOUT
        final GridBagHelper layout = new GridBagHelper( this, false );
        layout.addRow( d_cbType, d_editorPanel, new int[] { 1, 2 } );
        layout.finalizeRows();
        
        // CLEAR THE SELECTION TO START ( WILL CAUSE EVENT )
        d_cbType.setSelectedItem( null );

    }
    @Override
    public void itemStateChanged( final ItemEvent evt ) {
        // Cards switch only on SELECTED, so clearing the selection to null leaves the previous
        // card visible; initParams also runs for deselection events, whose selected item is
        // already the new one.
        if ( evt.getStateChange() == ItemEvent.SELECTED ) {
            d_cards.show( d_editorPanel, (String)d_cbType.getSelectedItem() );
        }
        initParams();
    }

    @Override
    public void init( final ICurve c ) {
        // Stored first so that the item events triggered below convert this curve, not the
        // previously loaded one.
        d_curve = c;
        
        // PROC TEMPORARILY HOLDS EVENTS
        ActionListener[] alxs = d_cbType.getActionListeners();
        for ( final ActionListener alx : alxs ) {
            d_cbType.removeActionListener( alx );
        }
        if ( c instanceof ConstantCurve ) {
            d_cbType.setSelectedItem( TYPE_CONSTANT );
        } else if ( c instanceof UniformCurve ) {
            d_cbType.setSelectedItem( TYPE_UNIFORM );
        } else if ( c instanceof StdNormCurve ) {
            d_cbType.setSelectedItem( TYPE_STDNORM );
        } else {
            // Any other curve class, or null, clears the selection, and getCurve then returns
            // null.
            d_cbType.setSelectedItem( null );
        }
        d_lastOpt = (String)d_cbType.getSelectedItem();
        
        // RELEASE EVENT HOLD
        for ( final ActionListener alx : alxs ) {
            d_cbType.addActionListener( alx );
        }
        
        // Called explicitly because, in Swing, reselecting the already-selected item fires no item
        // event, which would leave the editors showing the old curve.
        initParams();
        // The panel is marked modified and listeners are notified even if the new curve equals the
        // one shown.
        this.setModified( true );
        this.fireEvt();
    }

    @Override
    public ICurve getCurve() {
        final String s = (String)d_cbType.getSelectedItem();
        // The constant curve is built from the field's current value; the other kinds come from
        // their panels, which also hold edits made in the dialog.
        if ( s == TYPE_CONSTANT ) {
            return new ConstantCurve( (UnitDouble)d_fldConst.getValue() );
        } else if ( s == TYPE_UNIFORM ) {
            return d_uniformPnl.getCurve();
        } else if ( s == TYPE_STDNORM ) {
            return d_stdNormPnl.getCurve();
        }

        return null;
    }
    
    // PRIVATE HELPERS
    private void initParams() {
        // The constructor's initial selection event reaches here before any init, so there is
        // nothing to convert yet.
        if ( d_curve == null ) {
            return;
        }
        final String s = (String)d_cbType.getSelectedItem();
        if ( s == TYPE_CONSTANT ) {
            // The loaded curve is converted to the selected kind; for Constant the field takes the
            // converted curve's max.
            d_fldConst.setValue( CurveUtil.toConstantCurve( d_curve ).getMax() );
        } else if ( s == TYPE_UNIFORM ) {
            d_uniformPnl.init( CurveUtil.toUniformCurve( d_curve ) );
        } else if ( s == TYPE_STDNORM ) {
            d_stdNormPnl.init( CurveUtil.toStdNormCurve( d_curve ) );
        }
        if ( d_fldText != null ) {
            // The summary always shows d_curve, the curve last passed to init, not unsaved edits.
            d_fldText.setText( format( d_curve ) );
        }
    }
    
    // INNER CLASSES
    private class SeparateParamWindowAction implements ActionListener {
        
        public SeparateParamWindowAction() {
            super();
        }
        
        @Override
        public void actionPerformed( ActionEvent evt ) {
            // Deferred so the combo's own selection handling, including the card switch, finishes
            // before the modal dialog opens.
            EventQueue.invokeLater( new Runnable() {
                
                @Override
                public void run() {
                    final Window window = SwingUtilities.getWindowAncestor( VerboseCurvePnl.this );
                    final String opt = (String)d_cbType.getSelectedItem();
                    EditCurveDlg dlg = null;
                    // Only the uniform and normal kinds have a dialog; for Constant or no
                    // selection nothing happens.
                    if ( opt == TYPE_UNIFORM ) {
                        dlg = new EditCurveDlg( window, Intl.__( "Uniform Distribution" ), d_uniformPnl );
                    } else if ( opt == TYPE_STDNORM ) {
                        dlg = new EditCurveDlg( window, Intl.__( "Standard Normal Distribution" ), d_stdNormPnl );
                    }
                    else return;
                    // HOLD REMOVE POPUP TO KEEP FROM FIRING UNTIL REOPEN
                    d_cbType.removeActionListener( SeparateParamWindowAction.this );
                    // A result of 1 means accepted: init loads the edited curve and records the
                    // new d_lastOpt; otherwise restoring d_lastOpt fires item events that reset
                    // the editors from d_curve, and would reopen the dialog if this listener were
                    // still attached.
                    if ( dlg.doModal() == 1 ) {
                        init( dlg.getCurve() );
                    } else {
                        d_cbType.setSelectedItem( d_lastOpt );
                    }
                    // RELEASE REMOVE POPUP
                    d_cbType.addActionListener( SeparateParamWindowAction.this );
                }
            });
        }
    }

}
