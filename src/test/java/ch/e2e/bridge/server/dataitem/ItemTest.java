/*
 * Exercises the data items that ItemFactory builds in one pooled session. It writes each simple
 * kind into a record, then reads it back through createItem from the record's native handle. It
 * also covers the blob's stream conversions and positional access in records and arrays, including
 * gaps and creating nested items on demand.
 */
package ch.e2e.bridge.server.dataitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ItemTest {

  /**
   * Every item in this class belongs to this one pooled session.
   */
  private final Session session = SessionPool.getInstance().getSession(7L);

  private IntegerItem integer(long value) {
    IntegerItem item = ItemFactory.createIntegerItem(session);
    item.setValue(value);
    return item;
  }

  private StringItem string(String value) {
    StringItem item = ItemFactory.createStringItem(session);
    item.setValue(value);
    return item;
  }

  @Test
  void aRecordHoldsEachKindReadBack() {
    RecordItem record = ItemFactory.createRecordItem(session, null);
    record.addItem(string("Grüße"));
    BlobItem blob = ItemFactory.createBlobItem(session);
    blob.setValue(new byte[] {104, 105});
    record.addItem(blob);
    BooleanItem flag = ItemFactory.createBooleanItem(session);
    flag.setValue(true);
    record.addItem(flag);
    record.addItem(integer(-42));
    FloatItem small = ItemFactory.createFloatItem(session);
    small.setValue(new BigDecimal("0.00000001"));
    record.addItem(small);
    record.addItem(string("2026-06-12T12:00:00+02:00").convertToDateTimeItem());
    // Reading back through the native handle checks the stored values rather than the Java
    // objects; positions 0 to 5 follow the addItem order.
    RecordItem read = (RecordItem) ItemFactory.createItem(record.getNativeItem(), session);
    assertEquals("Grüße", read.getStringItem(0).getValueAsString());
    assertEquals("hi", read.getBlobItem(1).toString());
    assertTrue(read.getBooleanItem(2).booleanValue());
    assertEquals(-42L, read.getIntegerItem(3).longValue());
    // plain decimals, which XPath reads as numbers, not rounded through a double
    assertEquals("0.00000001", read.getItem(4).toString());
    // Near 12345678 a double's spacing is about 1.9e-9, so the final 1e-9 digit only survives if
    // the value stays a BigDecimal.
    small.setValue(new BigDecimal("12345678.000000001"));
    assertEquals(new BigDecimal("12345678.000000001"), small.getValueAsBigDecimal());
    // The +02:00 offset is applied, so the Date holds the UTC instant in epoch milliseconds.
    assertEquals(new Date(1781258400000L), ((DateTimeItem) read.getItem(5)).getValue());
  }

  @Test
  void blobStreams() throws Exception {
    BlobItem blob = ItemFactory.createBlobItem(session);
    InputStream in = new ByteArrayInputStream("abcdef".getBytes(StandardCharsets.UTF_8));
    // The stream now stands at 'b', but a ByteArrayInputStream's mark starts at 0, so the copy
    // begins at 'a'.
    in.read();
    blob.setValue(in);
    // a stream that supports mark is copied from its mark
    assertEquals("abcdef", blob.getValueAsString());
    // Asking for plain InputStream yields a BufferedInputStream; the other accepted types,
    // StringReader among them, each read from the start.
    assertTrue(blob.getValueAsInputStream(InputStream.class) instanceof BufferedInputStream);
    assertEquals('a', blob.getValueAsInputStream(ByteArrayInputStream.class).read());
    assertEquals('a', blob.getValueAsInputStream(DataInputStream.class).read());
    assertEquals('a', blob.getValueAsInputStream(StringReader.class).read());
    // Unsupported target types, and a Double passed to setValue, throw
    // UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class, () -> blob.getValueAsInputStream(FileInputStream.class));
    assertThrows(UnsupportedOperationException.class, () -> blob.getValueAsInputStream(String.class));
    assertThrows(UnsupportedOperationException.class, () -> blob.setValue(3.5));
    // one without a mark from where it stands
    in = new BufferedInputStream(new ByteArrayInputStream("abcdef".getBytes(StandardCharsets.UTF_8)));
    in.read();
    // No mark was ever set on this stream, so after one read the copy starts at 'b'.
    blob.setValue(in);
    assertEquals("bcdef", blob.getValueAsString());
  }

  @Test
  void recordsAndArraysHoldItemsByPosition() {
    RecordItem record = ItemFactory.createRecordItem(session, "Order");
    record.addItem(string("first"));
    // With true, setting index 3 on a one-item record grows it to size 4 and leaves positions 1
    // and 2 empty.
    record.setItem(3, integer(3), true);
    assertEquals(4, record.size());
    assertNull(record.getItem(1));
    // Reading past the end gives null rather than an exception.
    assertNull(record.getItem(9));
    assertEquals(3L, record.getIntegerItem(3).longValue());
    assertThrows(IndexOutOfBoundsException.class, () -> record.setItem(4, integer(4), false));
    record.setItem(1, string("second"), false);
    ArrayItem lines = record.getRecordItemCreateIfNotExists(2).getArrayItemCreateIfNotExists(0);
    lines.addItem(ItemFactory.createRecordItem(session, null));
    assertEquals(1, record.getRecordItem(2).getArrayItem(0).size());
    assertTrue(record.getRecordItem(2).getArrayItem(0).getItem(0) instanceof RecordItem);
    // Re-reading from the native handle shows that the replaced value at position 1 was stored.
    assertEquals("second", ((RecordItem) ItemFactory.createItem(record.getNativeItem(), session)).getStringItem(1).toString());
  }
}
