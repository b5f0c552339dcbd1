package ch.e2e.bridge.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class JavaVirtualMachineTest {

  /** The log before the JVM side started in this test JVM. */
  private static final long START = TestSupport.logMark();

  /**
   * Counted by countShutdown, which the tabfile's Shutdown entry names by class and method; it has
   * to stay public, static and without parameters.
   */
  static int shutdowns;

  public static void countShutdown() {
    shutdowns++;
  }

  @Test
  void startUpRedirectsOutputInstallsTheSecurityManagerAndLogsTheVersion() throws Exception {
    // The markers prove the redirection: the host log prefixes them with JAVA_OUT and JAVA_ERR.
    System.out.println("out marker");
    System.err.println("err marker");
    String log = TestSupport.logSince(START);
    assertTrue(log.contains("[JAVA_OUT] out marker\n"), log);
    assertTrue(log.contains("[JAVA_ERR] err marker\n"));
    assertTrue(log.contains("[5][Internal][ch.e2e.bridge.server][5] System.out and System.err redirected."));
    assertTrue(log.contains("[4][Internal][ch.e2e.bridge.server][3] Start JVM with addon.jar: 1.0.0\n"));
    assertTrue(System.getSecurityManager() instanceof BridgeSecurityManager);
  }

  @Test
  void configurationReadsTheExecutablesAndShutdownCallsTheShutdownMethods() throws Exception {
    // killThreadsOnShutdown is off here. The last test shows that by default shutdown stops
    // threads started after start-up.
    File tabfile = TestSupport.configure("<Tabfile><!-- deployed --> <VirtualMachine killThreadsOnShutdown='false'>"
        + "<Shutdown class='ch.e2e.bridge.server.JavaVirtualMachineTest' method='countShutdown'/></VirtualMachine>"
        + "<Execute name='a' class='A'><AdditionalConfiguration>\n <Entry key='1'>text</Entry></AdditionalConfiguration></Execute>"
        + "<Execute name='b' class='B'/></Tabfile>");
    Request a = JavaVirtualMachine.getExecutables().get("a");
    assertEquals("A", a.getAttribute("class"));
    assertEquals("1", a.getAdditionalConfiguration().getRequestElement("Entry").getAttribute("key"));
    assertEquals("text", a.getAdditionalConfiguration().getRequestElement("Entry").getValue());
    assertEquals("B", JavaVirtualMachine.getExecutables().get("b").getAttribute("class"));
    // Loads the same file again through the directory and name form before shutdown runs.
    JavaAddOn.setConfiguration(tabfile.getParent(), tabfile.getName());
    shutdowns = 0;
    JavaVirtualMachine.shutdown();
    assertEquals(1, shutdowns);
  }

  @Test
  void invalidShutdownEntriesEndInABridgeRepositoryException() {
    BridgeRepositoryException e = assertThrows(BridgeRepositoryException.class, () -> TestSupport.configure("<Tabfile><VirtualMachine>"
        + "<Shutdown class='no.such.Class' method='run'/>"
        + "<Shutdown class='ch.e2e.bridge.server.JavaVirtualMachineTest' method='noSuchMethod'/></VirtualMachine></Tabfile>"));
    // Each bad Shutdown entry is one error. The class that cannot be loaded is listed first, in
    // document order.
    assertTrue(e.getMessage().startsWith("JavaVirtualMachine VirtualMachine: repository is invalid (2 errors):\nno.such.Class\n"), e.getMessage());
  }

  @Test
  void aTabfileThatIsNotEncryptedIsReportedAndLeavesTheExecutables() throws Exception {
    // Written without encryption, so loading fails and the executables of the previous
    // configuration stay; "plain" is never added.
    File plain = File.createTempFile("plain", ".xml", new File("."));
    Files.writeString(plain.toPath(), "<Tabfile><VirtualMachine/><Execute name='plain' class='P'/></Tabfile>");
    long mark = TestSupport.logMark();
    assertTrue(assertThrows(BridgeRepositoryException.class, () -> JavaAddOn.setConfiguration(plain)).getMessage()
        .contains("Could not load the tabfile document: "));
    assertTrue(TestSupport.logSince(mark).contains("[JAVA_ERR] Could not load the tabfile document.\n"));
    assertFalse(JavaVirtualMachine.getExecutables().containsKey("plain"));
  }

  @Test
  void shutdownStopsTheThreadsStartedAfterStartUp() throws Exception {
    TestSupport.configure("<Tabfile><VirtualMachine/></Tabfile>");
    Thread worker = new Thread(() -> {
      while (true) {
        Thread.onSpinWait();
      }
    }, "test worker");
    // Daemon, so the spinning worker cannot keep the test JVM alive if shutdown misses it.
    worker.setDaemon(true);
    worker.start();
    long mark = TestSupport.logMark();
    JavaVirtualMachine.shutdown();
    // The bounded join ends in the assertFalse below instead of hanging.
    worker.join(10000);
    assertFalse(worker.isAlive());
    assertTrue(TestSupport.logSince(mark).contains("Stop thread test worker"));
  }
}
