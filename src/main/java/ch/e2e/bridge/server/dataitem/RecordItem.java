/*
 * Creates a new native record of the given type, or wraps an existing handle; both keep the
 * session for the children they create.
 */
package ch.e2e.bridge.server.dataitem;

import ch.e2e.bridge.server.session.Session;

/**
 * RecordItem is a DataItem holding attributes by position.
 */
public class RecordItem extends ComplexItem {

  private static native long nativeCreate(String typeName);

  RecordItem(String typeName, Session session) {
    super(nativeCreate(typeName), session);
  }

  RecordItem(long nativeItem, Session session) {
    super(nativeItem, session);
  }
}
