package inferno.sim;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.Util;

/**
 * Simulation settings read by the rest of the run. Fields are public so set() and get() can reach
 * them by name through reflection; renaming a field changes the key callers must pass.
 */
public class Param implements Serializable
{
    static final long serialVersionUID = 1;

    /** <p>Max running time in seconds.  If zero, ignore.</p> */
    public double max_time = 0.0;    

    public boolean show_vis = false;

    /**
     * Fields tagged OutputFile are the ones getOuputFiles() reports. out_snapshot_base has no tag,
     * so it is never listed.
     */
    @OutputFile public String out_occ_time_history = "vis.pfd";
    @OutputFile public String out_geom_time_history = "geomvis.pfg";
    @OutputFile public String out_summary = "summary.txt";
    @OutputFile public String out_room_usage = "rooms.csv";
    @OutputFile public String out_door_usage = "doors.csv";
    @OutputFile public String out_clear_times = "clear.csv";
    public String out_snapshot_base = "snapshot";
    /**
     * This default is just an extension with no base name.
     */
    @OutputFile public String out_results = ".pfr";

    /** <p>init dt in seconds.</p> */
    public double dt_init = 0.025;
    /** <p>dt of output history frames in seconds.</p> */
    public double dt_vis = 0.25;
    /** <p>time between wall meta data output frames (in simulation time).</p> */
    public double dt_wall_meta = 0.5;
    /** <p>time between CSV data writes (room and door usage)</p> */
    public double dt_csv_data = 5.0;
    /** <p>time between snapshots (including first and last)</p> */
    public double dt_snapshot = 120.0;

    /**
     * Transient so the stream handles are not serialized; readObject restores them to the process
     * streams.
     */
    public transient PrintStream out = System.out;
    public transient PrintStream err = System.err;
    public transient InputStream in = System.in;

    /**
     * Read elsewhere; an int, so set() parses it with Integer.parseInt.
     */
    public int slower = 0;

    public boolean handle_collisions = false;
    public boolean reactive_steering = true;
    public boolean inertia = true;
    public boolean vel_from_density = true;
    public boolean use_door_queues = false;
    public boolean wall_slide = true;
    public boolean door_flow_from_density_flag = false;
    public double door_flow_density_min = 1.9;
    public double door_flow_density_max = 3.0;

    // Knobs
    public boolean print_performance = false;
    /** <p>Density cap (per dt) in persons / m^2 </p> */
    public double density_max = 3.55;
    /** <p>max trimming error in m (default is 1 inch). </p> */
    public double max_trim_error = Util.inchesToMeters(1.0);
    /** <p>ideal distance (m) considered "close enough" to elevator to call it.</p> */
    public double elevator_call_distance = 0.50;
    /**
     * A double like the other tuning knobs, so set() accepts it as text.
     */
    public double sfpe_vel_factor_min = 0.15;

    /**
     * <p>How often to trigger local repathing in occupants.</p>
     */
    public double local_repath_dt = 1.0;
    /**
     * <p>
     * Min local repath improvement factor (used with local repathing).
     * Higher distances and longer times require the improved distance to be
     * closer to the current distance for the repath to be accepted.
     * </p>
     * <p>
     * Also used with sample searches.
     * Here, times are used as distances assuming 1 meter/sec.
     * </p>
     *
     * @see #local_repath_improve_factor_ys
     */
    public double[] local_repath_improve_factor_xs = {5.0, 30.0, 60.0, 240.0};
    /** <p>Corresponds 1-1 with local_repath_improve_factor_xs.</p> */
    public double[] local_repath_improve_factor_ys = {0.85, 0.80, 0.70, 0.60};
    /** <p>How far apart samples are spaced for try_sample searches.</p> */
    public double local_path_sample_spacing = 0.5;

    /** Min tolerance (in m) from goal position to allow early exit during
     * local_repath search.  If the tolerance from local_repath_tol_factor
     * is higher, it overrides this. */
    public double local_repath_tol_min = 2.2;
    /** Factor (relative to path length) to early local_repath termination
     * when freespace path to goal is found. */
    public double local_repath_tol_factor = 0.07;

    /** <p> Approx time interval between density field updates. </p>
     */
    public double density_field_update_interval = 0.5;

    /**
     * <p>Address (or hostname) of remote license server, if connecting to
     * one.</p>
     */
    public String license_server = "";

    /**
     * <p>Directory containing license file for pathfinder.</p>
     */
    public String license_dir = getDefaultLicenseDir();

    private void readObject(ObjectInputStream ois) throws IOException, 
            ClassNotFoundException
    {
        // Default fields first, then the transient streams, which deserialization would otherwise
        // leave null.
        ois.defaultReadObject();
        // Make sure transient stuff isn't null.
        out = System.out;
        err = System.err;
        in = System.in;
    }

    /**
     * Sets a public field from its text value, dispatching on the field's type name. Booleans take
     * an integer, where any nonzero value is true, so "true" fails to parse. Arrays and other
     * types are rejected. Any failure prints a trace and rethrows as a RuntimeException tagged
     * [0985].
     */
    public void set(String field_name, String val)
    {
        // The old name out_time_history maps to out_occ_time_history, matched without regard to
        // case. Every other name must match the field exactly.
        if (field_name.equalsIgnoreCase("out_time_history"))
            field_name = "out_occ_time_history";
        try
        {
            // getField only finds public fields, so private state cannot be set this way.
            Field field = getClass().getField(field_name);
            Class<?> c = field.getType();
            if (c.getSimpleName().equals("double"))
                field.set(this, Double.parseDouble(val));
            else if (c.getSimpleName().equals("int"))
                field.set(this, Integer.parseInt(val));
            else if (c.getSimpleName().equals("boolean"))
                field.set(this, Integer.parseInt(val) != 0);
            else if (c.getSimpleName().equals("String"))
                field.set(this, val);
            else
                throw new Exception("Error setting param " + field_name);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("[0985] " + ex.getMessage());
        }
    }

    /**
     * Unlike set(), a failed lookup does not throw. It prints a [0986] message to System.err and
     * returns null. Primitive fields come back boxed.
     */
    public Object get(String field_name)
    {
        try
        {
            Field field = getClass().getField(field_name);
            return field.get(this);
        }
        catch (Exception ex)
        {
            System.err.println("[0986] " + ex.getMessage());
            return null;
        }
    }

    /**
     * Built by plain concatenation. If ALLUSERSPROFILE is unset, getenv returns null and the path
     * starts with the text "null".
     */
    private String getDefaultLicenseDir()
    {
        String separator = File.separator;
        String dir = System.getenv("ALLUSERSPROFILE");
        dir = dir + separator + "Application Data" + separator + "Pathfinder" +
            separator + "license";
        return dir;
    }

    /**
     * Must keep RUNTIME retention, or isAnnotationPresent never sees it and getOuputFiles returns
     * an empty array.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface OutputFile
    {
    }

    /**
     * Returns one File per non-null tagged field, in the order getFields() gives, which is not
     * guaranteed. Paths stay as stored, often relative. A field that cannot be read is printed and
     * skipped.
     */
    public File[] getOuputFiles()
    {
        List<File> files = new ArrayList<File>();
        Field[] fields = getClass().getFields();
        for (Field f : fields)
        {
            // Without braces, the try is the body of this if, so only tagged fields are read.
            if (f.isAnnotationPresent(OutputFile.class))
            try
            {
                Object o = f.get(this);
                if (o != null)
                {
                    File file = new File((String)o);
                    files.add(file);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        File[] arr = new File[files.size()];
        return files.toArray(arr);
    }
}
