package ch.e2e.bridge.server;

/**
 * A key and its value, as an entry of a map the session wraps.
 */
public class MapEntry {

  /**
   * Key and value may be null; MapEntryWrapper passes them on unchanged.
   */
  private final Object key;
  private final Object value;

  public MapEntry(Object key, Object value) {
    this.key = key;
    this.value = value;
  }

  public Object getKey() {
    return key;
  }

  public Object getValue() {
    return value;
  }
}
