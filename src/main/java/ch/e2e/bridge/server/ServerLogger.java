/*
 * Wraps a Logger with level-named methods that pass a fixed domain and a code. The levels map as
 * error 2, warning 3, info 4 and debug 5. One shared instance for the server domain is created
 * lazily. When the logger's native code cannot be linked, messages fall back to standard output.
 */
package ch.e2e.bridge.server;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ServerLogger {
  private final String domain;

  private static ServerLogger serverLogger;
  private final Logger logger;

  public ServerLogger(String domain) {
    logger = new Logger();
    this.domain = domain;
  }
  public static ServerLogger getInstance() {
    if (serverLogger == null) {
      serverLogger = new ServerLogger(ServerDebug.DOMAIN);
    }
    return serverLogger;
  }

  public void debug(String code, String message) {
    log(5L, code, message);
  }

  public void info(String code, String message) {
    log(4L, code, message);
  }

  public void error(String code, String message) {
    log(2L, code, message);
  }

  public void error(String code, String message, Throwable e) {
    error(code, message + '\n' + printStackTrace(e));
  }

  /**
   * Returns the whole trace as text. error(code, message, e) appends it after a newline.
   */
  public static String printStackTrace(Throwable e) {
    StringWriter w = new StringWriter();
    PrintWriter stream = new PrintWriter(w);
    e.printStackTrace(stream);
    return w.toString();
  }

  public void warning(String code, String message) {
    log(3L, code, message);
  }

  public void log(long level, String code, String message) {
    try {
      logger.log(level, "Internal", domain, code, message);
    } catch (UnsatisfiedLinkError le) {
      // The fallback line has the form [domain][code][message], for example
      // [ch.e2e.bridge.server][3][text].
      System.out.printf("[%s][%s][%s]%n", domain, code, message);
    }
  }

}
