package merlin.mv.displays;

import java.awt.Color;

/**
 * Maps an intensity from 0 to 1 onto a colour ramp running from blue (0) through cyan, green and
 * yellow to red (1), e.g. to colour rooms by occupant density.
 */
public class IntensityColorMap
{
    /**
     * @param intensity 0 to 1; values outside are clamped
     * @param alpha opacity, 0 to 1
     */
    public static Color color(double intensity, float alpha)
    {
        // NaN would pass through the clamp below unchanged, so it becomes 0 (blue).
        if (Double.isNaN(intensity))
            intensity = 0;
        double t = Math.max(0.0, Math.min(1.0, intensity));
        // hue runs from 2/3 (blue) down to 0 (red)
        Color c = Color.getHSBColor((float) ((1.0 - t) * 2.0 / 3.0), 1.0f, 1.0f);
        float a = Math.max(0f, Math.min(1f, alpha));
        // Intensity 0.5 gives hue 1/3 (green); alpha 0.5 gives 128 of 255.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(a * 255));
    }
}
