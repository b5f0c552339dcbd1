package ch.e2e.bridge.server;

/**
 * A service the JavaService add-on builds from its configuration (CallbackService class=). Besides
 * shutDown it has one public <code>initialize(Interface)</code> per configured callback interface, which
 * the add-on calls with that interface's JavaCallbackImplementation.
 */
public interface BridgeJavaService {

  /**
   * Called when the add-on shuts down.
   */
  void shutDown() throws Exception;
}
