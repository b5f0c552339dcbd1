package ch.e2e.bridge.server.dataitem;

/**
 * BooleanItem is a DataItem containing a boolean Datatype.
 *
 * @see DataItem
 * @see SimpleItem
 */
public class BooleanItem extends SimpleItem {

  private static native long nativeCreate();

  private static native boolean nativeGetValue(long nativeItem);

  private static native void nativeSetValue(long nativeItem, boolean Value);

  private static native long nativeConvertToStringItem(long nativeItem);

  /**
   * Create a new BooleanItem object
   */
  BooleanItem() {
    // Each new item gets its own fresh native object; the long-argument constructor wraps an
    // existing native handle instead.
    super(BooleanItem.nativeCreate());
  }

  BooleanItem(long nativeItem) {
    super(nativeItem);
  }

  /**
   * Returns the BooleanItem value as a Boolean object
   *
   * @return Boolean value
   * @see #setValue(boolean)
   */
  @Override
  public Object getValue() {
    // Each call makes a new Boolean instance instead of using the cached Boolean.TRUE or FALSE, so
    // comparing results with == is not reliable.
    return new Boolean(BooleanItem.nativeGetValue(getNativeItem()));
  }

  @Override
  public void setValue(boolean Value) {
    nativeSetValue(getNativeItem(), Value);
  }

  @Override
  public void setValue(Object value) {
    // Only Boolean objects are stored here; null and any other type go to SimpleItem.setValue.
    if (value instanceof Boolean)
      nativeSetValue(getNativeItem(), ((Boolean) value).booleanValue());
    else
      super.setValue(value);
  }

  /**
   * Returns the BooleanItem value as Java primitive boolean type
   *
   * @return boolean value
   */
  @Override
  public boolean booleanValue() {
    return nativeGetValue(getNativeItem());
  }

  @Override
  public Boolean getValueAsBoolean() {
    return new Boolean(booleanValue());
  }

  /**
   * Converts the current BooleanItem to a StringItem instance.
   *
   * @return a new StringItem instance containing the boolean value
   */
  public StringItem convertToStringItem() {
    return new StringItem(BooleanItem.nativeConvertToStringItem(getNativeItem()));
  }

}
