package melvotra.license2;

/**
 * A licence scheme as the program sees it: start and end it, ask whether the program, an option or
 * a level is authorized, register or remove the licence, and describe it or its last error.
 */
public interface LicenseManager {
  /** Returns false, with the reason in getError, when the program is not authorized. */
  public boolean startLicenseManager();

  public void endLicenseManager();

  /**
   * After false, getError gives the reason.
   */
  public boolean isAuthorized();

  public boolean isOptionAllowed(int option);

  public boolean isLevelAllowed(int level);

  /** The message of the last failed check. */
  public String getError();

  /** Lets the user register a licence; true when it is now usable. */
  public boolean register();

  /** Lets the user remove the licence; true when it was removed. */
  public boolean kill();

  /**
   * The licence described for display to the user.
   */
  public String getLicenseDesc();
}
