package ch.e2e.bridge.server.dataitem;

import ch.e2e.bridge.server.session.Session;

/**
 * ArrayItem is a DataItem holding a list of items.
 */
public class ArrayItem extends ComplexItem {

  /**
   * Creates an empty native array; ItemFactory registers it with the session.
   */
  private static native long nativeCreate();

  ArrayItem(Session session) {
    super(nativeCreate(), session);
  }

  ArrayItem(long nativeItem, Session session) {
    // Wraps an existing handle without registering it.
    super(nativeItem, session);
  }
}
