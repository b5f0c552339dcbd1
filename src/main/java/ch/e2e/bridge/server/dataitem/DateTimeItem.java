package ch.e2e.bridge.server.dataitem;

import java.util.Calendar;
import java.util.Date;

/**
 * DateTimeItem is a DataItem containing a point in time, read and set as milliseconds since the
 * epoch (UTC).
 *
 * @see DataItem
 * @see SimpleItem
 */
public class DateTimeItem extends SimpleItem {

  private static native long nativeCreate();

  private static native long nativeGetMilliseconds(long nativeItem);

  private static native void nativeSetMilliseconds(long nativeItem, long milliseconds);

  private static native long nativeConvertToStringItem(long nativeItem);

  DateTimeItem() {
    super(nativeCreate());
  }

  DateTimeItem(long nativeItem) {
    super(nativeItem);
  }

  /**
   * Converts the current DateTimeItem to a StringItem holding the ISO 8601 text.
   *
   * @return the new StringItem
   */
  public StringItem convertToStringItem() {
    return new StringItem(nativeConvertToStringItem(getNativeItem()));
  }

  @Override
  public long longValue() {
    return nativeGetMilliseconds(getNativeItem());
  }

  @Override
  public Object getValue() {
    return new Date(longValue());
  }

  @Override
  public String getValueAsString() {
    return convertToStringItem().getValueAsString();
  }

  @Override
  public void setValue(long value) {
    nativeSetMilliseconds(getNativeItem(), value);
  }

  @Override
  public void setValue(Object value) {
    if (value instanceof Date) {
      setValue(((Date) value).getTime());
    } else if (value instanceof Calendar) {
      setValue(((Calendar) value).getTimeInMillis());
    } else {
      super.setValue(value);
    }
  }
}
