/*
 * Wraps an RLM handle and one checked-out license for a single product and version, and gives the
 * GUI status queries and description text. startLM must run first: it opens the handle, checks out
 * one license and may send a background HTTP run report when the license meets certain conditions.
 * For a license with an empty host ID, it also starts a daemon timer that polls server health
 * every minute. After three unhealthy polls in a row, the license is checked in and checked out
 * again, and if that fails the application quits. closeLM stops the timer, checks the license in
 * and closes the handle.
 */
package melvotra.license3;

import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.util.TeciProps;

public class LicenseManager
{
    private final String d_productName;
    private final String d_license;
    private final String d_lmVersion;
    /**
     * Both stay null until startLM succeeds at the matching step; checkin and closeLM set them
     * back to null, and several getters test for null.
     */
    private RlmHandle d_rlm = null;
    private RlmLicense d_product = null;
    private String d_licLoc = ".";
    /**
     * Message from the last RLM exception; getDescription returns it while the handle or license
     * is missing.
     */
    private String d_lastError = "";
    private Timer d_timer;
    /**
     * Count of consecutive unhealthy polls; a healthy or queued status resets it to zero.
     */
    private int d_strikes = 0;

    /**
     * Only stores the names; nothing contacts RLM until startLM runs.
     */
    public LicenseManager(String productName, String license, String lmVersion)
    {
        d_productName = productName;
        d_lmVersion = lmVersion;
        d_license = license;
    }

    public synchronized boolean startLM(String licenseLoc)
    {
        // A null location becomes an empty string before it is passed to RlmHandle.
        if( licenseLoc == null )
            licenseLoc = "";
        
        try {
            System.out.println("*** Using " + licenseLoc);
            d_rlm = new RlmHandle(licenseLoc, ".", d_license);
        } catch( RlmException e) {
            System.out.println("RLM Handle Exception...");
            System.out.println( e.getMessage() );
            d_lastError = e.getMessage();
            return false;
        } catch( UnsatisfiedLinkError e ) {
            System.out.println("RLM Handle Exception...");
            System.out.println( e.getMessage() );
            d_lastError = e.getMessage();
            return false;
        }
        try {
            // Checks out a count of one for the product at the configured version; if this fails,
            // the handle stays open and d_product is not assigned.
            d_product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
        } catch( RlmException e) {
            System.out.println("RLM License Exception...");
            System.out.println( e.getMessage() );
            d_lastError = e.getMessage();
            return false;
        }

        RlmAvailableProduct prod;
        // A missing product list is not fatal here; it only turns off the zero-count condition
        // below.
        try {
            prod = getProduct();
        } catch (NoAvailableProductsException e) {
            prod = null;
        }
        
        // Both versions are parsed as doubles. For example, a license version of 12.0 against a
        // program version of 5.0 gives a difference of 7.0, which meets the more-than-5.0
        // condition.
        double maxver = Double.parseDouble(d_product.getVersion());
        double curver = Double.parseDouble(d_lmVersion);
        if( d_product.getServer() != null && // LICENSE FILE OK
            (
             d_product.getHostID().equalsIgnoreCase("ANY") || // network floating
             d_product.getShare()!=3 || // local floating (as opposed to single user)
             maxver-curver>5.0 || // license long into the future
             d_product.getIssuer().toLowerCase().contains("lz0") || // flagged issuer
             (prod!=null && prod.getCount()==0) // 0 licenses of this currently available under currently specified part number
            )
          ) {
            // The runlog preference records whether a report has ever been sent, so the first
            // matching start sends the event firstrun and later ones send run.
            TeciProps props = Application.getApp().getPrefs();
            boolean logged = props.getBoolean("runlog", false);
            if( !logged ) {
                reportAbuse(d_productName, "firstrun");
                props.set("runlog", true);
           } else {
                reportAbuse(d_productName, "run");
           }
        }
        
        
        
        // floating license check
        if( d_product.getHostID().equals("") ) {
            System.out.println("Starting timer");
            // Strikes are reset so that a fresh start counts from zero.
            d_strikes = 0;
            // The daemon timer does not keep the JVM alive; it calls checkServerStatus every 60
            // seconds, starting 60 seconds from now.
            d_timer = new Timer(true);
            d_timer.schedule(new TimerTask() {
                public void run()
                {
                    checkServerStatus();
                }
            }, 60000, 60000);
        }
        return true;
    }
    
    private synchronized void checkServerStatus()
    {
        // Starts at -1, so a missing license or an exception from the health query counts as
        // unhealthy.
        int status = -1;
        if( d_product!=null ) {
            try {
                status = d_product.getAttrHealth();
            } catch (RlmException ex) {
                System.out.println("RLM License Exception...");
                System.out.println( ex.getMessage() );
            }
        }
        
        // 0 = healthy, -25 = queued
        if( status==0 ||
            status==-25) {
            System.out.println("License Server OK");
            d_strikes = 0;
        } else {
            System.out.println("License Server Down -- status: "+status);
            d_strikes += 1;

            // The third bad poll in a row, about three minutes at the timer rate, checks the
            // license in and tries a fresh checkout on the same handle. Strikes are not reset
            // here, so each later bad poll repeats this until a good poll resets them.
            if( d_strikes>=3 ) {
                checkin();

                try {
                    d_product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
                } catch( RlmException e) {
                    System.out.println("RLM License Exception...");
                    System.out.println( e.getMessage() );
                    d_lastError = e.getMessage();

                    // The fresh checkout failed, so the user is told the floating license was lost
                    // and the application quits.
                    JOptionPane.showMessageDialog(null, Intl.__("Lost floating license -- closing program."),
                            String.format(Intl.__("%s (Unlicensed)"), d_productName), JOptionPane.ERROR_MESSAGE);
                    Application.getApp().quit();
                }
            }
        }

    }

    private static void reportAbuse(final String prod, final String event)
    {
        // Sends a GET request with the product name and event in its query on a new thread, so
        // startLM does not wait on the network. Reading the response code makes the request
        // happen, and any exception is only printed.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    String strUrl = "http://telemetry.example/runlog.php?prod="+prod+"&event="+event;
                    URL url = new URL(strUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.getResponseCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
           }
        });
        t.start();
    }

    
    public String getHostID()
    {
        return d_rlm.getHostID(1).trim();
    }

    public String getHostIDs()
    {
        // Returns three lines: the host ID from getHostID(1), every ID from getAllHostIDs(3)
        // trimmed and joined by single spaces, and getHostID(6). Before startLM creates the
        // handle, it returns the translated word unavailable.
        if( d_rlm==null ) return Intl.__("unavailable");
        
        String[] ethers = d_rlm.getAllHostIDs(3);
        String ether = "";
        for( int i=0; i<ethers.length; i++ ) {
            if( i>0 ) ether += " ";
            ether += ethers[i].trim();
        }
        return "hostid=" + d_rlm.getHostID(1).trim() + "\n" +
                    "ether=" + ether + "\n" +
                    d_rlm.getHostID(6).trim();
    }
    
    public String getEth0(String def)
    {
        // Returns the first, untrimmed entry of the list that getHostIDs joins, or def when that
        // list is null or empty.
        String[] ether = d_rlm.getAllHostIDs(3);
        if( ether!=null && ether.length>0 ) return ether[0];
        return def;
    }

    public String getLicenseLocation()
    {
        return (d_product==null? "" : d_product.getLFPath());
    }

    public boolean isAuthorized()
    {
        // True only when a license object exists and RLM's goodOnce accepts it, so it is false
        // before startLM and after checkin.
        if( d_product!=null && d_product.goodOnce() )
            return true;
        return false;
    }
    
    public boolean isRoaming()
    {
        if( d_product!=null && d_product.isRoaming() )
            return true;
        return false;
    }

    /**
     * Returns true if it appears we are waiting in queue for a seat.
     */
    public boolean inQueue()
    {
        if( d_product!=null ) {
            try {
                // Only a status of -25 counts as queued; an exception is printed and treated as
                // not queued.
                if( d_product.status()==-25 )
                    return true;
                return false;
            } catch( RlmException ex) {
                System.out.println("RLM License Exception...");
                System.out.println( ex.getMessage() );
                return false;
            }
        }
        return false;
    }

    public int getDaysRemaining()
    {
        return d_product.daysToExpiration();
    }
    
    public class NoAvailableProductsException extends Exception {};

    private RlmAvailableProduct getProduct() throws NoAvailableProductsException
    {
        // Takes the first product RLM lists for this name and version; a null list becomes
        // NoAvailableProductsException so callers can fall back.
        Vector prod = d_rlm.getAvailableProducts(d_productName, d_lmVersion);
        if( prod==null ) {
            throw new NoAvailableProductsException();
        }
        return (RlmAvailableProduct)prod.get(0);
    }
    
    public String getDescription()
    {
        String desc = Intl.__("unknown error");
        // Before startLM succeeds, this returns the last RLM error; when the license is neither
        // authorized nor queued, the translated unknown error text is returned.
        if( d_rlm==null || d_product==null ) return d_lastError;

        if( isAuthorized() || inQueue() ) {
            RlmAvailableProduct psProd;
            try {
                psProd = getProduct();
                desc = "";
                int maxcount = psProd.getCount();
                System.out.println("Host ID: "+d_product.getHostID());
                // An empty host ID marks the license as floating, the same test startLM uses to
                // start the health timer.
                String type = (d_product.getHostID().equals("")? Intl.__("Floating") : Intl.__("Node-Locked"));
                String usageCount = "";
                if( d_product.isRoaming() ) {
                    usageCount = Intl.__("Roaming");
                } else {
                    // A count of 0 shows as Unlimited; otherwise it shows current use over count,
                    // for example 3 of 10. Roaming licenses show Roaming instead of a count.
                    usageCount = (maxcount==0?
                            Intl.__("Unlimited") :
                            String.format(Intl.__("%1$d of %2$d"), psProd.getCurrentInUse(), maxcount));
                }
                desc += String.format(Intl.__("Usage: %1$s, %2$s\n"), type, usageCount);

                int days = d_product.daysToExpiration();
                // Zero days shows as Unlimited, and checkRenewPrompt likewise never prompts at
                // zero.
                String daysText = (days==0?
                        Intl.__("Unlimited") :
                        Integer.toString(days));
                desc += String.format(Intl.__("Days Remaining: %s\n"), daysText);
                desc += getAdditionalDesc();
                System.out.println("ROAM: " + d_product.isRoaming());

            } catch (NoAvailableProductsException e) {
                desc = Intl.__("Unable to communicate with license server.");
            }
        }
        return desc;
    }

    /**
     * Override for additional product-specific description
     *
     * @return text appended to the license description
     */
	protected String getAdditionalDesc()
	{
		return "";
	}
    
    public String getLastError()
    {
        return d_lastError;
    }

    /**
     * Returns the seat and clears d_product, so later status queries see no license; a second call
     * does nothing.
     */
    private synchronized void checkin()
    {
        if( d_product!=null ) {
            d_product.checkin();
            d_product = null;
        }
    }

    
    public synchronized void closeLM()
    {
        // The timer is cancelled first so no later poll attempts a fresh checkout, and the license
        // is checked in before the handle it came from is closed.
        if( d_timer!=null ) {
            d_timer.cancel();
        }
        checkin();
        if( d_rlm!=null ) {
            d_rlm.close();
            d_rlm = null;
        }
    }
}
