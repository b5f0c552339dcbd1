package ch.e2e.bridge.server.dataitem;

import ch.e2e.bridge.server.JavaVirtualMachine;

/**
 * Base of all data items: holds the native handle of an item that lives in the runtime.
 */
public abstract class Item {

  static {
    // The natives of every item class are linked by the library the JVM bridge loads.
    JavaVirtualMachine.initialize();
  }

  public static native void nativeRelease(long nativeItem);

  static native long nativeGetTypeCode(long nativeItem);

  public static native long nativeGetReferenceCount(long nativeItem);

  /**
   * release does not clear the handle, so the wrapper still holds it afterwards.
   */
  private final long nativeItem;

  protected Item(long nativeItem) {
    this.nativeItem = nativeItem;
  }

  public long getNativeItem() {
    return nativeItem;
  }

  /**
   * Hands the native item back to the runtime; called when the session that created it ends.
   */
  public void release() {
    // The session calls this when it ends for the items it registered.
    nativeRelease(nativeItem);
  }
}
