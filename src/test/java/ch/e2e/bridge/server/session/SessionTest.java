/*
 * Exercises Session objects from SessionPool: add-on instance caching, release of items on clear,
 * mapping between objects and wrapper records, logging and correlation ids, and reading callback
 * errors. The nested SessionAddOn and EntryWrapper are minimal subclasses that these checks
 * instantiate by class. The session obtained with getSession and a TestSupport id reaches the
 * runtime log. A session from createSession() shows neither log output nor a correlation id.
 */
package ch.e2e.bridge.server.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.bridge.server.BridgeError;
import ch.e2e.bridge.server.BridgeErrorWrapper;
import ch.e2e.bridge.server.Callback;
import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.MapEntry;
import ch.e2e.bridge.server.MapEntryWrapper;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.TestSupport;
import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.Item;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class SessionTest {

  /**
   * JUnit builds a new instance for each test method, so every test works on its own session id
   * and session.
   */
  private final long sessionId = TestSupport.newSessionId();
  private final Session session = SessionPool.getInstance().getSession(sessionId);

  /**
   * Does nothing and reports success; the test only looks at which instances findAddOn hands back.
   */
  public static class SessionAddOn extends JavaAddOn {
    public SessionAddOn(String name, Session session) {
      super(name);
    }

    @Override
    protected void initialize(String name, Request request, ArrayList<String> initializeErrors) {
    }

    @Override
    public boolean execute(RecordItem input, RecordItem output, Session session) {
      return true;
    }
  }

  /**
   * Keeps the mapped entry as one "key=value" string in field 0, and toObject returns that string.
   */
  public static class EntryWrapper extends MapEntryWrapper {
    public EntryWrapper(Session session) {
      super(session);
    }

    @Override
    public void fill(Object key, Object value) {
      setString(0, key + "=" + value);
    }

    @Override
    public Object toObject() {
      return getString(0);
    }
  }

  @Test
  void findAddOnKeepsOneInstancePerClassAndVersionUntilTheSessionIsCleared() throws Exception {
    String className = SessionAddOn.class.getName();
    JavaAddOn first = session.findAddOn("a", className, 1);
    // The add-on name plays no part in the cache: the same class and version give the same
    // instance under the names "a" and "b".
    assertSame(first, session.findAddOn("b", className, 1));
    assertNotSame(first, session.findAddOn("a", className, 2));
    session.clear();
    // After clear, the cache is empty and a new instance is created for the same class and
    // version.
    assertNotSame(first, session.findAddOn("a", className, 1));
  }

  @Test
  void clearReleasesTheItemsTheRuntimeHandedIn() {
    // The item is created in a separate throw-away session, then its native handle is wrapped into
    // this session.
    long handed = ItemFactory.createRecordItem(SessionPool.getInstance().createSession(), null).getNativeItem();
    ItemFactory.createRecordItem(handed, session);
    session.clear();
    // Clearing the session drops the reference the runtime-handed item held, bringing its count to
    // zero.
    assertEquals(0, Item.nativeGetReferenceCount(handed));
  }

  @Test
  void wrappersMapObjectsToRecordsAndBack() {
    BridgeError error = new BridgeError("External", "JAVAADSM", "8", "shutting down");
    Wrapper wrapper = session.fillWrapper(error, BridgeErrorWrapper.class);
    // fillWrapper caches the wrapper per object, so a second call and getWrapper both return the
    // first wrapper.
    assertSame(wrapper, session.fillWrapper(error, BridgeErrorWrapper.class));
    assertSame(wrapper, session.getWrapper(error));
    assertEquals("JAVAADSM", wrapper.getRecordItem().getStringItem(BridgeErrorWrapper.DOMAIN).getValueAsString());

    // createObject builds a new BridgeError from the record, and the new object is registered with
    // a wrapper of the same class.
    BridgeError copy = (BridgeError) session.createObject(wrapper.getRecordItem(), BridgeErrorWrapper.class);
    assertTrue(copy.equals("JAVAADSM", "8"));
    assertEquals("shutting down", copy.getDescription());
    assertEquals(BridgeErrorWrapper.class, session.getWrapper(copy).getClass());
    // Asking EntryWrapper to build an object from a BridgeError record yields null.
    assertNull(session.createObject(wrapper.getRecordItem(), EntryWrapper.class));

    RecordItem record = ItemFactory.createRecordItem(session, null);
    // This overload fills the caller's record instead of creating a new one.
    assertSame(record, session.fillWrapper(new BridgeError("a", "b", "c", "d"), record, BridgeErrorWrapper.class).getRecordItem());
    MapEntry entry = new MapEntry("key", 5);
    assertEquals("key=5", session.fillWrapper(entry, EntryWrapper.class).toObject());
  }

  @Test
  void loggingDumpsAndCorrelationIdsReachTheRuntime() throws Exception {
    long mark = TestSupport.logMark();
    // Every line this session logs carries this prefix with its own id.
    String s = "[S" + sessionId + "]";
    session.addError("External", "dom", "c2", "failed");
    // Per the expected line, level 4 with the flag false is logged with the ERROR marker, and the
    // correlation id is appended as "correlationID=corr".
    session.logExit(4, false, "dom", "leaving", "out", "corr");
    session.dumpIOEntry("source", "destination", "request".getBytes(StandardCharsets.UTF_8));
    // A pool session without a runtime id; its error must not show up in the log at all.
    SessionPool.getInstance().createSession().addError("External", "dom", "c6", "no runtime session");
    String log = TestSupport.logSince(mark);
    for (String line : new String[] {s + "[ERROR][External][dom][c2] failed", s + "[4][ERROR][dom][IO_EXIT] leaving out correlationID=corr",
        s + "[IO_ENTRY][source][destination] request"}) {
      assertTrue(log.contains(line), line);
    }
    assertFalse(log.contains("no runtime session"));

    // No correlation id exists until one is requested with true; after that the same id is
    // returned.
    assertNull(session.getCorrelationId(false));
    String id = session.getCorrelationId(true);
    assertEquals(id, session.getCorrelationId(false));
    // A session without a runtime id gets null even when asked to create an id.
    assertNull(SessionPool.getInstance().createSession().getCorrelationId(true));
  }

  @Test
  void callbackErrorsAreReadFromTheErrorArray() {
    ArrayItem error = ItemFactory.createArrayItem(session);
    // An empty error array counts as no failure.
    assertFalse(Callback.failed(error));
    error.addItem(session.fillWrapper(new BridgeError("External", "JAVAADSM", "8", "shutting down"), BridgeErrorWrapper.class).getRecordItem());
    assertTrue(Callback.failed(error));
    // getBridgeError rebuilds the BridgeError from the wrapper record stored in the array.
    assertTrue(Callback.getBridgeError(session, error).equals("JAVAADSM", "8"));
  }
}
