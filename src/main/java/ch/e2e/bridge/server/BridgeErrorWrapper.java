/*
 * Maps a BridgeError to a record with its four fields as strings at fixed positions, and back.
 * toObject reads the same positions that fill writes, so a position that was never set comes back
 * as null.
 */
package ch.e2e.bridge.server;

import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;

/**
 * Maps a BridgeError to the runtime's error record.
 */
public class BridgeErrorWrapper extends Wrapper {

  /**
   * These positions are shared by fill and toObject, so changing one changes both directions.
   */
  public static final int CATEGORY = 0;
  public static final int DOMAIN = 1;
  public static final int CODE = 2;
  public static final int DESCRIPTION = 3;

  public BridgeErrorWrapper(Session session) {
    super(session);
  }

  public BridgeErrorWrapper(RecordItem recordItem, Session session) {
    super(recordItem, session);
  }

  @Override
  public void fill(Object object) {
    BridgeError error = (BridgeError) object;
    setString(CATEGORY, error.getCategory());
    setString(DOMAIN, error.getDomain());
    setString(CODE, error.getCode());
    setString(DESCRIPTION, error.getDescription());
  }

  @Override
  public Object toObject() {
    return new BridgeError(getString(CATEGORY), getString(DOMAIN), getString(CODE), getString(DESCRIPTION));
  }
}
