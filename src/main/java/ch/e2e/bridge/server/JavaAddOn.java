/*
 * Base class for a named add-on with a fixed lifecycle. initialize looks up the add-on's Request
 * among JavaVirtualMachine's executables and hands it to the subclass. execute resolves the native
 * session and item handles and delegates to the subclass. It turns any thrown error into a session
 * error and clears the session afterwards. releaseCommit and releaseRollback finish the session
 * through SessionPool. shutdown sets the VM-wide shutdown flag before the subclass hook. Each
 * lifecycle entry point first resets the thread's context class loader to the system class loader.
 */
package ch.e2e.bridge.server;

import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.bridge.server.session.SessionPool;
import ch.e2e.util.VersionChecker;

import java.io.File;
import java.util.ArrayList;

public abstract class JavaAddOn {
  private Request request;
  private String name;

  /**
   * Returns true or throws. With any collected error, printAllInitializeErrors throws
   * BridgeRepositoryException from the finally block, and that exception replaces any exception
   * the subclass threw.
   */
  public final boolean initialize() {
    ArrayList<String> initializeErrors = new ArrayList<String>();
    try {
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
      // name must match an Execute entry loaded by setConfiguration. An unknown name leaves
      // request null, and getName then fails.
      request = JavaVirtualMachine.getExecutables().get(name);
      initialize(name, request, initializeErrors);
    } finally {
      JavaVirtualMachine.printAllInitializeErrors(getClass(), name, initializeErrors);
    }
    return initializeErrors.size() == 0;
  }

  protected void doStart() {
  }

  public final void start() {
    Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    doStart();
  }

  protected void doStop() {
  }

  public final void stop() {
    Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    doStop();
  }

  public static void setConfiguration(String file) {
    JavaVirtualMachine.setConfiguration(file);
  }

  public static void setConfiguration(String repositoryPath, String file) {
    JavaVirtualMachine.setConfiguration(repositoryPath, file);
  }

  public static void setConfiguration(File file) {
    JavaVirtualMachine.setConfiguration(file);
  }

  public JavaAddOn(String name) {
    this.name = name;
    // initialize and start run here only when checkVersion returns false. They then run inside the
    // superclass constructor, so subclass field initializers run afterwards and can overwrite what
    // initialize set.
    if (!VersionChecker.checkVersion("5.1.81.0", JavaVirtualMachine.getRuntimeVersion())) {
      initialize();
      start();
    }
  }

  protected abstract void initialize(String name, Request request, ArrayList<String> initializeErrors);

  public final String getName() {
    return request.getName();
  }

  public final boolean execute(long sessionId, long input, long output) {
    Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    boolean result = false;
    Session session = SessionPool.getInstance().getSession(sessionId);
    RecordItem inputItem = ItemFactory.createRecordItem(input, session);
    RecordItem outputItem = ItemFactory.createRecordItem(output, session);
    try {
      session.logEnter(4, true, "JAVA", "JavaAddOn.execute", "start");
      // If this throws, result stays false, and logExit reports false.
      result = execute(inputItem, outputItem, session);
    } catch (BridgeException e) {
      // A BridgeException keeps its own code, which defaults to "900".
      doErrorHandling(e, session, e.getCode());
    } catch (Throwable t) {
      // Any other Throwable, including Errors, is reported with its class name as the code.
      doErrorHandling(t, session, t.getClass().getName());
    } finally {
      session.logExit(4, result, "JAVA", "JavaAddOn.execute", "executed");
      // Runs even on failure, so the session is cleared after every call.
      SessionPool.getInstance().getSession(sessionId).clear();
    }
    return result;
  }

  /**
   * Appends each cause's message after "-->". For example, an IOException with a null message
   * wrapping a cause with message "x" yields "java.io.IOException-->x". A cause with a null
   * message appends the text "null".
   */
  protected void doErrorHandling(Throwable t, Session session, String code) {
    t.printStackTrace();
    String message = t.getMessage();
    if (message == null) {
      message = t.getClass().getName();
    }
    Throwable cause = t.getCause();
    while (cause != null) {
      message += "-->" + cause.getMessage();
      cause = cause.getCause();
    }
    session.addError("External", this.getClass().getPackage().getName(), code, message);
  }

  public abstract boolean execute(RecordItem input, RecordItem output, Session session) throws Exception;

  public final void releaseCommit(long sessionId) {
    Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    SessionPool.getInstance().commitSession(sessionId);
  }

  public final void releaseRollback(long sessionId) {
    Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    SessionPool.getInstance().rollbackSession(sessionId);
  }

  protected void doShutDown() {
  }

  public final void shutdown() {
    Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    // Set before the hook, so the flag stays set even if doShutDown throws.
    JavaVirtualMachine.shutdown = true;
    doShutDown();
  }
}
