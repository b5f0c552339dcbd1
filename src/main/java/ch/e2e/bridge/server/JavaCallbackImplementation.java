package ch.e2e.bridge.server;

import java.util.HashMap;

/**
 * Implements a callback interface of a BridgeJavaService (Interface implementation=) by invoking the
 * runtime's callbacks through Callback.invoke.
 */
public interface JavaCallbackImplementation {

  /**
   * @param callbacks the callback path of each operation key of the interface's Port
   */
  void setCallbacks(HashMap<String, String> callbacks);
}
