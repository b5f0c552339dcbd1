/*
 * Wraps a native data item address and sends each query to a JNI method with that address. Names
 * go to the native side as UTF-8 bytes, and names that come back are decoded as UTF-8. Lookups by
 * name or by position return Attribute wrappers, or null when the native side gives address 0.
 * Repository creates these objects, and they in turn hand out the Attribute objects for their
 * fields.
 */
package ch.e2e.bridge.server.dataitem.repository;

import java.io.UnsupportedEncodingException;

public class DataItem
{
  // JNI - PART

  // DataItem-Name ermitteln
  protected native static byte[] nativeGetName(long NativeDataItem);

  // Attribute ermitteln, selektiert wird nach Name
  protected native static long nativeGetAttributeByName(long NativeDataItem, byte[] Name);

  // Attribute ermitteln, selektiert wird nach Position
  protected native static long nativeGetAttributeByPosition(long NativeDataItem, long Position);

  // Anzahl Attribute ermitteln
  protected native static long nativeGetAttributeCount(long NativeDataItem);

  // Position des Attributes ermitteln
  protected native static long nativeGetAttributePosition(long NativeDataItem, byte[] Name, boolean CaseSensitive);

  // ATTRIBUTES

  // Native DataItem Adresse
  private long nativeDataItem;

  // CONSTANTS

  public static final long C_COMPLEX  = 0;
  public static final long C_ARRAY    = 1;
  public static final long C_RECORD   = 2;
  public static final long C_SIMPLE   = 3;
  public static final long C_BLOB     = 4;
  public static final long C_BOOLEAN  = 5;
  public static final long C_DATETIME = 6;
  public static final long C_FLOAT    = 7;
  public static final long C_INTEGER  = 8;
  public static final long C_STRING   = 9;

  // CONSTRUCTOR

  protected DataItem(long NativeDataItem)
  {
    nativeDataItem = NativeDataItem;
  }

  // METHODS

  public String getName() throws UnsupportedEncodingException
  {
    // Decoded as UTF-8, the same encoding used for the names sent in by the lookup methods below.
    return new String(nativeGetName(nativeDataItem), "utf-8");
  }

  // Attribute ermitteln, Name angegeben
  public Attribute getAttribute(String Name) throws UnsupportedEncodingException
  {
    long NativeAttribute;

    // A null Name throws a NullPointerException in getBytes before any native call is made.
    NativeAttribute = nativeGetAttributeByName(nativeDataItem, Name.getBytes("utf-8"));
    // Zero stands for no attribute with this name, so the caller gets null.
    if (NativeAttribute == 0)
    {
      return null;
    }
    return new Attribute(NativeAttribute);
  }

  // Attribute ermitteln, Position angegeben
  public Attribute getAttribute(long Position)
  {
    long NativeAttribute;

    // Position is passed unchanged, and the Java side does no range check. A zero result is mapped
    // to null, as in the lookup by name.
    NativeAttribute = nativeGetAttributeByPosition(nativeDataItem, Position);
    if (NativeAttribute == 0)
    {
      return null;
    }
    return new Attribute(NativeAttribute);
  }

  // Anzahl Attribute beschaffen
  public long getAttributeCount()
  {
    return nativeGetAttributeCount(nativeDataItem);
  }

  // Position des Attributes ermitteln
  public long getAttributePosition(String Name, boolean CaseSenstive) throws UnsupportedEncodingException
  {
    // The case flag is forwarded as given, and the native result is returned without any check.
    return nativeGetAttributePosition(nativeDataItem, Name.getBytes("utf-8"), CaseSenstive);
  }
}
