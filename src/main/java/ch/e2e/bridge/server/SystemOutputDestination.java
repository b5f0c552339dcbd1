package ch.e2e.bridge.server;

import ch.e2e.io.OutputDestination;

/**
 * One of the runtime's output destinations (JAVA_OUT, JAVA_ERR); each line goes there natively.
 */
public class SystemOutputDestination implements OutputDestination {

  private static native void nativeWrite(String destination, String line);

  /**
   * The runtime's destination name, passed unchanged on every write.
   */
  private final String destination;

  public SystemOutputDestination(String destination) {
    this.destination = destination;
  }

  @Override
  public void write(String line) {
    // Each line goes to the native side at once; this throws UnsatisfiedLinkError until the
    // natives are linked.
    nativeWrite(destination, line);
  }
}
