package ch.e2e.bridge.server.dataitem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Base of the items that hold one value. Each subclass reads and writes its value natively; the
 * accessors it does not override convert from that value or from its text.
 */
public abstract class SimpleItem extends Item {

  protected SimpleItem(long nativeItem) {
    super(nativeItem);
  }

  /**
   * @return the value as its Java object; by default the value's bytes
   */
  public Object getValue() {
    return byteValues();
  }

  public String getValueAsString() {
    Object value = getValue();
    if (value instanceof byte[]) {
      return new String((byte[]) value, StandardCharsets.UTF_8);
    }
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).toPlainString();
    }
    return value == null ? null : value.toString();
  }

  public StringBuffer getValueAsStringBuffer() {
    String value = getValueAsString();
    return value == null ? null : new StringBuffer(value);
  }

  public char charValue() {
    String value = getValueAsString();
    return (value == null || value.isEmpty()) ? '\u0000' : value.charAt(0);
  }

  public Character getValueAsCharacter() {
    String value = getValueAsString();
    return (value == null || value.isEmpty()) ? null : value.charAt(0);
  }

  public byte[] byteValues() {
    String value = getValueAsString();
    return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
  }

  public Byte[] getValueAsBytes() {
    byte[] bytes = byteValues();
    Byte[] result = new Byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      result[i] = bytes[i];
    }
    return result;
  }

  public InputStream getValueAsInputStream(Class inputStreamClass) {
    if (inputStreamClass.isAssignableFrom(ByteArrayInputStream.class)) {
      return new ByteArrayInputStream(byteValues());
    }
    throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be read as " + inputStreamClass.getName());
  }

  /**
   * The value as a number: the value itself when it is one, else its text parsed as a decimal.
   */
  private Number numberValue() {
    Object value = getValue();
    return value instanceof Number ? (Number) value : new BigDecimal(getValueAsString().trim());
  }

  public byte byteValue() {
    return numberValue().byteValue();
  }

  public Byte getValueAsByte() {
    return byteValue();
  }

  public short shortValue() {
    return numberValue().shortValue();
  }

  public Short getValueAsShort() {
    return shortValue();
  }

  public int intValue() {
    return numberValue().intValue();
  }

  public Integer getValueAsInteger() {
    return intValue();
  }

  public long longValue() {
    return numberValue().longValue();
  }

  public Long getValueAsLong() {
    return longValue();
  }

  public float floatValue() {
    return numberValue().floatValue();
  }

  public Float getValueAsFloat() {
    return floatValue();
  }

  public double doubleValue() {
    return numberValue().doubleValue();
  }

  public Double getValueAsDouble() {
    return doubleValue();
  }

  public BigDecimal getValueAsBigDecimal() {
    Number value = numberValue();
    return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
  }

  public BigInteger getValueAsBigInteger() {
    return getValueAsBigDecimal().toBigInteger();
  }

  public boolean booleanValue() {
    Object value = getValue();
    return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(getValueAsString());
  }

  public Boolean getValueAsBoolean() {
    return booleanValue();
  }

  /**
   * Sets the value from a Java object; each subclass takes the kinds it can store.
   */
  public void setValue(Object value) {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be set from "
        + (value == null ? "null" : value.getClass().getName()));
  }

  public void setValue(byte value) {
    setValue((long) value);
  }

  public void setValue(short value) {
    setValue((long) value);
  }

  public void setValue(int value) {
    setValue((long) value);
  }

  public void setValue(long value) {
    setValue((Object) value);
  }

  public void setValue(float value) {
    setValue((double) value);
  }

  public void setValue(double value) {
    setValue((Object) value);
  }

  public void setValue(boolean value) {
    setValue((Object) value);
  }

  public void setValue(char value) {
    setValue(String.valueOf(value));
  }

  /**
   * @return the value's text
   */
  @Override
  public String toString() {
    return getValueAsString();
  }
}
