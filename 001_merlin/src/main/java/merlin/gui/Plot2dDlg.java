/*
 * Shows a CSV time history as a line graph: a checkbox list on the left chooses which columns are
 * drawn, and the graph is on the right. loadDataFile reads the file into raw columns, with column
 * 0 as time. It then picks a mode by file name, and loadData has that mode turn the raw columns
 * into Series kept in d_transformedData. The list's observer callback adds or removes those Series
 * by row index. Mode, smoothing and auto-range menu actions re-run the transform or the ranging
 * against the same raw data. The nested IMode types define the three transforms: counts, running
 * totals and per-second rates.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Scanner;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.actions.BoundedStack;

import melvotra.gui.BooleanAction;
import melvotra.gui.CkBoxListPanel;
import melvotra.gui.Graph;
import melvotra.gui.GridBagUtil;
import melvotra.gui.Series;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiFrame;
import melvotra.util.CSVLineParser;
import melvotra.util.ImageTransferrable;

public class Plot2dDlg extends guiFrame implements Observer
{
    /**
     * Observes nothing itself; MouseHandler attaches to it in the constructor for hover
     * annotations.
     */
    private Graph d_graph;
    private CkBoxListPanel d_list = new CkBoxListPanel();

    private String d_dataFile;
    private List<String> d_rawHeaders;
    /**
     * One array per header column, each as long as the count of non-empty data rows; index 0 holds
     * the time column.
     */
    private List<double[]> d_rawData;
    /**
     * Parallel to the rows of d_list: row i of the list shows d_transformedData.get(i), which
     * showSeries and hideSeries rely on.
     */
    private List<Series> d_transformedData;

    private boolean d_autoRange;
    private boolean d_useSmoothing;
    private int d_smoothSteps;

    /**
     * Set by setMode and read by loadData and refreshData, so the transform always uses the last
     * mode shown.
     */
    private IMode d_lastMode;

    private JRadioButtonMenuItem d_rbmiUsage;
    private JRadioButtonMenuItem d_rbmiCumulative;
    private JRadioButtonMenuItem d_rbmiFlowRate;
    private BooleanAction d_useAvgAction;

    /**
     * Eight colours cycle across the data columns; with the five line styles below, 8 × 5 = 40
     * columns get distinct colour and style pairs before a pair repeats.
     */
    private static final Color[] SERIES_COLORS = new Color[] {
        new Color( 0x00, 0xb0, 0x50 ),
        new Color( 0x70, 0x30, 0xa0 ),
        new Color( 0xc0, 0x00, 0x00 ),
        new Color( 0xff, 0xc0, 0x00 ),
        new Color( 0x01, 0xb0, 0xf0 ),
        new Color( 0x92, 0xd0, 0x50 ),
        new Color( 0x00, 0x70, 0xc0 ),
        new Color( 0x00, 0x20, 0x60 ),
    };
    private static final int[] SERIES_LINESTYLES = new int[] {
        0,
        1,
        2,
        3,
        4,
    };

    public Plot2dDlg()
        {
            super(Intl.__("Time History Data"));
            d_list.addObserver(this);

            d_graph = new Graph();
            d_graph.setLegendVisible(true);

            d_autoRange = true;
            d_useSmoothing = false;
            // Window length used by FlowRateMode when smoothing is on; the menu item label names
            // the same 5.
            d_smoothSteps = 5;

            d_lastMode = null;

            // The handler registers itself on the graph in its constructor, so no reference needs
            // to be kept here.
            new MouseHandler(d_graph);

            // d_rawHeaders stays null, so loadData and refreshData skip any transform until a CSV
            // has loaded.
            d_rawData = Collections.emptyList();
            d_transformedData = Collections.emptyList();
            d_dataFile = null;

            Container contentPane = this.getContentPane();
            contentPane.setLayout(new GridBagLayout());

            JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
            pane.setLeftComponent(d_list);
            pane.setRightComponent(d_graph);

            GridBagUtil.add(contentPane, pane,
                            0, 0, 1, 1, 0, 0, 0, 0, 1, 1.0, 1.0);

            // Must exist before createMenus, which puts it into the View menu.
            d_useAvgAction = new UseSmoothingAction();

            JMenuBar menuBar = createMenus();
            this.setJMenuBar(menuBar);

            // createMenus assigns the radio items, so this must come after it; selecting a radio
            // item from code does not fire its action.
            d_rbmiUsage.setSelected(true);
        }

    /**
     * Returns a fresh instance each call because FlowRateMode is an inner class that reads this
     * dialog's smoothing fields.
     */
    public IMode getFlowRateMode()
        {
            return new FlowRateMode();
        }

    private JMenuBar createMenus()
        {
            JMenu menuFile = new JMenu(Intl.__("File"));
            menuFile.add(new OpenAction());
            menuFile.addSeparator();
            menuFile.add(new CloseAction());

            JMenu menuEdit = new JMenu(Intl.__("Edit"));
            menuEdit.add(new SelectAll());
            menuEdit.add(new ClearSelection());
            menuEdit.addSeparator();
            menuEdit.add(new CopyGraphImage());

            JMenu menuView = new JMenu(Intl.__("View"));
            menuView.add(new JCheckBoxMenuItem(new AutoRangeAction()));
            menuView.add(new JCheckBoxMenuItem(new ShowLegendAction()));
            menuView.add(new JCheckBoxMenuItem(d_useAvgAction));

            IMode usageMode = CountMode.INSTANCE;
            IMode cumulativeMode = AccumulateMode.INSTANCE;
            IMode flowrateMode = Plot2dDlg.this.getFlowRateMode();

            d_rbmiUsage = new JRadioButtonMenuItem(
                new ModeSelectorAction(usageMode.getModeName(), usageMode));
            d_rbmiCumulative = new JRadioButtonMenuItem(
                new ModeSelectorAction(cumulativeMode.getModeName(), cumulativeMode));
            d_rbmiFlowRate = new JRadioButtonMenuItem(
                new ModeSelectorAction(flowrateMode.getModeName(), flowrateMode));
            // Grouping makes the three mode items mutually exclusive.
            new guiButtonGroup(new AbstractButton[] {
                d_rbmiUsage, d_rbmiCumulative, d_rbmiFlowRate
            });

            JMenu menuMode = new JMenu(Intl.__("Mode"));
            menuMode.add(d_rbmiUsage);
            menuMode.add(d_rbmiCumulative);
            menuMode.add(d_rbmiFlowRate);


            JMenuBar menuBar = new JMenuBar();
            menuBar.add(menuFile);
            menuBar.add(menuEdit);
            menuBar.add(menuView);
            menuBar.add(menuMode);

            return menuBar;
        }

    private static class MouseHandler extends MouseAdapter
    {
        private Graph d_graph;
        private Graph.Annotation d_annotation;
        private NumberFormat d_format;

        public MouseHandler(Graph graph)
            {
                graph.addMouseListener(this);
                graph.addMouseMotionListener(this);

                d_graph = graph;
                d_annotation = null;
                d_format = new DecimalFormat("######0.##");
            }

        public void mouseExited(MouseEvent evt)
            {
                // Repaints only when an annotation was actually on the graph and got removed.
                if ((d_annotation != null) && d_graph.removeAnnotation(d_annotation)) {
                    d_graph.repaint();
                }
            }

        public void mouseMoved(MouseEvent evt)
            {
                // Collects whether the old annotation was removed or a new one added, so the graph
                // repaints at most once and only on change.
                boolean modified = false;
                if (d_annotation != null) {
                    modified |= d_graph.removeAnnotation(d_annotation);
                }

                Graph.PickPointVal ppv = new Graph.PickPointVal();
                // 50 is the tolerance passed to pickPoint; on success ppv names the series and the
                // index of the chosen point.
                if (d_graph.pickPoint(evt.getX(), evt.getY(), 50, ppv)) {
                    Series series = ppv.series;
                    double x = series.getX()[ppv.i];
                    double y = series.getY()[ppv.i];
                    // The format drops trailing zeros and keeps at most two decimals, e.g. x =
                    // 3.0, y = 12.25 gives "(3,12.25)".
                    String tag = "(" + d_format.format(x) + "," + d_format.format(y) + ")";

                    // The label is anchored at the data point itself, in the series colour; when
                    // nothing is picked the old reference is kept but has already been removed.
                    d_annotation = new Graph.Annotation(
                        tag,
                        new Point2D.Double(x,y),
                        series.getColor());
                    modified |= d_graph.addAnnotation(d_annotation);
                }

                if (modified) {
                    d_graph.repaint();
                }
            }
    }

    public void setMode(IMode mode)
        {
            // Only FlowRateMode returns true, so the smoothing toggle is greyed out in the other
            // modes.
            d_useAvgAction.setEnabled(mode.supportsAveraging());

            // Clears the graph and fixes both axes to 0..1 so an empty graph shows until data is
            // transformed; the list is emptied for the same reason.
            d_graph.reset();

            d_graph.setAutoRangeX(false);
            d_graph.setAutoRangeY(false);
            d_graph.setRangeX(0.0, 1.0);
            d_graph.setRangeY(0.0, 1.0);

            this.setTitle(String.format("%s: %s", mode.getModeName(), d_dataFile));
            d_graph.setTitle(mode.getGraphTitle());
            d_graph.setXTitle(Intl.__("Time in Seconds"));
            d_graph.setYTitle(mode.getAxisTitleY());
            d_list.setItems(new Object[]{});

            d_graph.repaint();
            d_lastMode = mode;
        }

    public void setUseSmoothing(boolean value)
        {
            // Re-transforms only on an actual change, since refreshData recomputes every series.
            if (d_useSmoothing != value) {
                d_useSmoothing = value;
                refreshData();
            }
        }

    public void setDataFile(String path)
        {
            d_dataFile = path;
        }

    public void setAxisUnitY(String unit)
        {
            d_graph.setYTitle(unit);
        }

    public void setPlotTitle(String title)
        {
            d_graph.setTitle(title);
        }

    /**
     * Reads the file twice: the first pass counts non-empty lines after the header to size the
     * arrays, and the second pass fills them.
     */
    public void loadCsvData()
        throws IOException
        {
            Scanner sc;
            List<String> headers;
            int rows;
            List<double[]> data;

            sc = new Scanner(new BufferedReader(new FileReader(d_dataFile)));
            // The first line is taken as the headers, and its count fixes how many columns are
            // read from every later row.
            headers = CSVLineParser.parse(sc.nextLine(), ", ", "\"");

            rows = 0;
            while (sc.hasNextLine()) {
                if (!sc.nextLine().isEmpty()) {
                    ++rows;
                }
            }

            data = new ArrayList<double[]>();
            for (int i = 0; i < headers.size(); ++i) {
                double[] v = new double[rows];
                // Cells not filled by the second pass stay NaN rather than 0.
                Arrays.fill(v, Double.NaN);
                data.add(v);
            }

            sc.close();

            sc = new Scanner(new BufferedReader(new FileReader(d_dataFile)));
            sc.nextLine();
            // iRow advances with every line read and is capped at the counted rows.
            for (int iRow = 0; sc.hasNextLine() && (iRow < rows); ++iRow) {
                List<String> row = CSVLineParser.parse(sc.nextLine(), ", ", "\"");
                for (int iCol = 0; iCol < headers.size(); ++iCol) {
                    // A row with fewer tokens than headers fails at get, and a non-numeric token
                    // fails at parseDouble; both are unchecked exceptions that reach the caller.
                    String tok = row.get(iCol);
                    double[] values = data.get(iCol);
                    values[iRow] = Double.parseDouble(tok);
                }
            }
            sc.close();

            // This check runs after both passes, so an empty header row is rejected only once the
            // file has been read.
            if (headers.isEmpty()) {
                throw new IOException(Intl.__("Unable to read column headers."));
            }

            // Raw fields change only on full success, so a failed load leaves the previous data in
            // place.
            d_rawHeaders = headers;
            d_rawData = data;
        }

    /**
     * X runs from 0 to the first series' largest time plus 5; Y runs from 0 to maxY + 1, cut to an
     * int. With selectedOnly, only series whose list rows are checked count toward Y.
     */
    public void updateAutoRange(boolean selectedOnly)
        {
            // Nothing to range on before a load or when the mode produced no series.
            if ((d_transformedData == null) || d_transformedData.isEmpty()) {
                return;
            }

            double maxTime = d_transformedData.get(0).getMaxX();
            d_graph.setRangeX(0.0, maxTime + 5.0);

            // Starting at 0 keeps the Y axis from going below 0 even if every value is negative.
            double maxY = 0;
            int i = 0;
            for (Series s : d_transformedData) {
                // i++ runs before the && test, so the index stays in step with the series even
                // when selectedOnly is false.
                if (!d_list.isSelected(i++) && selectedOnly) {
                    continue;
                }

                for (double v : s.getY()) {
                    maxY = Math.max(maxY, v);
                }
            }
            // E.g. maxY = 7.3 gives an upper bound of (int) 8.3 = 8.
            d_graph.setRangeY(0.0, (int)(maxY + 1));
        }

    public void updateListBox()
        {
            // List rows follow d_transformedData order, which ties a list row number to a series
            // index.
            String[] names = new String[d_transformedData.size()];
            for (int i = 0; i < d_transformedData.size(); ++i) {
                names[i] = d_transformedData.get(i).getName();
            }
            d_list.setItems(names);
        }

    public void selectItem(int i)
        {
            // Out-of-range indexes are ignored, so selecting row 0 when a mode produced no series
            // does nothing.
            if ((0 <= i) && (i < d_transformedData.size())) {
                d_list.setSelected(i, true);
            }
        }

    /**
     * Column 0 of data is the shared time (x) array; each later column becomes one Series named by
     * its header, so n headers give n - 1 series.
     */
    public static List<Series> toSeries(List<String> headers, List<double[]> data)
        {
            double[] time = data.get(0);
            List<Series> result = new ArrayList<Series>();

            for (int iCol = 1; iCol < headers.size(); ++iCol) {
                // Column 1 gets colour 0; column 10 gets colour 9 % 8 = 1 and line style (9 / 8) %
                // 5 = 1.
                Color color = SERIES_COLORS[(iCol - 1) % SERIES_COLORS.length];
                int linestyle = SERIES_LINESTYLES[
                    ((iCol - 1) / SERIES_COLORS.length) % SERIES_LINESTYLES.length];
                result.add(
                    new Series(time, data.get(iCol), headers.get(iCol),
                               color, 14, linestyle, 2));
            }
            return result;
        }

    /**
     * i is a list row index, which maps to the same index in d_transformedData.
     */
    public void showSeries(int i)
        {
            Series s = d_transformedData.get(i);
            d_graph.addSeries(s);
            // Re-ranges over selected series only, so ticking a series can widen the Y axis.
            if (d_autoRange) {
                updateAutoRange(true);
            }
            d_graph.repaint();
        }

    public void hideSeries(int i)
        {
            Series s = d_transformedData.get(i);
            d_graph.removeSeries(s);
            if (d_autoRange) {
                updateAutoRange(true);
            }
            d_graph.repaint();
        }

    @Override
    public void update(Observable obs, Object arg)
        {
            // Assumes every notification comes from d_list with an EvtMessage; type 0 shows a row,
            // type 1 hides it, and any other type is ignored.
            CkBoxListPanel.EvtMessage msg = (CkBoxListPanel.EvtMessage) arg;
            if (msg.type == 0) {
                showSeries(msg.row);
            }
            else if (msg.type == 1) {
                hideSeries(msg.row);
            }
        }

    public boolean loadDataFile(File dataFile, IMode defaultMode)
        {
            // With no file, the default mode still resets the graph and titles so the window shows
            // an empty plot.
            if (dataFile == null) {
                setMode(defaultMode);
                return false;
            }

            setDataFile(dataFile.getPath());
            try {
                this.loadCsvData();
            }
            catch (IOException exc) {
                exc.printStackTrace();
                // A failed read is printed and shown as an empty default-mode plot; the false
                // return tells the caller nothing loaded.
                setMode(defaultMode);
                return false;
            }

            IMode mode;
            // Door files get flow rate by default and may switch to any mode; other files are
            // limited to counts, so the two door modes are disabled.
            if (dataFile.getPath().endsWith("_doors.csv")) {
                mode = getFlowRateMode();
                d_rbmiCumulative.setEnabled(true);
                d_rbmiFlowRate.setEnabled(true);
                // setSelected only moves the radio mark, so loadData below still has to apply the
                // mode.
                d_rbmiFlowRate.setSelected(true);
            }
            else {
                mode = CountMode.INSTANCE;
                d_rbmiCumulative.setEnabled(false);
                d_rbmiFlowRate.setEnabled(false);
                d_rbmiUsage.setSelected(true);
            }

            loadData(mode);
            return true;
        }

    private void loadData(IMode mode)
        {
            // setMode runs first so d_lastMode is the mode that transforms the data, and the graph
            // and list are cleared before new series arrive.
            setMode(mode);

            if ((d_rawHeaders == null) || (d_rawData == null)) {
                return;
            }

            // Replaces the list, so series from the previous mode are dropped together with the
            // graph reset in setMode.
            d_transformedData = d_lastMode.getTransformedData(d_rawHeaders, d_rawData);

            // false ranges over every series, since none is selected yet.
            updateAutoRange(false);
            updateListBox();
            selectItem(0);
        }

    private void refreshData()
        {
            if ((d_rawHeaders == null) || (d_rawData == null)) {
                return;
            }

            // Recomputes with the current mode and copies the new points into the existing Series
            // objects, so series already on the graph and rows in the list keep their identity.
            // Same mode and same raw data give the same series count.
            List<Series> tmpSeries = d_lastMode.getTransformedData(d_rawHeaders, d_rawData);

            for (int i = 0; i < d_transformedData.size(); ++i) {
                Series tmp = tmpSeries.get(i);
                Series real = d_transformedData.get(i);
                real.setData(tmp.getX(), tmp.getY());
            }

            updateAutoRange(true);
            d_graph.repaint();
        }

    /**
     * Sums a collection of doubles
     */
    private static double sum(Collection<Double> values)
        {
            // An empty collection gives 0.0.
            double result = 0.0;
            for (Double value : values) {
                result += value.doubleValue();
            }
            return result;
        }


    public interface IMode
    {
        /**
         * Returns the list of plot series for this data mode.
         *
         * @param headers - the list of headers that were found on the first row of
         *     the data file.
         * @param timeHistory - the raw time history values in the same order as the
         *     headers.
         */
        List<Series> getTransformedData(List<String> headers, List<double[]> timeHistory);

        String getModeName();

        /**
         * Return the graph title for this mode.
         */
        String getGraphTitle();

        /**
         * Return the Y-axis title for this mode.
         */
        String getAxisTitleY();

        /**
         * Returns whether the user data smoothing option applies to this mode.
         */
        boolean supportsAveraging();
    }

    /**
     * Generates a plot for the number of occupants in a room.
     */
    public static class CountMode implements IMode
    {
        public static final IMode INSTANCE = new CountMode();

        private CountMode()
            {
            }

        @Override
        public String getGraphTitle()
            {
                return Intl.__("Number of Occupants in Selected Rooms");
            }

        @Override
        public String getModeName()
            {
                return Intl.__("Occupant Counts");
            }

        @Override
        public String getAxisTitleY()
            {
                return Intl.__("Number of Occupants");
            }

        @Override
        public List<Series> getTransformedData(List<String> headers, List<double[]> data)
            {
                return toSeries(headers, data);
            }

        @Override
        public boolean supportsAveraging()
            {
                return false;
            }
    }

    /**
     * Generates a cumulative total of occupants that have used a door.  Suitable for
     * processing the "_doors.csv" file.
     */
    public static class AccumulateMode implements IMode
    {
        public static final IMode INSTANCE = new AccumulateMode();

        private AccumulateMode()
            {
            }

        @Override
        public String getGraphTitle()
            {
                return Intl.__("Total Number of Occupants to Use Selected Doors");
            }

        @Override
        public String getModeName()
            {
                return Intl.__("Cumulative Occupant Counts");
            }

        @Override
        public String getAxisTitleY()
            {
                return Intl.__("Cumulative Number of Occupants");
            }

        @Override
        public List<Series> getTransformedData(List<String> headers, List<double[]> data)
            {
                // Works on copies of both lists so removing columns does not touch the dialog's
                // raw lists.
                List<String> inH = new ArrayList<String>(headers);
                List<double[]> inD = new ArrayList<double[]>(data);

                List<Integer> deleteIxs = new ArrayList<Integer>();
                for (int i = 0; i < inH.size(); ++i) {
                    String columnName = inH.get(i);
                    // Columns whose headers end in "(Total)" or "(Q)" are not plotted in this
                    // mode.
                    if (columnName.endsWith("(Total)") || columnName.endsWith("(Q)")) {
                        deleteIxs.add(i);
                    }
                }

                // Removes from the highest index down so earlier removals do not shift the indexes
                // still waiting.
                for (int i = deleteIxs.size() - 1; i >= 0; --i) {
                    int ix = deleteIxs.get(i);
                    inH.remove(ix);
                    inD.remove(ix);
                }

                // duplicate values (to avoid changing original collection)
                for (int i = 0; i < inD.size(); ++i) {
                    double[] orig = inD.get(i);
                    inD.set(i, Arrays.copyOf(orig, orig.length));
                }

                // accumulate values, skipping first "time" list
                if (inD.size() < 2) {
                    return Collections.emptyList();
                }

                assert inD.size() > 1;
                // Running total in place on each non-time column: values 1, 0, 2 become 1, 1, 3.
                for (double[] values : inD.subList(1, inD.size())) {
                    for (int i = 1; i < values.length; ++i) {
                        values[i] += values[i - 1];
                    }
                }

                return toSeries(inH, inD);
            }

        @Override
        public boolean supportsAveraging()
            {
                return false;
            }
    }

    /**
     * Generates an approximated flow rate for each door.
     */
    public class FlowRateMode implements IMode
    {
        private FlowRateMode()
            {
            }

        @Override
        public String getGraphTitle()
            {
                return Intl.__("Flow Rates for Selected Doors");
            }

        @Override
        public String getModeName()
            {
                return Intl.__("Flow Rates");
            }

        @Override
        public String getAxisTitleY()
            {
                return Intl.__("Flow Rate (pers/s)");
            }

        @Override
        public List<Series> getTransformedData(List<String> headers, List<double[]> data)
            {
                // Same column filtering and copying as AccumulateMode, so the raw arrays stay
                // unchanged while rates overwrite the copies.
                List<String> inH = new ArrayList<String>(headers);
                List<double[]> inD = new ArrayList<double[]>(data);

                List<Integer> deleteIxs = new ArrayList<Integer>();
                for (int i = 0; i < inH.size(); ++i) {
                    String columnName = inH.get(i);
                    if (columnName.endsWith("(Total)") || columnName.endsWith("(Q)")) {
                        deleteIxs.add(i);
                    }
                }

                for (int i = deleteIxs.size() - 1; i >= 0; --i) {
                    int ix = deleteIxs.get(i);
                    inH.remove(ix);
                    inD.remove(ix);
                }

                // duplicate values (to avoid changing original collection)
                for (int i = 0; i < inD.size(); ++i) {
                    double[] orig = inD.get(i);
                    inD.set(i, Arrays.copyOf(orig, orig.length));
                }

                if (inD.size() < 2) {
                    return Collections.emptyList();
                }

                // pre-compute the time step between consecutive rows
                double[] time = inD.get(0);
                // Despite its name, this array holds the time step before each row; row 0 keeps a
                // step of 0.
                double[] flowRate = new double[time.length];
                Arrays.fill(flowRate, 0.0);
                for (int i = 1; i < flowRate.length; ++i) {
                    flowRate[i] = time[i] - time[i - 1];
                }

                // Reads the dialog's fields on every call, so refreshData picks up a changed
                // smoothing toggle.
                int smoothing = d_useSmoothing
                    ? d_smoothSteps
                    : 0;

                // calculate approximate flow rates
                assert inD.size() > 1;
                for (final double[] values : inD.subList(1, inD.size())) {
                    // Capacity smoothing + 1 is 1 when smoothing is off and 6 when it is on with
                    // d_smoothSteps = 5.
                    BoundedStack<Double> recent = new BoundedStack<Double>(smoothing + 1); // smoothing window
                    for (int i = 0; i < values.length; ++i) {
                        // A row's value is divided by its time step, and a zero or negative step
                        // gives rate 0. For times 0, 2, 4 with values 0, 4, 6, the rates are 0, 2
                        // and 3.
                        recent.push(flowRate[i] > 0.0 ? values[i] / flowRate[i] : 0.0);
                        // Each point becomes the mean of the rates held in recent after this push;
                        // recent is never empty here, so the division is defined.
                        values[i] = Plot2dDlg.sum(recent.toList()) / recent.size();
                    }
                }

                return toSeries(inH, inD);
            }

        @Override
        public boolean supportsAveraging()
            {
                return true;
            }
    }

    private class ShowLegendAction extends BooleanAction
    {
        public ShowLegendAction()
            {
                super(Intl.__("Show Legend"), d_autoRange);
            }

        public void actionPerformed(ActionEvent evt)
            {
                // The superclass call runs first, and the legend then follows the selected state
                // that isSelected reports.
                super.actionPerformed(evt);
                d_graph.setLegendVisible(this.isSelected());
                d_graph.repaint();
            }
    }

    private class OpenAction extends AbstractAction
    {
        public OpenAction()
            {
                super(Intl.__("Open..."));
                this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Event.CTRL_MASK));
            }

        public void actionPerformed(ActionEvent evt)
            {
                guiFileChooser fc = new guiFileChooser("csv", "Comma Separated Values");
                // Starts the chooser in the folder of the file already loaded, if any.
                if (d_dataFile != null) {
                    fc.setCurrentDirectory(new File(d_dataFile).getParentFile());
                }

                if (fc.showOpenDialog(Plot2dDlg.this) == JFileChooser.APPROVE_OPTION) {
                    File dataFile = fc.getSelectedFile();
                    // Count mode is the fallback shown if the file cannot be read; the mode
                    // actually used is picked from the file name.
                    Plot2dDlg.this.loadDataFile(dataFile, CountMode.INSTANCE);
                }
            }
    }

    private class CloseAction extends AbstractAction
    {
        public CloseAction()
            {
                super(Intl.__("Close"));
                this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, Event.CTRL_MASK));
            }

        public void actionPerformed(ActionEvent evt)
            {
                Plot2dDlg.this.setVisible(false);
                Plot2dDlg.this.close();
            }
    }

    private class AutoRangeAction extends BooleanAction
    {
        public AutoRangeAction()
            {
                super(Intl.__("Auto Range"), true);
            }

        public void actionPerformed(ActionEvent evt)
            {
                super.actionPerformed(evt);

                // Turning auto range off leaves the current axis ranges as they are; turning it on
                // re-ranges over selected series only.
                d_autoRange = isSelected();
                if (d_autoRange) {
                    updateAutoRange(true);
                    d_graph.repaint();
                }
            }
    }

    private class SelectAll extends AbstractAction
    {
        public SelectAll()
            {
                super(Intl.__("Select All"));
                this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, Event.CTRL_MASK));
            }

        public void actionPerformed(ActionEvent evt)
            {
                d_list.setSelectedAll(false);
                d_list.setSelectedAll(true);
                d_list.repaint();
            }
    }

    private class ClearSelection extends AbstractAction
    {
        public ClearSelection()
            {
                super(Intl.__("Clear Selection"));
                this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, Event.CTRL_MASK | Event.SHIFT_MASK));
            }

        public void actionPerformed(ActionEvent evt)
            {
                d_list.setSelectedAll(false);
                d_list.repaint();
            }
    }

    private class CopyGraphImage extends AbstractAction
    {
        public CopyGraphImage()
            {
                super(Intl.__("Copy Graph Image"));
                this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
            }

        public void actionPerformed(ActionEvent evt)
            {
                Clipboard clipboard = Plot2dDlg.this.getToolkit().getSystemClipboard();

                // Renders at twice the on-screen size; the scale on the Graphics2D makes the graph
                // paint at that size without any change to its layout.
                int outScale = 2;
                BufferedImage image = new BufferedImage(
                    d_graph.getWidth() * outScale,
                    d_graph.getHeight() * outScale,
                    BufferedImage.TYPE_INT_ARGB);

                Graphics2D graphics = (Graphics2D)image.getGraphics();
                graphics.scale(outScale, outScale);

                d_graph.paint(graphics);
                clipboard.setContents(new ImageTransferrable(image), null);
            }
    }

    private class UseSmoothingAction extends BooleanAction
    {
        public UseSmoothingAction()
            {
                super(Intl.__("Use 5-Step Average"), d_useSmoothing);
            }

        public void actionPerformed(ActionEvent evt)
            {
                super.actionPerformed(evt);
                // setUseSmoothing re-transforms only when the value actually changed.
                Plot2dDlg.this.setUseSmoothing(this.isSelected());
            }
    }

    private class ModeSelectorAction extends AbstractAction
    {
        private IMode d_mode;

        public ModeSelectorAction(String name, IMode mode)
            {
                super(name);
                d_mode = mode;
            }

        public void actionPerformed(ActionEvent evt)
            {
                // Re-transforms the loaded raw data with this mode; it does not read the file
                // again.
                Plot2dDlg.this.loadData(d_mode);
            }
    }
}
