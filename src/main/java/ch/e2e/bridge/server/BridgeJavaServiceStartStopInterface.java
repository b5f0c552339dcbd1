package ch.e2e.bridge.server;

/**
 * Implemented by a BridgeJavaService that is started and stopped with its add-on.
 */
public interface BridgeJavaServiceStartStopInterface {

  /**
   * Called as the add-on starts; stop is its counterpart.
   */
  void start();

  void stop();
}
