package ch.e2e.bridge.server;

import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.dataitem.StringItem;
import ch.e2e.bridge.server.session.Session;

/**
 * Maps a Java object to a record item and back. Subclasses need public (Session) and
 * (RecordItem, Session) constructors, which the session calls by reflection.
 */
public abstract class Wrapper {

  protected final Session session;
  protected final RecordItem recordItem;

  public Wrapper(Session session) {
    // The new record is registered with the session, which releases it when the session ends.
    this(ItemFactory.createRecordItem(session, null), session);
  }

  public Wrapper(RecordItem recordItem, Session session) {
    this.recordItem = recordItem;
    this.session = session;
  }

  public RecordItem getRecordItem() {
    return recordItem;
  }

  /**
   * Fills the record from the object.
   */
  public abstract void fill(Object object);

  /**
   * @return the object the record describes
   */
  public abstract Object toObject();

  /**
   * @return the text of the string at the index, or <code>null</code> if there is none
   */
  protected String getString(int index) {
    // Throws ClassCastException when the item at the index is not a string.
    StringItem item = recordItem.getStringItem(index);
    return item == null ? null : item.getValueAsString();
  }

  protected void setString(int index, String value) {
    StringItem item = ItemFactory.createStringItem(session);
    item.setValue(value);
    // Replaces any item at the index; the record grows as needed, so lower positions may stay
    // empty.
    recordItem.setItem(index, item, true);
  }
}
