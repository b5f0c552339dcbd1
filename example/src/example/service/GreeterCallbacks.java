/*
 * Implements the greet operation by calling back into the runtime. Each call opens a new session,
 * puts the name as a string at position 0 of an input record, invokes the callback path mapped to
 * the "greet" key, and commits the session. setCallbacks must run before greet, because greet
 * reads the map.
 */
package example.service;

import ch.e2e.bridge.server.Callback;
import ch.e2e.bridge.server.JavaCallbackImplementation;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.dataitem.StringItem;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.bridge.server.session.SessionPool;

import java.util.HashMap;

/**
 * Stands for the modeller's implementation of Greeter: each operation invokes the runtime's callback that
 * the tabfile's Port maps its key to.
 */
public class GreeterCallbacks implements Greeter, JavaCallbackImplementation {

  private HashMap<String, String> callbacks;

  public void setCallbacks(HashMap<String, String> callbacks) {
    this.callbacks = callbacks;
  }

  public void greet(String name) {
    Session session = SessionPool.getInstance().createSession();
    RecordItem input = ItemFactory.createRecordItem(session, null);
    StringItem value = ItemFactory.createStringItem(session);
    value.setValue(name);
    input.setItem(0, value, true);
    // The empty record and array are created in the same session and passed along with the input
    // record.
    Callback.invoke(callbacks.get("greet"), input, ItemFactory.createRecordItem(session, null), ItemFactory.createArrayItem(session));
    // The session is committed only after invoke returns.
    SessionPool.getInstance().commitSession(session.getSessionId());
  }
}
