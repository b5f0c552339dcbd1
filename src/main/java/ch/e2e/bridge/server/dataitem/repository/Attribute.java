/*
 * Wraps a native attribute address and passes each query to a static JNI method with that address.
 * Byte arrays that come back are decoded as UTF-8 into Strings, and an address that comes back is
 * wrapped as a DataItem. DataItem.getAttribute creates these wrappers from addresses it gets from
 * the native side.
 */
package ch.e2e.bridge.server.dataitem.repository;

import ch.e2e.bridge.server.JavaVirtualMachine;

import java.io.UnsupportedEncodingException;

public class Attribute
{
  /**
   * Runs once when the class loads, so the JVM bridge is set up before any native method here is
   * called.
   */
  static
  {
    JavaVirtualMachine.initialize();
  }

  // JNI - PART

  protected native static long nativeGetPosition(long NativeAttribute);

  protected native static byte [] nativeGetName(long NativeAttribute);

  protected native static long nativeGetTypeCode(long NativeAttribute);

  protected native static long nativeGetAssociatedDataItem(long NativeAttribute);

  protected native static byte [] nativeGetAssociatedDataItemName(long NativeAttribute);

  protected native static long nativeGetAssociatedTypeCode(long NativeAttribute);

  // ATTRIBUTES

  // Native Attribute Object Address
  private long nativeAttribute;

  // CONSTRUCTOR

  protected Attribute(long NativeAttribute)
  {
    nativeAttribute = NativeAttribute;
  }

  // METHODS

  public long getPosition()
  {
    return nativeGetPosition(nativeAttribute);
  }

  public String getName() throws UnsupportedEncodingException
  {
    return new String(nativeGetName(nativeAttribute), "utf-8");
  }
  
  public long getTypeCode()
  {
    return nativeGetTypeCode(nativeAttribute);
  }    

  public DataItem getAssociatedDataItem()
  {
    long NativeDataItem;
    
    NativeDataItem = nativeGetAssociatedDataItem(nativeAttribute);
    // Zero means there is no associated data item, so null is returned instead of a wrapper around
    // address 0.
    if (NativeDataItem == 0)
    {
      return null;
    }
    return new DataItem(NativeDataItem);
  }

  public String getAssociatedDataItemName() throws UnsupportedEncodingException
  {
    byte [] StringArray;

    StringArray = nativeGetAssociatedDataItemName(nativeAttribute);
    // A null array means there is no associated name. Returning null keeps that apart from an
    // empty name.
    if (StringArray == null)
    {
      return null;
    }
    return new String(StringArray, "utf-8");
  }

  public long getAssociatedTypeCode()
  {
    return nativeGetAssociatedTypeCode(nativeAttribute);
  }
}
