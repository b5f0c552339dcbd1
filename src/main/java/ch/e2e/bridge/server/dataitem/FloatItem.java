/*
 * Holds a decimal value behind the native handle kept by SimpleItem, and every method passes that
 * handle, along with any other item's handle, to a static native call. The primitive getters read
 * through one double, so double precision applies. getValue and getValueAsBigDecimal instead
 * rebuild the value from the dividend and divisor items, going through their decimal strings.
 * Arithmetic and sign methods return nothing and leave their result in this item, while the
 * conversions and the dividend and divisor getters wrap new handles in new items.
 */
package ch.e2e.bridge.server.dataitem;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.MathContext;

/**
 * FloatItem is a DataItem containing a decimal Datatype.
 * <p/>
 * The value can be read and set as a dividend and a divisor,
 * forming a rational number.
 * <p/>
 * Java primitives float and double can be used directly with the
 * FloatItem object.
 *
 * @see BigDecimal
 * @see DataItem
 * @see SimpleItem
 */
public class FloatItem extends SimpleItem {

  /**
   * The no-argument constructor passes the handle returned here to SimpleItem.
   */
  private static native long nativeCreate();

  private static native double nativeGetValueAsdouble(long nativeItem);

  private static native void nativeSetValueFromdouble(long nativeItem, double Value);

  private static native long nativeConvertToStringItem(long nativeItem);

  private static native long nativeGetDividend(long nativeItem);

  private static native long nativeGetDivisor(long nativeItem);

  private static native void nativeSetValue(long nativeItem, long NativeDoubleItem);

  private static native void nativeSetValueFromIntegers(long nativeItem, long NativeDividend, long NativeDivisor);

  private static native void nativeAdd(long nativeItem, long NativeDoubleItem);

  private static native void nativeSubtract(long nativeItem, long NativeDoubleItem);

  private static native void nativeMultiply(long nativeItem, long NativeDoubleItem);

  private static native void nativeDivide(long nativeItem, long NativeDoubleItem);

  private static native void nativeChangeSign(long nativeItem);

  private static native void nativeSetSign(long nativeItem, boolean Sign);

  private static native byte nativeCompare(long nativeItem, long NativeDoubleItem);

  private static native boolean nativeIsPositive(long nativeItem);

  private static native boolean nativeIsNull(long nativeItem);

  /**
   * FractionLength is handed through unchanged from convertToString(long).
   */
  private static native byte[] nativeConvertToString(long nativeItem, long FractionLength);

  private static native boolean nativeConvertFromString(long nativeItem, byte[] Value);

  /**
   * Create a new FloatItem object.
   */
  FloatItem() {
    super(FloatItem.nativeCreate());
  }

  /**
   * Wraps a handle that already exists, for example the one that StringItem.convertToFloatItem
   * gets from native code.
   */
  FloatItem(long nativeItem) {
    super(nativeItem);
  }

  /**
   * Converts the current FloatItem to a StringItem instance.
   *
   * @return the new StringItem
   */
  public StringItem convertToStringItem() {
    return new StringItem(nativeConvertToStringItem(getNativeItem()));
  }

  /**
   * Each call wraps a fresh handle in a new IntegerItem, and getValueAsBigDecimal calls both
   * getters on every read.
   */
  public IntegerItem getDividend() {
    return new IntegerItem(nativeGetDividend(getNativeItem()));
  }

  public IntegerItem getDivisor() {
    return new IntegerItem(nativeGetDivisor(getNativeItem()));
  }

  @Override
  public double doubleValue() {
    return nativeGetValueAsdouble(getNativeItem());
  }

  @Override
  public Double getValueAsDouble() {
    return nativeGetValueAsdouble(getNativeItem());
  }

  @Override
  public BigDecimal getValueAsBigDecimal() {
    // The value is the fraction dividend / divisor, exact where it ends and else to 34 digits:
    // 1/3 comes back as 0.3333333333333333333333333333333333.
    return new BigDecimal(getDividend().convertToString()).divide(
        new BigDecimal(getDivisor().convertToString()), MathContext.DECIMAL128);
  }

  @Override
  public float floatValue() {
    // Narrowing from double is a Java cast, so magnitudes beyond float range become infinity and
    // low digits are rounded away.
    return (float) nativeGetValueAsdouble(getNativeItem());
  }

  @Override
  public Float getValueAsFloat() {
    // The Float(double) constructor narrows the same way as the cast in floatValue.
    return new Float(nativeGetValueAsdouble(getNativeItem()));
  }

  @Override
  public Object getValue() {
    // Returns a BigDecimal built from the fraction rather than a Double, so a value such as 1/10
    // is not routed through binary floating point.
    return getValueAsBigDecimal();
  }

  @Override
  public void setValue(float value) {
    // The float widens to double exactly, so 0.1f is stored as 0.100000001490116..., not as 0.1.
    nativeSetValueFromdouble(getNativeItem(), value);
  }

  @Override
  public void setValue(double value) {
    nativeSetValueFromdouble(getNativeItem(), value);
  }

  @Override
  public void setValue(Object value) {
    // BigDecimal must be tested before Number because it is itself a Number, and the double path
    // would drop digits beyond about 17.
    if (value instanceof BigDecimal) {
      try {
        convertFromString(value.toString());
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    } else if (value instanceof Number) {
      // Every other Number goes through double, so a long above 2^53 can round: 9007199254740993L
      // becomes 9007199254740992.0.
      nativeSetValueFromdouble(getNativeItem(), ((Number) value).doubleValue());
    } else
      super.setValue(value);
  }


  public void setValue(FloatItem value) {
    nativeSetValue(getNativeItem(), value.getNativeItem());
  }


  /**
   * The value is set from two integer items read as dividend and divisor, for example 1 and 3 for
   * one third.
   */
  public void setValue(IntegerItem dividendItem, IntegerItem divisorItem) {
    nativeSetValueFromIntegers(getNativeItem(), dividendItem.getNativeItem(),
        divisorItem.getNativeItem());
  }


  /**
   * The result stays in this item and nothing is returned, unlike IntegerItem.divide, which
   * returns a new item.
   */
  public void add(FloatItem value) {
    nativeAdd(getNativeItem(), value.getNativeItem());
  }


  public void subtract(FloatItem value) {
    nativeSubtract(getNativeItem(), value.getNativeItem());
  }


  public void multiply(FloatItem value) {
    nativeMultiply(getNativeItem(), value.getNativeItem());
  }


  public void divide(FloatItem value) {
    nativeDivide(getNativeItem(), value.getNativeItem());
  }


  public void changeSign() {
    nativeChangeSign(getNativeItem());
  }


  public void setSign(boolean sign) {
    nativeSetSign(getNativeItem(), sign);
  }


  public byte compare(FloatItem value) {
    return nativeCompare(getNativeItem(), value.getNativeItem());
  }


  public boolean isPositive() {
    return nativeIsPositive(getNativeItem());
  }


  public boolean isNull() {
    return nativeIsNull(getNativeItem());
  }


  /**
   * The bytes from native code are decoded as UTF-8.
   */
  public String convertToString(long FractionLength)
      throws UnsupportedEncodingException {
    return new String(nativeConvertToString(getNativeItem(), FractionLength),
        "utf-8");
  }


  /**
   * The string is encoded as UTF-8, and the boolean from the native parser is returned to the
   * caller.
   */
  public boolean convertFromString(String value)
      throws UnsupportedEncodingException {
    return nativeConvertFromString(getNativeItem(), value.getBytes("utf-8"));
  }

}
