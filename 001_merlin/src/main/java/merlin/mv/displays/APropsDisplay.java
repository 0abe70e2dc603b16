/*
 * Shows geometry built from a properties object through one GeomDisplay. The properties are held
 * through a MerlinProps.WeakRef built with this display. setProps replaces them and rebuilds the
 * geometry. update rebuilds and repaints the view only when a change listed by
 * getInterestingChanges occurred, or on any change when that list is empty. When no properties are
 * held, or the subclass builds nothing, an empty imported geometry is shown instead.
 */
package merlin.mv.displays;

import java.util.Observable;
import java.util.Observer;

import merlin.data.ImportedGeom;
import merlin.geom.DisplayGeom;
import merlin.geom.IGeomSource;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import melvotra.geometry.objs.EmptyGeom;

public abstract class APropsDisplay<T extends MerlinProps> implements Observer, IPropsDisplay<T> {

    private final ModelView d_mv;

    private final MerlinProps.WeakRef<T> d_builder;

    private final GeomDisplay d_geomDisplay;

    public APropsDisplay(final ModelView mv) {
        d_mv = mv;
        d_builder = new MerlinProps.WeakRef<T>(this);

        // Must come after d_builder is assigned, since constructGeom reads it.
        d_geomDisplay = new GeomDisplay(mv.getDisplayProps(), constructGeom());
    }

    private IGeomSource constructGeom() {
        IGeomSource newGrid = null;
        if (!d_builder.isNull()) {
            newGrid = constructGeom(d_builder.val());
        }
        if (newGrid == null) {
            newGrid = new ImportedGeom("", EmptyGeom.INSTANCE, DisplayGeom.EMPTY.props);
        }
        return newGrid;
    }

    protected abstract IGeomSource constructGeom(T gridBuilder);

    protected abstract Object[] getInterestingChanges();

    public void update(final Observable o, final Object arg) {
        final Object[] interestingChanges = getInterestingChanges();
        // only update the display if the changes are of interest
        if (!d_builder.isNull() && (interestingChanges.length == 0 || d_builder.val().aPropChanged(
                interestingChanges))) {
            updateDisplay();
            d_mv.repaint();
        }
    }

    /**
     * Rebuilds the geometry but, unlike update, does not repaint the view.
     */
    public void setProps(final T props) {
        d_builder.set(props);
        updateDisplay();
    }

    private void updateDisplay() {
        d_geomDisplay.setSource(constructGeom());
    }

    public IMerlinDisplay getDisplay() {
        return d_geomDisplay;
    }
}
