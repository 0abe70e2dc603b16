/*
 * Immutable result of a license call: a success flag, an integer code and a message. It is built
 * only through the success and failure factories.
 */
package melvotra.license2.crypkey;

public class LMReturn {
  // contains the result of a license manager call

  private boolean d_success;
  private int d_err;
  /**
   * For failures this holds the error text. For success it holds the returned payload, which may
   * be null.
   */
  private String d_msg;

  public static LMReturn createSuccess(int retCode, String msg) {
    return new LMReturn(true, retCode, msg);
  }

  public static LMReturn createFail(int errCode, String errorMsg) {
    return new LMReturn(false,errCode,errorMsg);
  }

  /**
   * A private constructor forces callers through the named factories, so the flag always matches
   * the factory used.
   */
  private LMReturn(boolean success, int err, String msg) {
    d_success = success;
    d_err = err;
    d_msg = msg;
  }

  public int getError() { return d_err; }
  public String getMessage() { return d_msg; }
  public boolean success() { return d_success; }
}
