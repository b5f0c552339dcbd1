package ch.e2e.bridge.server.dataitem;

import ch.e2e.bridge.server.BridgeException;
import ch.e2e.io.FileUtilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;

/**
 * BlobItem is a DataItem containing binary data.
 *
 * @see DataItem
 * @see SimpleItem
 */
public class BlobItem extends SimpleItem {

  private static native long nativeCreate();

  private static native byte[] nativeGetContent(long nativeItem);

  private static native void nativeSetContent(long nativeItem, byte[] content);

  private static native long nativeConvertToStringItem(long nativeItem);

  BlobItem() {
    super(nativeCreate());
  }

  public BlobItem(long NativeItem) {
    super(NativeItem);
  }

  /**
   * Sets the data contained by the BlobItem from a given byte array.
   *
   * @param value byte array to initialize the BlobItem from
   */
  public void setValueFromByteArray(byte[] value)
      throws NullPointerException {
    nativeSetContent(getNativeItem(), value);
  }

  /**
   * Converts the BlobItem to a StringItem.
   *
   * @return the new StringItem
   */
  public StringItem convertToStringItem() {
    return new StringItem(nativeConvertToStringItem(getNativeItem()));
  }


  /**
   * Get the data byte values of the BlobItem.
   *
   * @return a byte array containing the data contained by the BlobItem
   */
  @Override
  public byte[] byteValues() {
    return nativeGetContent(getNativeItem());
  }

  /**
   * @return the data of the BlobItem as boxed bytes
   */
  @Override
  public Byte[] getValueAsBytes() {
    // Each call to byteValues or this method fetches a fresh array from the native item, so the
    // boxed copy does not track later changes to the item.
    byte[] bytes = nativeGetContent(getNativeItem());
    Byte[] returnValue = new Byte[bytes.length];
    for (int i = 0; i < bytes.length; i++)
      returnValue[i] = Byte.valueOf(bytes[i]);
    return returnValue;
  }


  /**
   * Get the value of the BlobItem as an InputStream class.
   *
   * @param inputStreamClass the requested stream class
   * @return an <code>InputStream</code>-object representing the data of the underlying {@code DataItem}
   */
  @Override
  public InputStream getValueAsInputStream(Class inputStreamClass) {
    InputStream result;

    // The order of the checks matters: the exact InputStream and ByteArrayInputStream matches must
    // come before the general isAssignableFrom test, or they would go down the reflective path.
    if (inputStreamClass.equals(InputStream.class)) {
      result = new BufferedInputStream(new ByteArrayInputStream(byteValues()));
    } else if (inputStreamClass.equals(ByteArrayInputStream.class)) {
      result = new ByteArrayInputStream(byteValues());
    } else if (InputStream.class.isAssignableFrom(inputStreamClass)) {
      ByteArrayInputStream byteIn = new ByteArrayInputStream(byteValues());
      try {
        // Only subclasses with a public one-argument InputStream constructor, such as
        // BufferedInputStream or DataInputStream, can be built here; any other subclass gets an
        // UnsupportedOperationException.
        Constructor constructor = inputStreamClass.getConstructor(InputStream.class);
        result = (InputStream) constructor.newInstance(byteIn);
      } catch (NoSuchMethodException nsme) {
        throw new UnsupportedOperationException("Only InputStream constructors with one InputStream as parameter are supported.");
      } catch (Exception e) {
        // Failures inside the constructor itself, such as an InvocationTargetException or an
        // abstract class, are wrapped in a BridgeException.
        throw new BridgeException("Exception when initializing " + inputStreamClass.getName(), e);
      }
    } else if (Reader.class.isAssignableFrom(inputStreamClass)) {
      // A Reader class is still answered with a byte stream, taken from the text of a converted
      // StringItem. The getBytes call uses the platform default charset, not UTF-8.
      StringItem stringItem = convertToStringItem();
      result = new ByteArrayInputStream(stringItem.getValueAsString().getBytes());
    } else {
      // Class types that are neither stream nor Reader classes are left for SimpleItem to handle.
      result = super.getValueAsInputStream(inputStreamClass);
    }

    return result;
  }

  @Override
  public void setValue(Object value) {
    if (value instanceof InputStream) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        // A stream that supports mark is reset first, so the copy starts at the last mark rather
        // than at the current position. Streams without mark support, or with no mark set, are
        // copied from where they stand.
        if(((InputStream)value).markSupported()) {
          try {
            ((InputStream)value).reset();
          } catch (IOException noMark) {
            // no mark was set
          }
        }
        // The whole stream is buffered in memory before the native content is replaced, so a copy
        // that fails part way leaves the old content in place.
        FileUtilities.copy((InputStream) value, out);
        setValueFromByteArray(out.toByteArray());
      } catch (IOException e) {
        throw new BridgeException("Exception when copying from " + value.getClass().getName() + " to " + getClass().getName(), e);
      }
    } else if (value instanceof byte[]) {
      setValueFromByteArray((byte[]) value);
    } else if (value instanceof Byte[]) {
      Byte[] values = (Byte[]) value;
      byte[] bytes = new byte[values.length];
      for (int i = 0; i < bytes.length; i++) {
        // Unboxing throws a NullPointerException on a null element, and that happens before any
        // native content is set.
        bytes[i] = values[i];
      }
      setValueFromByteArray(bytes);
    } else {
      // Values that are not a stream or a byte array, including null, are passed on to SimpleItem.
      super.setValue(value);
    }
  }
}
