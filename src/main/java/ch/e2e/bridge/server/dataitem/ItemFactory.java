package ch.e2e.bridge.server.dataitem;

import ch.e2e.bridge.server.BridgeException;
import ch.e2e.bridge.server.dataitem.repository.DataItem;
import ch.e2e.bridge.server.session.Session;

/**
 * Creates the Java items: new native items registered with the session, which releases them when
 * it ends, and wrappers of native handles the runtime hands in.
 */
public final class ItemFactory {

  private ItemFactory() {
  }

  /**
   * Wraps a native handle in the item class of its native type code.
   */
  public static Item createItem(long nativeItem, Session session) {
    // The native type code decides the class; a code outside the eight known ones throws
    // BridgeException.
    int typeCode = (int) Item.nativeGetTypeCode(nativeItem);
    switch (typeCode) {
      case (int) DataItem.C_ARRAY:
        return new ArrayItem(nativeItem, session);
      case (int) DataItem.C_RECORD:
        return new RecordItem(nativeItem, session);
      case (int) DataItem.C_BLOB:
        // Simple items are wrapped without a session, as only complex items wrap children.
        return new BlobItem(nativeItem);
      case (int) DataItem.C_BOOLEAN:
        return new BooleanItem(nativeItem);
      case (int) DataItem.C_DATETIME:
        return new DateTimeItem(nativeItem);
      case (int) DataItem.C_FLOAT:
        return new FloatItem(nativeItem);
      case (int) DataItem.C_INTEGER:
        return new IntegerItem(nativeItem);
      case (int) DataItem.C_STRING:
        return new StringItem(nativeItem);
      default:
        throw new BridgeException("Unknown type code " + typeCode + " of item " + nativeItem);
    }
  }

  /**
   * Wraps a record handed in by the runtime and records the reference in the session.
   */
  public static RecordItem createRecordItem(long nativeItem, Session session) {
    // Only records handed in are recorded in the session; createItem registers nothing.
    session.addReferencedItem(nativeItem);
    return new RecordItem(nativeItem, session);
  }

  public static RecordItem createRecordItem(Session session, String typeName) {
    // typeName goes to the native constructor as given; Host and the wrappers pass null.
    return register(new RecordItem(typeName, session), session);
  }

  public static ArrayItem createArrayItem(Session session) {
    return register(new ArrayItem(session), session);
  }

  public static StringItem createStringItem(Session session) {
    return register(new StringItem(), session);
  }

  public static BlobItem createBlobItem(Session session) {
    return register(new BlobItem(), session);
  }

  public static BooleanItem createBooleanItem(Session session) {
    return register(new BooleanItem(), session);
  }

  public static IntegerItem createIntegerItem(Session session) {
    return register(new IntegerItem(), session);
  }

  public static FloatItem createFloatItem(Session session) {
    return register(new FloatItem(), session);
  }

  /**
   * Every item created for a non-null session is added, so the session can release it when it
   * ends.
   */
  private static <T extends Item> T register(T item, Session session) {
    // With a null session the item is returned unregistered.
    if (session != null) {
      session.addItem(item);
    }
    return item;
  }
}
