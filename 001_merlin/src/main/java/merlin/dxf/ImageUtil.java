/*
 * Renders a DXF drawing provider into an RGB raster image, and picks a scale factor that brings a
 * drawing's width into a fixed pixel band. toImage sizes the image from the drawing's bounds times
 * the scale, turns on quality hints, and then lets the provider paint into it. main renders one
 * drawing file and shows it in a window.
 */
package merlin.dxf;

import de.caff.dxf.image.DxfImageProvider2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class ImageUtil
{
    /**
     * Pixel width band that getPreferredRes aims for.
     */
    private final static int MIN_RES = 512;
    private final static int MAX_RES = 4096;

    public static BufferedImage toImage(DxfImageProvider2D dxf, Color bgColor, float resScale)
    {
        Rectangle2D bounds = dxf.getBounds();

        double aspectRatio = bounds.getHeight() / bounds.getWidth();

        // Pixel size is the bounds times the scale, truncated toward zero; e.g. 300 by 200 bounds
        // at scale 2 give a 600 by 400 image. A zero size makes the BufferedImage constructor
        // throw IllegalArgumentException.
        int w = (int)(bounds.getWidth() * resScale);
        int h = (int)(bounds.getHeight() * resScale);

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        Graphics2D g = (Graphics2D)image.getGraphics();
        // The hints are set before paint so that the provider's lines and text are drawn smoothed.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        dxf.paint(g, w, h, bgColor);

        return image;
    }

    /**
     * Scales the width into the 512 to 4096 band: w=256 gives 2.0, w=8192 gives 0.5, and w=1000
     * gives 1.
     */
    public static float getPreferredRes(double w, double h)
    {
        if(w < MIN_RES)
            return (float)(MIN_RES/w);
        else if(w > MAX_RES)
            return (float)(MAX_RES/w);
        else
            return 1;
    }

    public static float getPreferredRes(Rectangle2D bnds)
    {
        return getPreferredRes(bnds.getWidth(), bnds.getHeight());
    }

    /**
     * Renders a file at scale 4 on black and shows it in a frame that exits the JVM when closed.
     */
    public static void main(String[] args) throws Exception
    {
        JFrame f = new JFrame();
        BufferedImage im = toImage(new DxfImageProvider2D(
                                                "C:/Documents and Settings/jdoe/Desktop/dxf/kitchen.dxf"),
                                   Color.BLACK, 4);

        JLabel lbl = new JLabel(new ImageIcon(im));
        f.getContentPane().add(lbl);

        f.pack();
        f.setLocationRelativeTo(null);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
    }
}
