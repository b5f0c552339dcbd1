package ch.e2e.bridge.server.dataitem.repository;

import ch.e2e.bridge.server.JavaVirtualMachine;

import java.io.UnsupportedEncodingException;

// Repository Implementation. Es wird mit ObtainRepository() ein Konnektor auf das lokale DataItem-Repository beschafft
public class Repository
{
  static
  {
    JavaVirtualMachine.initialize();
  }

  // JNI - PART

  // DataItemRepository beschaffen
  protected native static long nativeObtainRepository();

  // DataItemRepository freigeben
  protected native static void nativeReleaseRepository(long NativeRepository);

  // DataItem selektieren, Position angegeben
  protected native static long nativeGetDataItemByPosition(long NativeRepository, long Position);

  // DataItem selektieren, Name angegeben
  protected native static long nativeGetDataItemByName(long NativeRepository, byte[] Name);

  // Ermitteln Anzahl DataItems im Repository
  protected native static long nativeGetDataItemCount(long NativeRepository);

  // Attribute

  // Native Repository Adresse
  private long nativeRepository;

  // CONSTRUCTOR

  // Beim Erzeugen wird der Konnektor zum DataItemRepository beschafft
  public Repository()
  {
    // Each instance obtains its own connector, which is released only in finalize, so its lifetime
    // follows garbage collection.
    nativeRepository = nativeObtainRepository();
  }

  // METHODS

  @Override
  public void finalize()
  {
    // The connector is released only when the garbage collector finalizes this object. Data items
    // obtained from it should not be used after that.
    nativeReleaseRepository(nativeRepository);
  }

  // Object selektieren, Position angegeben
  public DataItem getDataItem(long Position)
  {
    long NativeDataItem;

    NativeDataItem = nativeGetDataItemByPosition(nativeRepository, Position);

    // An address of 0 means nothing exists at this position, and the method returns null.
    if (NativeDataItem == 0)
    {
      return null;
    }
    return new DataItem(NativeDataItem);
  }

  // Object selektieren, Name angegeben
  public DataItem getDataItem(String Name) throws UnsupportedEncodingException
  {
    long NativeDataItem;

    NativeDataItem = nativeGetDataItemByName(nativeRepository, Name.getBytes("utf-8"));

    // An address of 0 means no data item has this name, and the method returns null.
    if (NativeDataItem == 0)
    {
      return null;
    }
    return new DataItem(NativeDataItem);
  }

  public long getDataItemCount()
  {
    return nativeGetDataItemCount(nativeRepository);
  }
}
