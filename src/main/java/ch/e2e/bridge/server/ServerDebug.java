/*
 * Logging domain and the message codes that server classes pass to ServerLogger.
 */
package ch.e2e.bridge.server;

public interface ServerDebug {
  String DOMAIN = "ch.e2e.bridge.server";
  String SHUTDOWN = "1";
  String STOP_THREAD = "2";
  String INFO = "3";
  String SECURITY_MANAGER = "4";
  String REDIRECT_OUTPUT = "5";
}
