package melvotra.license2.crypkey;

/**
 * The calls into the native CrypKey library. The program does not use this licence scheme and
 * its native library is not shipped: the calls stay declared and unimplemented.
 */
public class CrypKeyAPI {
  /**
   * Only static native calls: never instantiated.
   */
  private CrypKeyAPI() {
  }

  /**
   * Each call throws UnsatisfiedLinkError while no library implementing it is loaded.
   */
  public static native int initCrypkey(String productName, String masterKey,
      String userKey, int allowFloppy, int networkMaxCheckTime);

  public static native void endCrypkey();

  public static native int getAuthorization2(int op);

  public static native String explainErr(int iFunc, int iErr);

  public static native int getOption(int numOptionBits, int option);

  public static native int getLevel(int numOptionBits);

  public static native int readyToTryDays(int authBits, short count,
      short trialVer, short numCopies);

  public static native String getSiteCode2();

  public static native int saveSiteKey(String siteKey);

  public static native int getAuthOpt();

  public static native int getNumAllowed();

  public static native int getNumUsed();

  public static native int getNumMultiUsers();

  public static native LMReturn killLicense();
}
