/*
 * Checks how JavaService, set up from a tabfile, wires a callback service and runs its life cycle.
 * Each Interface entry's implementation receives the callback paths of the Port that realizes the
 * same interface. The test services append each life-cycle call to the shared events list, which
 * clear empties before every test. Service differs from PlainService only by the start/stop
 * interface, so comparing the two shows when start and stop are reached. The last test checks that
 * class-loading failures are gathered into one initialize error.
 */
package ch.e2e.bridge.server;

import static org.junit.jupiter.api.Assertions.*;

import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.StringItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.bridge.server.session.SessionPool;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JavaServiceTest {

  /**
   * Static and shared by every test; entries keep call order, so each test compares the whole list
   * at once.
   */
  static final List<String> events = new ArrayList<>();

  /** A callback interface of the modeller's service. */
  public interface Greeting {
    void hello(String name);
  }

  /**
   * Gets the map of operation key to callback path through setCallbacks; hello wraps the name in a
   * record and invokes the callback stored under "hello".
   */
  public static class GreetingCallbacks implements Greeting, JavaCallbackImplementation {
    /**
     * Holds only the operations of the Port that realizes Greeting: the tests expect
     * {hello=/Greeting/hello}, not the other.Interface path.
     */
    private HashMap<String, String> callbacks;

    public void setCallbacks(HashMap<String, String> callbacks) {
      this.callbacks = callbacks;
    }

    public void hello(String name) {
      Session session = SessionPool.getInstance().createSession();
      StringItem value = ItemFactory.createStringItem(session);
      value.setValue(name);
      var input = ItemFactory.createRecordItem(session, null);
      // Passing true lets the fresh, empty record grow to hold position 0; ItemTest shows that
      // false throws past the end.
      input.setItem(0, value, true);
      Callback.invoke(callbacks.get("hello"), input, ItemFactory.createRecordItem(session, null), ItemFactory.createArrayItem(session));
    }
  }

  /** A service without the start/stop interface: its start and stop are never called. */
  public static class PlainService implements BridgeJavaService {
    public void initialize(Greeting greeting) {
      // The cast means initialize expects the GreetingCallbacks implementation; the logged map is
      // what the tests compare.
      events.add("initialize " + ((GreetingCallbacks) greeting).callbacks);
    }

    public void start() {
      events.add("start");
    }

    public void stop() {
      events.add("stop");
    }

    public void shutDown() {
      events.add("shutDown");
    }
  }

  /**
   * Adds the start/stop interface, so start is reached and calls hello, which writes the
   * "[CALLBACK] /Greeting/hello" log line.
   */
  public static class Service extends PlainService implements BridgeJavaServiceStartStopInterface {
    /**
     * Set by initialize; start depends on initialize having run first.
     */
    private Greeting greeting;

    public void initialize(Greeting greeting) {
      super.initialize(greeting);
      this.greeting = greeting;
    }

    public void start() {
      super.start();
      greeting.hello("Ada");
    }
  }

  @BeforeEach
  void clear() {
    events.clear();
  }

  /**
   * The $ form is the binary name of the nested interface, which is what class loading by name
   * expects.
   */
  private static final String GREETING = "ch.e2e.bridge.server.JavaServiceTest$Greeting";

  /**
   * Both Ports use the operation key hello, so the callback map shows which realizingInterface was
   * matched.
   */
  private static JavaService service(String service, String interfaces) throws Exception {
    TestSupport.configure("<Tabfile><VirtualMachine/><Execute name=\"service\" class=\"ch.e2e.bridge.server.JavaService\">"
        + "<AdditionalConfiguration><CallbackService class=\"ch.e2e.bridge.server.JavaServiceTest$" + service + "\">" + interfaces
        + "</CallbackService><Port realizingInterface=\"other.Interface\"><Operation key=\"hello\" callback=\"/Other/hello\"/></Port>"
        + "<Port realizingInterface=\"" + GREETING + "\"><Operation key=\"hello\" callback=\"/Greeting/hello\"/></Port>"
        + "</AdditionalConfiguration></Execute></Tabfile>");
    // The first test's event order shows that this constructor already calls initialize and, with
    // the start/stop interface, start.
    return new JavaService("service");
  }

  private static String greeting(String interfaceClass, String implementation) {
    return "<Interface class=\"" + interfaceClass + "\" implementation=\"ch.e2e.bridge.server.JavaServiceTest$" + implementation + "\"/>";
  }

  @Test
  void serviceLifeCycleWithItsCallbacks() throws Exception {
    // Taking the mark first means the check below only sees log lines written during this test.
    long mark = TestSupport.logMark();
    JavaService addOn = service("Service", greeting(GREETING, "GreetingCallbacks"));
    addOn.stop();
    addOn.shutdown();
    assertEquals(List.of("initialize {hello=/Greeting/hello}", "start", "stop", "shutDown"), events);
    assertTrue(TestSupport.logSince(mark).contains("[CALLBACK] /Greeting/hello"));
  }

  @Test
  void startAndStopSkipAServiceWithoutTheInterface() throws Exception {
    // PlainService does have start and stop methods, but without the interface they never show up
    // in events.
    JavaService addOn = service("PlainService", greeting(GREETING, "GreetingCallbacks"));
    addOn.stop();
    addOn.shutdown();
    assertEquals(List.of("initialize {hello=/Greeting/hello}", "shutDown"), events);
  }

  @Test
  void interfacesThatCannotBeLoadedAreInitializeErrors() {
    // Of three entries, the first names a missing implementation, the second a missing interface,
    // and only the third is valid.
    BridgeRepositoryException e = assertThrows(BridgeRepositoryException.class, () -> service("PlainService",
        greeting(GREETING, "Missing") + greeting("missing.Interface", "GreetingCallbacks") + greeting(GREETING, "GreetingCallbacks")));
    assertTrue(e.getMessage().contains("(2 errors)"), e.getMessage());
    assertTrue(e.getMessage().contains("JavaServiceTest$Missing") && e.getMessage().contains("missing.Interface"), e.getMessage());
    // The valid entry still reaches initialize before the constructor throws the collected errors.
    assertEquals(List.of("initialize {hello=/Greeting/hello}"), events);
  }
}
