/*
 * A two-point wall tool that reports the first point, then the second point with the wall length.
 * Holding Shift makes the builder's width negative until the key is released.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.WallSubBuilder;
import merlin.mv.ModelView;

public class NewWallSubTool extends ANewTwoPointTool<WallSubBuilder>
{
    public NewWallSubTool(ModelView mv0)
    {
        super(mv0);
    }

    @Override
    protected int getTolMode()
    {
        return 0;
    }

    @Override
    protected String getShapeName()
    {
        return Intl.__("Wall");
    }

    @Override
    protected String getOnePointMessage(Point3d pt1)
    {
        return String.format(Intl.__("Wall - First point: %s"), toString(pt1));
    }

    @Override
    protected String getTwoPointMessage(Point3d pt1, Point3d pt2)
    {
        // Length is the straight 3D distance between the two points.
        double l = pt2.distance(pt1);

        String msg = Intl.__("Wall - Second point: %s - length=%s");

        return String.format(msg, toString(pt2), toString(l));
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        // Repaint is paused so that the superclass's key handling and the width change show up in
        // one redraw.
        pauseRepaint();

        super.keyPressed(e);

        // hack -- switch signs when shift key is pressed
        if (e.getKeyCode() == KeyEvent.VK_SHIFT)
        {
            // Using -abs rather than negating keeps the width negative on repeated Shift presses:
            // 0.2 becomes -0.2 and stays -0.2.
            double w = -Math.abs(props().getWidth());
            props().setWidth(w);
        }

        resumeRepaint(true);
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        pauseRepaint();

        super.keyReleased(e);

        // hack -- restore sign when shift key is released
        if (e.getKeyCode() == KeyEvent.VK_SHIFT)
        {
            // Releasing Shift takes the absolute value, so -0.2 returns to 0.2 however many
            // presses came before.
            double w = Math.abs(props().getWidth());
            props().setWidth(w);
        }

        resumeRepaint(true);
    }
}
