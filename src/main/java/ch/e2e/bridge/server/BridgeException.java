/*
 * Unchecked exception that carries a string error code along with its message and cause.
 * JavaAddOn.execute passes that code to the session when it catches one.
 */
package ch.e2e.bridge.server;

public class BridgeException extends RuntimeException {

  public static final String DEFAULT_ERROR_CODE = "900";

  /**
   * Stays "900" for every constructor without a code argument. A null code passed explicitly is
   * kept as null.
   */
  private String code = DEFAULT_ERROR_CODE;

  public BridgeException() {
    super();
  }

  public BridgeException(Throwable cause) {
    super(cause);
  }

  public BridgeException(Throwable cause, String code) {
    super(cause);
    this.code = code;
  }

  public BridgeException(String message) {
    super(message);
  }

  public BridgeException(String message, String code) {
    super(message);
    this.code = code;
  }

  public BridgeException(String message, Throwable cause) {
    super(message, cause);
  }

  public BridgeException(String message, Throwable cause, String code) {
    super(message, cause);
    this.code = code;
  }

  public String getCode() {
    return code;
  }

}
