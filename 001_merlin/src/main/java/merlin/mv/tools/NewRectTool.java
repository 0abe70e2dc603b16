/*
 * A two-point rectangle tool that supplies its two-point base with the shape name, the tolerance
 * mode and the status lines for each corner.
 */
package merlin.mv.tools;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.RectBuilder;
import merlin.mv.ModelView;

public class NewRectTool extends ANewTwoPointTool<RectBuilder>
{
    public NewRectTool(ModelView mv0)
    {
        super(mv0);
    }

    @Override
    protected int getTolMode()
    {
        return 1;
    }

    @Override
    protected String getShapeName()
    {
        return Intl.__("Rectangle");
    }

    @Override
    protected String getOnePointMessage(Point3d pt1)
    {
        return String.format(Intl.__("Rectangle - First corner: %s"),
                toString(pt1));
    }

    @Override
    protected String getTwoPointMessage(Point3d pt1, Point3d pt2)
    {
        // Absolute differences make the size independent of corner order: corners (4,1) and (1,3)
        // give width 3 and height 2.
        double w = Math.abs(pt2.x - pt1.x);
        double h = Math.abs(pt2.y - pt1.y);

        String msg =
                Intl.__("Rectangle - Second corner: %1$s - width=%2$s, height=%3$s");

        return String.format(msg, toString(pt2), toString(w), toString(h));
    }
}
