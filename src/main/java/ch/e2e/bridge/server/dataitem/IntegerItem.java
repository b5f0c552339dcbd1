/*
 * Holds a signed integer behind the native handle kept by SimpleItem, and every method forwards
 * that handle to a static native call. Every primitive getter reads the same 64-bit long and
 * narrows it with a Java cast. The BigInteger getter and setter go through decimal strings, so the
 * Java side does not cut them to 64 bits. add, subtract, multiply, the sign methods and the shifts
 * change this item in place. divide, square and squareRoot wrap a handle returned by native code
 * in a new IntegerItem. FloatItem reads its fraction through convertToString on such items.
 */
package ch.e2e.bridge.server.dataitem;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * IntegerItem is a DataItem containing a signed integer Datatype.
 * <p/>
 * Java primitives byte, short, int and long can be used directly with the
 * IntegerItem object.
 * <p/>
 * <b>Java primitives are:</b>
 * <ul>
 * <li>byte: 8-bit 2's complement integer</li>
 * <li>short: 16-bit 2's complement integer</li>
 * <li>int: 32-bit 2's complement integer</li>
 * <li>long: 64-bit 2's complement integer</li>
 * </ul>
 *
 * @see BigInteger
 * @see DataItem
 * @see SimpleItem
 */
public class IntegerItem extends SimpleItem {

  private static native long nativeCreate();

  /**
   * This single 64-bit read backs byteValue, shortValue, intValue, longValue and getValue.
   */
  private static native long nativeGetValueAslong(long nativeItem);

  private static native void nativeSetValueFromlong(long nativeItem, long Value);

  private static native long nativeConvertToStringItem(long nativeItem);

  private static native void nativeSetValue(long nativeItem, long NativeItem);

  private static native void nativeAdd(long nativeItem, long NativeInteger);

  private static native void nativeSubtract(long nativeItem, long NativeInteger);

  private static native void nativeMultiply(long nativeItem, long NativeInteger);

  /**
   * Returns a handle, not a status, and divide wraps it in a new item.
   */
  private static native long nativeDivide(long nativeItem, long NativeInteger);

  private static native void nativeChangeSign(long nativeItem);

  private static native void nativeSetSign(long nativeItem, boolean Sign);

  private static native long nativeSquare(long nativeItem);

  private static native long nativeSquareRoot(long nativeItem);

  private static native void nativeRightShift(long nativeItem);

  private static native void nativeLeftShift(long nativeItem);

  private static native void nativeRightDigitShift(long nativeItem);

  private static native void nativeLeftDigitShift(long nativeItem);

  private static native byte nativeCompare(long nativeItem, long NativeIntegerItem);

  private static native boolean nativeIsPositive(long nativeItem);

  private static native boolean nativeIsEven(long nativeItem);

  private static native boolean nativeIsNull(long nativeItem);

  private static native long nativeGetNumberOfDigits(long nativeItem);

  private static native short nativeGetDigit(long nativeItem, long Index);

  private static native byte[] nativeConvertToString(long nativeItem);

  private static native boolean nativeConvertFromString(long nativeItem, byte[] Value);

  private static native byte[] nativeConvertToFractionedString(long nativeItem, long FractionLength);

  /**
   * Create a new IntegerItem object.
   */
  IntegerItem() {
    super(IntegerItem.nativeCreate());
  }

  /**
   * Wraps an existing handle, as FloatItem.getDividend, StringItem.convertToIntegerItem, and
   * divide, square and squareRoot here do.
   */
  IntegerItem(long nativeItem) {
    super(nativeItem);
  }

  /**
   * Converts the current IntegerItem to a StringItem instance.
   *
   * @return the new StringItem
   */
  public StringItem convertToStringItem() {
    return new StringItem(nativeConvertToStringItem(getNativeItem()));
  }

  @Override
  public byte byteValue() {
    // The cast keeps only the low 8 bits: 300 becomes 44 (300 − 256).
    return (byte) nativeGetValueAslong(getNativeItem());
  }

  @Override
  public Byte getValueAsByte() {
    return new Byte(byteValue());
  }

  @Override
  public short shortValue() {
    // The cast keeps only the low 16 bits: 70000 becomes 4464 (70000 − 65536).
    return (short) nativeGetValueAslong(getNativeItem());
  }

  @Override
  public Short getValueAsShort() {
    return new Short(shortValue());
  }

  @Override
  public int intValue() {
    // The cast keeps only the low 32 bits: 4294967297L becomes 1.
    return (int) nativeGetValueAslong(getNativeItem());
  }

  @Override
  public Integer getValueAsInteger() {
    return new Integer(intValue());
  }

  @Override
  public long longValue() {
    return nativeGetValueAslong(getNativeItem());
  }

  @Override
  public Long getValueAsLong() {
    return new Long(longValue());
  }

  @Override
  public BigInteger getValueAsBigInteger() {
    String value = convertToString();
    System.out.println("creating BigInteger from string " + value);
    // The value is read through its decimal string, like setValue(BigInteger), so values wider
    // than 64 bits are kept.
    return new BigInteger(value);
  }

  @Override
  public Object getValue() {
    // Boxes the 64-bit read as a Long, while getValueAsBigInteger is the string-based path.
    return new Long(nativeGetValueAslong(getNativeItem()));
  }

  @Override
  public void setValue(byte value) {
    // byte, short and int widen to long with sign extension, so byte −1 is stored as −1.
    nativeSetValueFromlong(getNativeItem(), value);
  }

  @Override
  public void setValue(short value) {
    nativeSetValueFromlong(getNativeItem(), value);
  }

  @Override
  public void setValue(int value) {
    nativeSetValueFromlong(getNativeItem(), value);
  }

  @Override
  public void setValue(long value) {
    nativeSetValueFromlong(getNativeItem(), value);
  }

  @Override
  public void setValue(Object value) {
    // BigInteger must be tested before Number because it is a Number, and longValue would keep
    // only its low 64 bits: 2^64 + 5 would become 5.
    if (value instanceof BigInteger) {
      convertFromString(value.toString());
    } else if (value instanceof Number) {
      // Other Numbers use longValue, which drops any fraction toward zero: Double 2.9 gives 2 and
      // −2.9 gives −2.
      nativeSetValueFromlong(getNativeItem(), ((Number) value).longValue());
    } else
      super.setValue(value);
  }


  public void setValue(IntegerItem Value) {
    nativeSetValue(getNativeItem(), Value.getNativeItem());
  }

  public void add(IntegerItem Value) {
    nativeAdd(getNativeItem(), Value.getNativeItem());
  }

  public void subtract(IntegerItem Value) {
    nativeSubtract(getNativeItem(), Value.getNativeItem());
  }

  public void multiply(IntegerItem Value) {
    nativeMultiply(getNativeItem(), Value.getNativeItem());
  }

  /**
   * Returns the quotient as a new item rather than changing this one.
   */
  public IntegerItem divide(IntegerItem Value) {
    return new IntegerItem(nativeDivide(getNativeItem(), Value.getNativeItem()));
  }

  public void changeSign() {
    nativeChangeSign(getNativeItem());
  }

  public void setSign(boolean Sign) {
    nativeSetSign(getNativeItem(), Sign);
  }

  /**
   * square and squareRoot leave this item's value as it is and return a new item.
   */
  public IntegerItem square() {
    return new IntegerItem(nativeSquare(getNativeItem()));
  }

  public IntegerItem squareRoot() {
    return new IntegerItem(nativeSquareRoot(getNativeItem()));
  }

  /**
   * All four shift methods take no count and change this item in place.
   */
  public void rightShift() {
    nativeRightShift(getNativeItem());
  }

  public void leftShift() {
    nativeLeftShift(getNativeItem());
  }

  public void rightDigitShift() {
    nativeRightDigitShift(getNativeItem());
  }

  public void leftDigitShift() {
    nativeLeftDigitShift(getNativeItem());
  }

  public byte compare(IntegerItem Value) {
    return nativeCompare(getNativeItem(), Value.getNativeItem());
  }

  public boolean isPositive() {
    return nativeIsPositive(getNativeItem());
  }

  public boolean isEven() {
    return nativeIsEven(getNativeItem());
  }

  public boolean isNull() {
    return nativeIsNull(getNativeItem());
  }

  public long getNumberOfDigits() {
    return nativeGetNumberOfDigits(getNativeItem());
  }

  /**
   * The Java side does not check Index against getNumberOfDigits before passing it on.
   */
  public short getDigit(long Index) {
    return nativeGetDigit(getNativeItem(), Index);
  }

  /**
   * The result stays null only if UTF-8 decoding throws, and in that case the stack trace is
   * printed.
   */
  public String convertToString() {
    String result = null;
    try {
      result = new String(nativeConvertToString(getNativeItem()), "utf-8");
    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
    }
    return result;
  }

  /**
   * Before the native call it prints the string and then each UTF-8 byte as a signed decimal with
   * no separator, so "12" prints as 4950. It returns false if encoding fails, or else the native
   * result.
   */
  public boolean convertFromString(String value) {
    boolean result = false;
    try {
      System.out.println("Calling nativeConvertFromString with String " + value);
      byte[] bytes = value.getBytes("utf-8");
      System.out.println("Calling nativeConvertFromString with bytes: length = " + bytes.length +
          "\nbytes = ");
      for (byte aByte : bytes) {
        System.out.print(aByte);
      }
      System.out.println();
      result = nativeConvertFromString(getNativeItem(), bytes);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Unlike convertToString, this method declares the encoding exception instead of catching it,
   * and it passes FractionLength through unchanged.
   */
  public String convertToFractionedString(long FractionLength)
      throws UnsupportedEncodingException {
    return new String(
        nativeConvertToFractionedString(getNativeItem(), FractionLength),
        "utf-8");
  }

}
