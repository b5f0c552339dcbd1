/*
 * Static helpers that call a native callback by path with input, output and error items. They test
 * whether the error array is non-empty and turn its first entry into a BridgeError through the
 * session.
 */
package ch.e2e.bridge.server;

import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;

public class Callback {

  public native static long invoke(String path, long inputItem, long outputItem, long errorItem);

  public static void invoke(String path, RecordItem input, RecordItem output, ArrayItem error) {
    invoke(path, input.getNativeItem(), output.getNativeItem(), error.getNativeItem());
  }

  public static boolean failed(ArrayItem errorItem) {
    return errorItem.size() > 0;
  }

  /**
   * Reads only the first record of the error array, so use it after failed has returned true.
   */
  public static BridgeError getBridgeError(Session session, ArrayItem errorItem) {
    return (BridgeError) session.createObject((RecordItem) errorItem.getItem(0), BridgeErrorWrapper.class);
  }
}
