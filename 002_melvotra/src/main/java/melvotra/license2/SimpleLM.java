/*
 * License manager backed by a countdown: each authorization check consumes one unit (10000 by
 * default), and checks succeed while the count is positive. Options, levels and registration are
 * always granted.
 */
package melvotra.license2;

public class SimpleLM implements LicenseManager {
  private int d_count;

  public SimpleLM() {
    this(10000);
  }

  public SimpleLM(int count) {
    d_count = count;
  }

  public boolean startLicenseManager() {
    return isAuthorized();
  }

  public void endLicenseManager() {

  }

  public boolean isAuthorized() {
    // Post-decrement, so a count of 2 gives true, true, false, and the count keeps falling below
    // zero on each later call.
    if (d_count-- > 0) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isOptionAllowed(int option) {
    return true;
  }

  public boolean isLevelAllowed(int level) {
    return true;
  }

  public String getError() {
    return "No errors.";
  }

  public boolean register() {
    return true;
  }

  public boolean kill() {
    return false;
  }

  public String getLicenseDesc() {
    return "Checks remaining: "+d_count;
  }
}
