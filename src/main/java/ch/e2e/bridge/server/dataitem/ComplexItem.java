package ch.e2e.bridge.server.dataitem;

import ch.e2e.bridge.server.session.Session;

/**
 * Common part of records and arrays: an ordered list of child items. Children are wrapped in the
 * Java class that matches their native type code.
 */
public abstract class ComplexItem extends Item {

  private static native long nativeGetSize(long nativeItem);

  private static native long nativeGetItem(long nativeItem, long index);

  private static native void nativeSetItem(long nativeItem, long index, long childItem);

  private static native void nativeAddItem(long nativeItem, long childItem);

  /**
   * Used to wrap children and to register the records and arrays created here.
   */
  private final Session session;

  protected ComplexItem(long nativeItem, Session session) {
    super(nativeItem);
    this.session = session;
  }

  public int size() {
    // The native size is narrowed to int.
    return (int) nativeGetSize(getNativeItem());
  }

  /**
   * @return the item at the index, or <code>null</code> if there is none
   */
  public Item getItem(long index) {
    // An out-of-range index returns null without a native call; a native handle of 0 also means no
    // item.
    long child = (index < 0 || index >= size()) ? 0 : nativeGetItem(getNativeItem(), index);
    // Each call makes a new wrapper of the same handle.
    return child == 0 ? null : ItemFactory.createItem(child, session);
  }

  public void addItem(Item item) {
    nativeAddItem(getNativeItem(), item.getNativeItem());
  }

  /**
   * Sets the item at the index; with createIfNotExists the list grows to the index, otherwise an
   * index past the end is refused.
   */
  public void setItem(long index, Item item, boolean createIfNotExists) {
    // A negative index always throws; with createIfNotExists any index of 0 or more goes to the
    // runtime.
    if (index < 0 || (!createIfNotExists && index >= size())) {
      throw new IndexOutOfBoundsException("No item at index " + index + " of " + size());
    }
    // item must not be null.
    nativeSetItem(getNativeItem(), index, item.getNativeItem());
  }

  public StringItem getStringItem(long index) {
    // Each typed getter throws ClassCastException when the item has another type.
    return (StringItem) getItem(index);
  }

  public BlobItem getBlobItem(long index) {
    return (BlobItem) getItem(index);
  }

  public BooleanItem getBooleanItem(long index) {
    return (BooleanItem) getItem(index);
  }

  public IntegerItem getIntegerItem(long index) {
    return (IntegerItem) getItem(index);
  }

  public RecordItem getRecordItem(long index) {
    return (RecordItem) getItem(index);
  }

  public ArrayItem getArrayItem(long index) {
    return (ArrayItem) getItem(index);
  }

  public RecordItem getRecordItemCreateIfNotExists(long index) {
    // A record is created and stored only when the position is empty; an item of another type
    // throws ClassCastException instead.
    RecordItem result = getRecordItem(index);
    if (result == null) {
      result = ItemFactory.createRecordItem(session, null);
      setItem(index, result, true);
    }
    return result;
  }

  public ArrayItem getArrayItemCreateIfNotExists(long index) {
    ArrayItem result = getArrayItem(index);
    if (result == null) {
      result = ItemFactory.createArrayItem(session);
      setItem(index, result, true);
    }
    return result;
  }
}
