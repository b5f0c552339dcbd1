package ch.e2e.bridge.server;

/**
 * Thrown when the configuration (tabfile) of the virtual machine or an add-on is invalid.
 */
public class BridgeRepositoryException extends BridgeException {

  /**
   * Carries only a message, with no cause.
   */
  public BridgeRepositoryException(String message) {
    super(message);
  }
}
