package ch.e2e.bridge.server.dataitem;

import java.io.UnsupportedEncodingException;

/**
 * StringItem is a SimpleItem containing UTF-8 encoded string data.
 *
 * @see DataItem
 * @see SimpleItem
 */
public class StringItem extends SimpleItem {

  private static native long nativeCreate();

  private static native byte[] nativeGetContent(long nativeItem);

  private static native void nativeSetString(long nativeItem, String Value);

  private static native long nativeConvertToBlobItem(long nativeItem);

  private static native long nativeConvertToBooleanItem(long nativeItem);

  private static native long nativeConvertToDateTimeItem(long nativeItem);

  private static native long nativeConvertToFloatItem(long nativeItem);

  private static native long nativeConvertToIntegerItem(long nativeItem);

  /**
   * Create a new StringItem Object
   */
  StringItem() {
    super(StringItem.nativeCreate());
  }

  StringItem(long nativeItem) {
    super(nativeItem);
  }

  /**
   * Sets the StringItem data from a String.
   *
   * @param Value The value to be used to initialize the StringItem data
   */
  public void setValueFromString(String Value)
      throws UnsupportedEncodingException {
    nativeSetString(getNativeItem(), Value);
  }

  public BlobItem convertToBlobItem() {
    return new BlobItem(nativeConvertToBlobItem(getNativeItem()));
  }

  public BooleanItem convertToBooleanItem() {
    return new BooleanItem(nativeConvertToBooleanItem(getNativeItem()));
  }

  public DateTimeItem convertToDateTimeItem() {
    return new DateTimeItem(nativeConvertToDateTimeItem(getNativeItem()));
  }

  public FloatItem convertToFloatItem() {
    return new FloatItem(nativeConvertToFloatItem(getNativeItem()));

  }

  public IntegerItem convertToIntegerItem() {
    return new IntegerItem(nativeConvertToIntegerItem(getNativeItem()));
  }

  /**
   * Get the SimpleItem's value as a String.
   *
   * @return <code>String</code> with the UTF-8 value of the SimpleItem
   */
  @Override
  public String getValueAsString() {
    String result = null;
    try {
      byte[] bytes = nativeGetContent(getNativeItem());
      result = (bytes == null) ? null : new String(bytes, "utf-8");
    } catch (UnsupportedEncodingException ueex) {
      // nothing to do.
    }
    return result;
  }

  /**
   * @return the value as a StringBuffer, or <code>null</code> if there is none
   */
  @Override
  public StringBuffer getValueAsStringBuffer() {
    StringBuffer result = null;
    try {
      result = new StringBuffer(getValueAsString());
    } catch (Exception e) {
      //nothing. default value null
    }
    return result;
  }

  /**
   * @return the value as a StringBuilder, or <code>null</code> if there is none
   */
  public StringBuilder getValueAsStringBuilder() {
    StringBuilder result = null;
    try {
      result = new StringBuilder(getValueAsString());
    } catch (Exception e) {
      //nothing. default value null
    }
    return result;
  }

  /**
   * @return the first character of the value, or <code>null</code> if there is none
   */
  @Override
  public Character getValueAsCharacter() {
    Character result = null;
    try {
      result = new Character(getValueAsString().charAt(0));
    } catch (Exception e) {
      //nothing. default value null.
    }
    return result;
  }

  @Override
  public Object getValue() {
    String result = null;
    try {
      result = getValueAsString();
    } catch (Exception e) {
      //nothing. default value null.
    }
    return result;
  }

  /**
   * @return the first character of the value, or 0 if there is none
   */
  @Override
  public char charValue() {
    char result = '\u0000';
    try {
      result = getValueAsString().charAt(0);
    } catch (Exception e) {
      //nothing. default value is 0.
    }
    return result;
  }

  /**
   * @param value the value to set
   */
  @Override
  public void setValue(char value) {
    setValue(String.valueOf(value));
  }

  @Override
  public void setValue(Object value) {
    try {
      setValueFromString(value == null ? null : value.toString());
    } catch (UnsupportedEncodingException uee) {
      //nothing. default failure.
    }
  }

}
