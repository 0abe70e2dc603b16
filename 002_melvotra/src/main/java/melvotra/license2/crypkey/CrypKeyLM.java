package melvotra.license2.crypkey;

import static melvotra.Intl.__;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import melvotra.gui.Application;
import melvotra.license2.LicenseManager;
import melvotra.license2.NetworkWaitDlg;

public class CrypKeyLM implements LicenseManager {
  private String d_filepath, d_masterKey, d_userKey;
  private ReadyToTryConfig d_rttc;
  private String d_currError;
  private int d_requiredLevel;
  private boolean d_firstAuth = true;

  /**
   * Passed to getOption and getLevel; both calls must use the same bit count.
   */
  private static final int NUM_OPTION_BITS = 25;

  private static final int NETWORK_MAX_CHECKTIME = 540; // 9 hours (in minutes)
  private static final boolean ALLOW_FLOPPY = false;

  private static final String APP_NOT_AUTHORIZED =
    __("Application not authorized. Please obtain a Site Key.");

  private static final String OPTION_NOT_ALLOWED =
    __("The requested operation is not authorized. It can be enabled by "
        +"obtaining a new Site Key.");

  private static final String LEVEL_TOO_LOW =
    __("The current license will not work with this version. Please "
        +"obtain a new Site Key.");

  /**
   * Settings for the trial license that is used when no Site Key authorizes the application.
   */
  public static class ReadyToTryConfig {
    private int d_type, d_count, d_auth, d_trialVer;

    public static final int DAYS = 0;
    public static final int RUNS = 1;

    public ReadyToTryConfig(int type, int count, int trialVer, int authBits) {
      d_type = type; d_count = count; d_auth = authBits;
      d_trialVer = trialVer;
    }

    public boolean isDaysLimited() {
      if (d_type==DAYS)
        return true;
      else
        return false;
    }

    public boolean isRunsLimited() {
      if (d_type==RUNS)
        return true;
      else
        return false;
    }

    public int getCount() {
      return d_count;
    }

    public int getTrialVer() {
      return d_trialVer;
    }

    public int getAuthBits() {
      return d_auth;
    }
  }

  public CrypKeyLM(String filepath,
      String masterKey,
      String userKey,
      ReadyToTryConfig rttc, int reqLevel) {
    d_filepath = filepath;  d_masterKey = masterKey; d_userKey = userKey;
    d_rttc = rttc; d_requiredLevel = reqLevel;
  }

  /**
   * Always calls the days-limited trial, whatever the configured type is.
   */
  private int readyToTry(ReadyToTryConfig rttc) {
    return CrypKeyAPI.readyToTryDays(rttc.getAuthBits(),
        (short)rttc.getCount(),
        (short)rttc.getTrialVer(),
        (short)1);
  }

  /**
   * Returns false and sets the error if initialization or authorization fails.
   */
  public final boolean startLicenseManager() {
    // NOTE: modifies d_currError if an error occurs
    int allowFloppy = ALLOW_FLOPPY ? 1 : 0;
    int initRet = CrypKeyAPI.initCrypkey(d_filepath,
        d_masterKey, d_userKey,
        allowFloppy, NETWORK_MAX_CHECKTIME);
    if (initRet != 0) {
      d_currError = CrypKeyAPI.explainErr(8, initRet);
      return false;
    }

    // now attempt to authorize
    int authRet = CrypKeyAPI.getAuthorization2(1);
    // A positive result means a floating license is busy; the dialog blocks until a check passes
    // or the user quits.
    if (authRet > 0) {
      // trying to check out a floating license. Bring up the wait dialog
      NetworkWaitDlg dlg = new NetworkWaitDlg(null, this);
      dlg.doModal();
      authRet = CrypKeyAPI.getAuthorization2(0);
    }
    // isAuthorized is called only when authRet is nonzero. It may start the trial and does the
    // level check.
    if (authRet != 0 && !isAuthorized()) {
      // authorization didn't work.
      // isAuthorized() will store the error message for us.
      return false;
    } else {
      // authorization succeeded
      d_firstAuth = false;
      return true;
    }
  }

  public final void endLicenseManager() {
    CrypKeyAPI.endCrypkey();
  }

  /**
   * The trial is tried only before the first successful authorization. After that an authorization
   * error alone does not fail; only the level check decides.
   */
  public final boolean isAuthorized() {
    // NOTE: this modifies d_currError if an error occurs
    // Get authorization
    int err = CrypKeyAPI.getAuthorization2(0);

    // Test ready to try
    if (err != 0 && d_firstAuth) {
      int trialErr = readyToTry(d_rttc);
      if (trialErr != 0) {
        System.out.println(err);
        d_currError = CrypKeyAPI.explainErr(1, err) + " (" +
        CrypKeyAPI.explainErr(9, trialErr) + ")";
        return false;
      }
    }

    // d_firstAuth must be cleared before isLevelAllowed, which refuses every level while it is
    // still set.
    if (d_firstAuth) {
      d_firstAuth = false;
      // actually DO the checkout
      CrypKeyAPI.getAuthorization2(1); // ignore return value
    }

    if(isLevelAllowed())
      return true;
    else
      return false;
  }

  public final boolean isOptionAllowed(int option) {
    // NOTE: this modifies d_currError if an error occurs
    if (!isAuthorized())
      return false;

    // Returns 0 when the option is not licensed and -1 when the application is not authorized; any
    // other value means allowed.
    int opt = CrypKeyAPI.getOption(NUM_OPTION_BITS, option);
    if (opt == 0) {
      d_currError = OPTION_NOT_ALLOWED;
      return false;
    } else if (opt == -1) {
      d_currError = APP_NOT_AUTHORIZED;
      return false;
    } else {
      // no error, option allowed
      return true;
    }
  }

  public final boolean isLevelAllowed() {
    return isLevelAllowed(d_requiredLevel);
  }

  /**
   * Fails while the first authorization is still pending. Otherwise any level up to the licensed
   * level passes.
   */
  public final boolean isLevelAllowed(int level) {
    if (d_firstAuth) {
      // if the first authorization didn't succeed, then don't let
      // them try to get a valid level
      return false;
    }
    
    int reqLevel = level;
    int licenseLevel = CrypKeyAPI.getLevel(NUM_OPTION_BITS);
    if (reqLevel > licenseLevel) {
      d_currError = LEVEL_TOO_LOW;
      return false;
    } else {
      return true;
    }
  }

  public String getError() {
    return d_currError;
  }

  public final boolean register() {
    RegisterDlg dlg = new RegisterDlg(Application.getApp().getMainFrame(),
        this);
    int res = dlg.doModal();
    // RegisterDlg returns status 1 on success.
    if (res == 1)
      return true;
    else
      return false;
  }

  public final boolean kill() {
    // bring up confirmation dialog
    KillLicenseDlg dlg = new KillLicenseDlg(
        Application.getApp().getMainFrame(), this);
    dlg.doModal();
    return dlg.isKilled();
  }

  public String getLicenseDesc() {
    // return a string that gives information about the license
    int authOpt = CrypKeyAPI.getAuthOpt();
    int level = CrypKeyAPI.getLevel(NUM_OPTION_BITS);
    int numUsers = CrypKeyAPI.getNumMultiUsers();

    String desc = __("Current License")+": ";

    // if it was a floating license, say that so the user knows what that means
    if (numUsers > 0)
      desc += __("Floating,")+" ";
    else
      desc += __("Node-Locked,")+" ";

    // authOpt is 0 for perpetual, 1 for days-limited and 2 for runs-limited.
    if (authOpt == 0) // perpetual
      desc += __("Perpetual");
    else if (authOpt == 1) // days
      desc += (__("Time-Limited\nDays used")+": "+CrypKeyAPI.getNumUsed()+"\n"
          +__("Days licensed")+": "+CrypKeyAPI.getNumAllowed());
    else if (authOpt == 2) // runs
      desc += (__("Runs-limited\nRuns used")+": "+CrypKeyAPI.getNumUsed()+"\n"+
          __("Runs licensed")+": "+CrypKeyAPI.getNumAllowed());
    else
      desc += __("None");

    // numUsers > 0 means floating
    if (numUsers > 0) {
      desc += "\n"+__("Max Users")+": "+numUsers;
    }

    // determine final month / year from 'level' (# months from Nov 2005)
    // and get the date string
    Calendar cal = Calendar.getInstance();
    // Month 10 is November, because Calendar months start at 0. A level of 14 gives January 2007.
    cal.set(2005, 10, 5);
    cal.add(Calendar.MONTH, level);
    SimpleDateFormat df = (SimpleDateFormat)
      DateFormat.getDateInstance(DateFormat.SHORT);
    df.applyPattern("MMMM yyyy");

    // add that info to the string
    desc += "\n"+__("Support Ends")+": "+df.format(cal.getTime());

    return desc;
  }
}
