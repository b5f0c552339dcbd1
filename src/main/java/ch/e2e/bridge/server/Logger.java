package ch.e2e.bridge.server;

/**
 * Writes log entries and errors into the runtime's log, for one native session or (without one)
 * for the server itself. Every call goes to the runtime through a native method, so it throws
 * UnsatisfiedLinkError while the Java_AddOn library is not loaded.
 */
public class Logger {

  private static native void nativeLog(long nativeSession, long level, String category, String domain, String code,
      String description);

  private static native void nativeAddError(long nativeSession, String category, String domain, String code,
      String description);

  private static native void nativeLogTransaction(long nativeSession, long level, String status, String domain,
      String code, String description, String argument, String correlationID);

  /** 0 for the server's own log. */
  private final long nativeSession;

  /**
   * Same as Logger(0L): entries go to the server's own log.
   */
  public Logger() {
    this(0L);
  }

  /**
   * The handle is kept as given; the logger never checks or releases it.
   */
  public Logger(long nativeSession) {
    this.nativeSession = nativeSession;
  }

  /**
   * level is handed to the runtime unchanged; its range is not checked here.
   */
  public void log(long level, String category, String domain, String code, String description) {
    nativeLog(nativeSession, level, category, domain, code, description);
  }

  public void addError(String category, String domain, String code, String description) {
    nativeAddError(nativeSession, category, domain, code, description);
  }

  public void logTransaction(long level, String status, String domain, String code, String description,
      String argument) {
    // A null correlation ID is passed to the runtime as is.
    logTransaction(level, status, domain, code, description, argument, null);
  }

  public void logTransaction(long level, String status, String domain, String code, String description,
      String argument, String correlationID) {
    nativeLogTransaction(nativeSession, level, status, domain, code, description, argument, correlationID);
  }
}
