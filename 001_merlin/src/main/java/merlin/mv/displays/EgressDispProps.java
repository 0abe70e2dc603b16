/*
 * Supplies edge and face drawing properties for egress objects according to their EgressType. Edge
 * width and colour are fixed per type. Face colour is either a fixed or plane colour or, for rooms
 * and corridors in OCC_DENSITY or MIXED mode, a colour-map intensity derived from the object's
 * occupancy density. Every colour then has its alpha replaced by the data's walkableAreaAlpha. A
 * bitmask of stair drawing options is kept alongside.
 */
package merlin.mv.displays;

import java.awt.Color;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.IDisplayProps;
import merlin.geom.IPrimProps;
import merlin.mv.MerlinColors;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

/**
 * 
 * DisplayProperties for egress data.
 */
public class EgressDispProps implements IDisplayProps
{
  public static enum ColorBy {
    OCC_DENSITY,
    SET_COLOR,
    MIXED;
  }

  public static final Color DOORWAY_COLOR = new Color(0.9F, 0.7F, 0.0F, 1.0F);
  public static final Color CORRIDOR_COLOR = new Color(0.9F, 0.7F, 0.6F, 1.0F);
  public static final Color STAIR_EDGE_COLOR = Color.BLACK;
  public static final Color GOAL_COLOR = new Color(50, 255, 50);
  public static final Color FLOOR_COLOR = new Color(0.7F, 0.7F, 0.9F, 1.0F);

  private MerlinData d_md;
  private ColorBy d_colorByType;
  private int d_stairDrawOptions;

  public EgressDispProps(MerlinData md)
  {
    d_md = md;
    d_colorByType = ColorBy.SET_COLOR;
    // Starts with the two lowest option bits set.
    d_stairDrawOptions = 3;
  }

  // how to color fill objects
  public void setColorBy(ColorBy type)
  {
    d_colorByType = type;
  }

  public ColorBy getColorBy()
  {
    return d_colorByType;
  }

  public IPrimProps getEdgeProps(IEgressObj obj, EgressType type)
  {
    // Widths are 5 for EXIT_DOOR, 3 for THIN_DOOR, 2 for BOUNDARY and 1 for any other type.
    double width = getLineWidth(type);
    Color c = applyAlpha(getLineColor(type));
    return new IPrimProps.Edge(c, width);
  }

  private static double getLineWidth(EgressType type)
  {
    switch (type)
    {
      case BOUNDARY:
        return 2;
      case EXIT_DOOR:
        return 5;
      case THIN_DOOR:
        return 3;
      default:
        return 1;
    }
  }

  private static Color getLineColor(EgressType type)
  {
    switch (type)
    {
      case BOUNDARY:
        return MerlinApp.getApp().getColorManager().getColor(MerlinColors.BOUNDARY_COLOR);
      case EXIT_DOOR:
        return GOAL_COLOR;
      case THIN_DOOR:
        return DOORWAY_COLOR;
      case CORRIDOR:
        return STAIR_EDGE_COLOR;
      default:
        return Color.WHITE;
    }
  }

  public IPrimProps getFaceProps(IEgressObj obj, EgressType type, Color planeColor)
  {
    Color c = applyAlpha(getFaceColor(obj, type, planeColor));
    return new IPrimProps.Face(c, false);
  }

  private Color getFaceColor(IEgressObj obj, EgressType type, Color planeColor)
  {
    if (type == EgressType.ROOM || type == EgressType.CORRIDOR)
    {
      if (d_colorByType == ColorBy.OCC_DENSITY || d_colorByType == ColorBy.MIXED)
      {
        // Only ROOM and CORRIDOR objects reach this cast, so they must implement
        // IEgressOccupiable.
        OccArea area = ((IEgressOccupiable) obj).getOccupancy().getOccDensity(d_md.occAreas);
        double intensity = 0;
        if (!d_md.occAreas.isDefault(area))
        {
          Unit densityUnit = SIUS.getInstance().getOccDensity();
          double dVal = area.getArea().getValue(densityUnit);
          double dMin = d_md.occAreas.getMinDensity().getValue(densityUnit);
          double dMax = d_md.occAreas.getMaxDensity().getValue(densityUnit);
          // Density is scaled into the range between the data's minimum and maximum and then
          // inverted, so denser areas get lower intensity. For example, min 1, max 5 and value 2
          // give 1 - 0.25 = 0.75. The default occupancy area keeps intensity 0.
          intensity = 1.0 - ((dVal - dMin) / (dMax - dMin));
        }
        // OCC_DENSITY always uses the map, even at intensity 0. MIXED uses it only for a non-zero
        // intensity, so default areas and areas at the maximum density fall through to the fixed
        // fill colours below.
        if (d_colorByType == ColorBy.OCC_DENSITY)
          return IntensityColorMap.color(intensity, 1.0F);
        else if (intensity != 0)
          return IntensityColorMap.color(intensity, 1.0F);
        // default to normal fill mode if it is a mixed type
      }
    }

    switch (type)
    {
      case EXIT_DOOR:
        return GOAL_COLOR;
      case CORRIDOR:
        return planeColor != null ? planeColor : CORRIDOR_COLOR;
      case THICK_DOOR:
        return DOORWAY_COLOR;
      case ROOM:
        return planeColor != null ? planeColor : FLOOR_COLOR;
      default:
        return Color.WHITE;
    }
  }

  private Color applyAlpha(Color c)
  {
    // replace the alpha with the walkable area alpha
    float[] arrColor = c.getColorComponents(new float[4]);
    // Whatever alpha the input colour had is discarded; only its three colour components are kept.
    arrColor[3] = d_md.walkableAreaAlpha;
    return new Color(arrColor[0], arrColor[1], arrColor[2], arrColor[3]);
  }

  public double getCurveError()
  {
    return .01;
  }

  public double getFaceError()
  {
    return .01;
  }

  // Add or remove drawing options
  public void setStairDrawOptions(int iOption, boolean bEnabled)
  {
    // Options are bit flags. With the mask at 3, disabling option 1 leaves 2, and then enabling 4
    // gives 6.
    if (bEnabled)
      d_stairDrawOptions |= iOption;
    else
      d_stairDrawOptions &= ~iOption;
  }

  /**
   * Returns the same mask that setStairDrawOptions edits.
   */
  public int getCorridorDrawOptions()
  {
    return d_stairDrawOptions;
  }

}
