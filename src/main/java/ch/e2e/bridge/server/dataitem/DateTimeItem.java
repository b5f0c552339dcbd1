package ch.e2e.bridge.server.dataitem;

import java.util.Date;

/**
 * DateTimeItem is a DataItem containing a point in time, read as milliseconds since the
 * epoch (UTC).
 *
 * @see DataItem
 * @see SimpleItem
 */
public class DateTimeItem extends SimpleItem {

  private static native long nativeGetMilliseconds(long nativeItem);

  private static native long nativeConvertToStringItem(long nativeItem);

  DateTimeItem(long nativeItem) {
    super(nativeItem);
  }

  /**
   * Converts the current DateTimeItem to a StringItem holding the ISO 8601 text.
   *
   * @return the new StringItem
   */
  public StringItem convertToStringItem() {
    // The new string item is not registered with any session.
    return new StringItem(nativeConvertToStringItem(getNativeItem()));
  }

  @Override
  public long longValue() {
    return nativeGetMilliseconds(getNativeItem());
  }

  @Override
  public Object getValue() {
    // A new Date on each call; 0 milliseconds is 1970-01-01 00:00 UTC.
    return new Date(longValue());
  }

  @Override
  public String getValueAsString() {
    // Goes through a new native string item on every call.
    return convertToStringItem().getValueAsString();
  }
}
