package ch.e2e.bridge.server;

import java.security.Permission;

/**
 * The security manager the runtime installs; it permits every permission.
 */
public class BridgeSecurityManager extends SecurityManager {

  /**
   * Both overloads are empty, so no permission check throws SecurityException.
   */
  @Override
  public void checkPermission(Permission permission) {
  }

  @Override
  public void checkPermission(Permission permission, Object context) {
  }
}
