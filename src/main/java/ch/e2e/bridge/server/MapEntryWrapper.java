package ch.e2e.bridge.server;

import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;

/**
 * A wrapper for a map entry, filled from its key and value.
 */
public abstract class MapEntryWrapper extends Wrapper {

  public MapEntryWrapper(Session session) {
    super(session);
  }

  public MapEntryWrapper(RecordItem recordItem, Session session) {
    super(recordItem, session);
  }

  /**
   * Subclasses fill the record from the entry's key and value.
   */
  public abstract void fill(Object key, Object value);

  @Override
  public void fill(Object object) {
    // Anything but a MapEntry throws ClassCastException.
    MapEntry entry = (MapEntry) object;
    fill(entry.getKey(), entry.getValue());
  }
}
