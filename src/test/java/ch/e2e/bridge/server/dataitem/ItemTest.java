package ch.e2e.bridge.server.dataitem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.bridge.server.session.Session;
import ch.e2e.bridge.server.session.SessionPool;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ItemTest {

  private final Session session = SessionPool.getInstance().getSession(7L);

  private IntegerItem integer(long value) {
    IntegerItem item = ItemFactory.createIntegerItem(session);
    item.setValue(value);
    return item;
  }

  private FloatItem fraction(long dividend, long divisor) {
    FloatItem item = ItemFactory.createFloatItem(session);
    item.setValue(integer(dividend), integer(divisor));
    return item;
  }

  private StringItem string(String value) {
    StringItem item = ItemFactory.createStringItem(session);
    item.setValue(value);
    return item;
  }

  @Test
  void stringsConvertToEveryKind() throws Exception {
    StringItem text = string("Grüße 🌍");
    assertEquals("Grüße 🌍", text.getValueAsString());
    assertEquals('G', text.charValue());
    assertArrayEquals("Grüße 🌍".getBytes(StandardCharsets.UTF_8), text.convertToBlobItem().byteValues());
    assertTrue(string("TRUE").convertToBooleanItem().booleanValue());
    assertFalse(string("no").convertToBooleanItem().booleanValue());
    assertEquals(-42, string(" -42 ").convertToIntegerItem().intValue());
    assertEquals(new BigDecimal("12.5"), string("12.5").convertToFloatItem().getValueAsBigDecimal());
    assertEquals(1781258400000L, string("2026-06-12T10:00:00Z").convertToDateTimeItem().longValue());
    assertEquals(1781258400000L, string("2026-06-12T12:00:00+02:00").convertToDateTimeItem().longValue());
    // the accessors a kind does not have convert from the value's text
    assertEquals(42L, string("42").getValueAsLong());
    assertEquals(new BigInteger("42"), string("42").getValueAsBigInteger());
    StringItem empty = string(null);
    assertNull(empty.getValueAsString());
    assertNull(empty.getValueAsCharacter());
    assertThrows(NumberFormatException.class, () -> string("4x2").convertToIntegerItem());
  }

  @Test
  void integersComputeIn64Bits() throws Exception {
    IntegerItem value = integer(300);
    assertEquals(44, value.byteValue());
    value.add(integer(Integer.MAX_VALUE));
    assertEquals(2147483947L, value.longValue());
    value.subtract(integer(2147483647L));
    value.multiply(integer(-3));
    assertEquals("-900", value.convertToString());
    assertEquals(-128L, value.divide(integer(7)).longValue());
    assertEquals(810000L, value.square().longValue());
    assertEquals(30L, integer(900).squareRoot().longValue());
    assertThrows(ArithmeticException.class, () -> value.divide(integer(0)));
    value.setSign(true);
    assertTrue(value.isPositive());
    value.rightShift();
    assertEquals(450L, value.longValue());
    value.leftDigitShift();
    assertEquals(4500L, value.longValue());
    value.rightDigitShift();
    value.leftShift();
    assertEquals(900L, value.longValue());
    assertEquals(3L, value.getNumberOfDigits());
    assertEquals(9, value.getDigit(2));
    assertTrue(value.isEven());
    assertEquals(1, value.compare(integer(899)));
    assertEquals(-1, value.compare(integer(901)));
    assertEquals("9.00", value.convertToFractionedString(2));
    assertEquals("-0.05", integer(-5).convertToFractionedString(2));
    assertFalse(value.convertFromString("12a"));
    assertEquals(900L, value.longValue());
    value.setValue(new BigInteger("-9223372036854775808"));
    assertEquals(Long.MIN_VALUE, value.longValue());
    value.setValue(5);
    value.changeSign();
    assertEquals(-5L, value.longValue());
    assertTrue(integer(0).isNull());
  }

  @Test
  void floatsAreExactFractions() throws Exception {
    FloatItem third = fraction(2, 6);
    assertEquals(1L, third.getDividend().longValue());
    assertEquals(3L, third.getDivisor().longValue());
    assertEquals("0.333", third.convertToString(3));
    assertEquals("0.333333333333333", third.convertToStringItem().getValueAsString());
    FloatItem sum = fraction(1, 3);
    sum.add(fraction(1, 6));
    assertEquals("0.5", sum.convertToStringItem().getValueAsString());
    sum.multiply(fraction(-3, 1));
    sum.subtract(fraction(1, 4));
    sum.divide(fraction(7, 4));
    assertEquals(-1L, sum.getDividend().longValue());
    assertEquals(1L, sum.getDivisor().longValue());
    assertFalse(sum.isPositive());
    assertEquals(-1, sum.compare(third));
    assertEquals("-0.67", fraction(-2, 3).convertToString(2));
    assertEquals("3", fraction(5, 2).convertToString(0));
    sum.setValue(new BigDecimal("0.1"));
    assertEquals(10L, sum.getDivisor().longValue());
    sum.setValue(0.25);
    assertEquals(0.25, sum.doubleValue());
    assertTrue(sum.convertFromString("-1e-3"));
    assertEquals(new BigDecimal("-0.001"), sum.getValueAsBigDecimal());
    assertFalse(sum.convertFromString("one"));
    assertThrows(ArithmeticException.class, () -> sum.divide(fraction(0, 1)));
    assertThrows(ArithmeticException.class, () -> fraction(1, 0));
  }

  @Test
  void booleansDateTimesAndBlobs() throws Exception {
    BooleanItem flag = ItemFactory.createBooleanItem(session);
    flag.setValue(true);
    assertEquals("true", flag.convertToStringItem().getValueAsString());
    assertEquals(Boolean.TRUE, flag.getValue());
    DateTimeItem time = ItemFactory.createDateTimeItem(session);
    time.setValue(new Date(1781258400123L));
    assertEquals("2026-06-12T10:00:00.123Z", time.getValueAsString());
    assertEquals(new Date(1781258400123L), time.getValue());
    BlobItem blob = ItemFactory.createBlobItem(session);
    blob.setValue(new Byte[] {104, 105});
    assertEquals("hi", blob.convertToStringItem().getValueAsString());
    assertEquals("hi", blob.toString());
  }

  @Test
  void blobStreams() throws Exception {
    BlobItem blob = ItemFactory.createBlobItem(session);
    InputStream in = new ByteArrayInputStream("abcdef".getBytes(StandardCharsets.UTF_8));
    in.read();
    blob.setValue(in);
    // a stream that supports mark is copied from its mark
    assertEquals("abcdef", blob.getValueAsString());
    assertTrue(blob.getValueAsInputStream(InputStream.class) instanceof BufferedInputStream);
    assertEquals('a', blob.getValueAsInputStream(ByteArrayInputStream.class).read());
    assertEquals('a', blob.getValueAsInputStream(DataInputStream.class).read());
    assertEquals('a', blob.getValueAsInputStream(StringReader.class).read());
    assertThrows(UnsupportedOperationException.class, () -> blob.getValueAsInputStream(FileInputStream.class));
    assertThrows(UnsupportedOperationException.class, () -> blob.getValueAsInputStream(String.class));
    assertThrows(UnsupportedOperationException.class, () -> blob.setValue(3.5));
  }

  @Test
  void recordsAndArraysHoldItemsByPosition() {
    RecordItem record = ItemFactory.createRecordItem(session, "Order");
    record.addItem(string("first"));
    record.setItem(3, integer(3), true);
    assertEquals(4, record.size());
    assertNull(record.getItem(1));
    assertNull(record.getItem(9));
    assertEquals(3L, record.getIntegerItem(3).longValue());
    assertThrows(IndexOutOfBoundsException.class, () -> record.setItem(4, integer(4), false));
    record.setItem(1, string("second"), false);
    ArrayItem lines = record.getRecordItemCreateIfNotExists(2).getArrayItemCreateIfNotExists(0);
    lines.addItem(ItemFactory.createRecordItem(session, null));
    assertEquals(1, record.getRecordItem(2).getArrayItem(0).size());
    assertTrue(record.getRecordItem(2).getArrayItem(0).getItem(0) instanceof RecordItem);
    assertEquals("second", ((RecordItem) ItemFactory.createItem(record.getNativeItem(), session)).getStringItem(1).toString());
  }
}
