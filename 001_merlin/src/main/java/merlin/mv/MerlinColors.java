/*
 * Manages the color schemes for the views: three built-in schemes (a shared default, black
 * background and white background) whose colors are fixed in code, plus a custom scheme seeded
 * from the black colors. Each scheme maps the string keys below, and three SceneColors keys, to
 * colors. Loading re-applies the hard-coded colors to the built-in schemes after the inherited
 * load, and storing first removes every color listener and the built-in schemes before the
 * inherited store runs.
 */
package merlin.mv;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Properties;

import merlin.Intl;

import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.colorscheme.ColorScheme;
import melvotra.scene3d.SceneColors;

public class MerlinColors extends ColorMgr {

    /**
     * Keys under which each scheme holds its colors; they are declared before DEFAULT, so they are
     * already set when the static block below fills it.
     */
    public static String BACKGROUND_COLOR = "background";
    public static String BACKGROUND_COLOR2 = "background2";
    public static String TEXT_COLOR = "text";
    public static String SELECTION_COLOR = "selection";
    public static String AXIS_COLOR = "axis";
    public static String AXIS_BOX_COLOR = "axis.box";
    public static String AXIS_TEXT_COLOR = "axis.text";
    public static String SNAP_TO_GRID_COLOR = "snapto.lines";
    public static String SNAP_TO_POINTS_COLOR = "snapto.points";
    public static String ORIGIN2D_COLOR = "origin2D";
    public static String BOUNDARY_COLOR = "boundary";

    /**
     * Built-in schemes owned by each instance; load resets them to their hard-coded colors.
     */
    private ColorScheme d_blackBackground;
    private ColorScheme d_whiteBackground;

    /**
     * The one scheme created here that load does not reset to fixed colors.
     */
    private ColorScheme d_custom;

    /**
     * Shared by every instance, so resetting it in load affects all MerlinColors objects.
     */
    public static final ColorScheme DEFAULT = new ColorScheme(Intl.__("Default"));

    static {
        setDefaultColors(DEFAULT);
    }

    /**
     * DEFAULT is registered first and made current, so a new instance starts on the default
     * colors.
     */
    public MerlinColors() {
        addScheme(DEFAULT);
        setCurrentColorScheme(DEFAULT);
        d_blackBackground = new ColorScheme(Intl.__("Black Background"));
        setBlackColors(d_blackBackground);
        addScheme(d_blackBackground);

        d_whiteBackground = new ColorScheme(Intl.__("White Background"));
        setWhiteColors(d_whiteBackground);
        addScheme(d_whiteBackground);

        // initialize the custom color scheme from the black bg colors.
        d_custom = new ColorScheme(Intl.__("Custom"));
        setBlackColors(d_custom);
        addScheme(d_custom);
    }

    /**
     * Any colors the inherited load put into the three built-in schemes are overwritten again
     * here; d_custom is not reset.
     */
    public void load(Properties p) {
        super.load(p);
        setBlackColors(d_blackBackground);
        setWhiteColors(d_whiteBackground);
        setDefaultColors(DEFAULT);
    }

    /**
     * Fills a scheme with the black-background palette; it also seeds the custom scheme in the
     * constructor.
     */
    private void setBlackColors(ColorScheme scheme) {
        scheme.setColor(BACKGROUND_COLOR, Color.BLACK);
        scheme.setColor(BACKGROUND_COLOR2, Color.BLACK);
        scheme.setColor(TEXT_COLOR, Color.WHITE );
        scheme.setColor(AXIS_COLOR, Color.YELLOW);
        scheme.setColor(AXIS_BOX_COLOR, Color.DARK_GRAY);
        scheme.setColor(AXIS_TEXT_COLOR, Color.WHITE);
        scheme.setColor(ORIGIN2D_COLOR, new Color(.45f, .45f, .45f));
        scheme.setColor(SNAP_TO_GRID_COLOR, Color.DARK_GRAY);
        scheme.setColor(SNAP_TO_POINTS_COLOR, Color.LIGHT_GRAY);
        scheme.setColor(SceneColors.TOOL_COLOR, Color.GREEN);
        scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.GREEN.darker().darker());
        scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN.brighter());
        scheme.setColor(BOUNDARY_COLOR, Color.WHITE);
    }

    private static void setWhiteColors(ColorScheme scheme) {
        scheme.setColor(BACKGROUND_COLOR, Color.white);
        scheme.setColor(BACKGROUND_COLOR2, Color.white);
        scheme.setColor(TEXT_COLOR , Color.black);
        scheme.setColor(AXIS_COLOR, Color.blue);
        scheme.setColor(AXIS_BOX_COLOR, Color.lightGray);
        scheme.setColor(AXIS_TEXT_COLOR, Color.black);
        scheme.setColor(ORIGIN2D_COLOR, Color.black);
        scheme.setColor(SNAP_TO_GRID_COLOR, new Color(.9f,.9f,.9f));
        scheme.setColor(SNAP_TO_POINTS_COLOR, new Color(.55f,.55f,.55f));
        scheme.setColor(SceneColors.TOOL_COLOR, new Color(.251f,.251f,1));
        scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(.376f,.722f,1f));
        scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
        scheme.setColor(BOUNDARY_COLOR, Color.BLACK);
    }

    /**
     * Values such as 0x54596E are packed 24-bit RGB integers.
     */
    private static void setDefaultColors(ColorScheme scheme) {

        scheme.setColor(BACKGROUND_COLOR, new Color(0x54596E));
        scheme.setColor(BACKGROUND_COLOR2, new Color(0x2E3348));
        scheme.setColor(TEXT_COLOR , Color.white );
        scheme.setColor(AXIS_COLOR, Color.YELLOW);
        scheme.setColor(AXIS_BOX_COLOR, new Color(0x696F89));
        scheme.setColor(AXIS_TEXT_COLOR, new Color(0xcccccc));
        scheme.setColor(ORIGIN2D_COLOR, new Color(.65f, .65f, .65f));
        scheme.setColor(SNAP_TO_GRID_COLOR, new Color(0x61667F));
        scheme.setColor(SNAP_TO_POINTS_COLOR, new Color(0x898FA9));
        scheme.setColor(SceneColors.TOOL_COLOR, new Color(.251f,.251f,1));
        scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(.376f,.722f,1f));
        scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
        scheme.setColor(BOUNDARY_COLOR, Color.WHITE);
    }

    public void store(Properties p) {
        // be sure to remove color listeners before storing:
        for(ColorChangedListener cl:new ArrayList<ColorChangedListener>(getListeners())){
            removeColorChangedListener(cl);
        }

        // remove view-specific colors:
        removeScheme(d_blackBackground.getName());
        removeScheme(d_whiteBackground.getName());
        removeScheme(DEFAULT.getName());
        super.store(p);
    }


}
