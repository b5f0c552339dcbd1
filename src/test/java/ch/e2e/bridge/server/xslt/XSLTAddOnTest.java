/*
 * Packs two stylesheets into a zip in the global XSLT library under the instances home and
 * registers four XSLTAddOn configurations: a working Xalan one, one naming a factory class that
 * does not exist, one pointing at a missing script and one whose stylesheet logs. transform builds
 * the input record the add-on reads, with the document string in field 0 and name/value parameter
 * records in array 0 of record field 1. The tests cover string and blob input and output,
 * parameters not leaking between calls, error reporting, logging through both logger classes, and
 * commit or rollback reaching session objects on release.
 */
package ch.e2e.bridge.server.xslt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.bridge.server.JavaVirtualMachine;
import ch.e2e.bridge.server.TestSupport;
import ch.e2e.bridge.server.dataitem.BlobItem;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.dataitem.StringItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.bridge.server.session.SessionObject;
import ch.e2e.bridge.server.session.SessionPool;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XSLTAddOnTest {

  private static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
      + " xmlns:log='ch.e2e.bridge.server.xslt.XSLTXalanLogger'"
      + " xmlns:fn='xalan://ch.e2e.bridge.server.xslt.XSLTSaxonLogger' extension-element-prefixes='log'"
      + " exclude-result-prefixes='fn'><xsl:output method='text'/><xsl:param name='greeting' select=\"'Hello'\"/>"
      + "<xsl:template match='/name'>%s<xsl:value-of select='concat($greeting, \", \", .)'/></xsl:template></xsl:stylesheet>";

  @BeforeAll
  static void deploy() throws Exception {
    // mkdirs creates the library directory if absent; the configurations find the archive there by
    // its filename alone.
    File lib = new File(JavaVirtualMachine.getInstancesHome(), XSLTExtractUtilities.XSLT_GLOBAL_LIBRARY_PATH);
    lib.mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(lib, "test-xslt.zip")))) {
      zip.putNextEntry(new ZipEntry("greeting.xsl"));
      // Formatting with an empty string yields the plain greeting stylesheet.
      zip.write(String.format(XSL, "").getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("logging.xsl"));
      // Inserts four logging extension elements and four logging function calls ahead of the
      // greeting; the test expects the output to stay exactly "Hello, Ada", so these calls add no
      // text.
      zip.write(String.format(XSL, "<log:debug code='X1' message='xalan debug'/><log:info code='X2' message='xalan info'/>"
          + "<log:warning code='X3' message='xalan warning'/><log:error code='X4' message='xalan error'/>"
          + "<xsl:value-of select=\"fn:debug('S1', 'saxon debug')\"/><xsl:value-of select=\"fn:info('S2', 'saxon info')\"/>"
          + "<xsl:value-of select=\"fn:warning('S3', 'saxon warning')\"/><xsl:value-of select=\"fn:error('S4', 'saxon error')\"/>")
          .getBytes(StandardCharsets.UTF_8));
    }
    TestSupport.configure("<Tabfile><VirtualMachine killThreadsOnShutdown='false'/>"
        + execute("greeting", "greeting.xsl", "org.apache.xalan.processor.TransformerFactoryImpl")
        + execute("fallback", "greeting.xsl", "no.such.TransformerFactory")
        + execute("broken", "missing.xsl", "org.apache.xalan.processor.TransformerFactoryImpl")
        + execute("logging", "logging.xsl", "org.apache.xalan.processor.TransformerFactoryImpl") + "</Tabfile>");
  }

  private static String execute(String name, String script, String factory) {
    return "<Execute name='" + name + "' class='ch.e2e.bridge.server.xslt.XSLTAddOn'><AdditionalConfiguration>"
        + "<XSLTScript name='" + script + "'/><XSLTProcessor factory='" + factory + "'>"
        + "<XSLTArchive filename='test-xslt.zip'/></XSLTProcessor></AdditionalConfiguration></Execute>";
  }

  private static StringItem string(Session session, String value) {
    StringItem item = ItemFactory.createStringItem(session);
    item.setValue(value);
    return item;
  }

  /** Executes the add-on on a string input with the given parameter pairs; returns the output record. */
  private static RecordItem transform(XSLTAddOn addOn, String xml, String... parameters) {
    long sessionId = TestSupport.newSessionId();
    Session session = SessionPool.getInstance().getSession(sessionId);
    RecordItem input = ItemFactory.createRecordItem(session, null);
    RecordItem output = ItemFactory.createRecordItem(session, null);
    input.addItem(string(session, xml));
    // Parameters are consumed in name/value pairs; an odd count would make parameters[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < parameters.length; i += 2) {
      RecordItem parameter = ItemFactory.createRecordItem(session, null);
      parameter.addItem(string(session, parameters[i]));
      parameter.addItem(string(session, parameters[i + 1]));
      // Record field 1 and its array field 0 are created on the first pair, so a call without
      // parameters leaves field 1 absent.
      input.getRecordItemCreateIfNotExists(1).getArrayItemCreateIfNotExists(0).addItem(parameter);
    }
    // The success flag is ignored; callers judge the outcome by the output record, for example its
    // size.
    addOn.execute(sessionId, input.getNativeItem(), output.getNativeItem());
    return output;
  }

  @Test
  void stringInStringOutWithParameters() {
    XSLTAddOn addOn = new XSLTAddOn("greeting");
    // A pair with an empty name is passed along too, but only the greeting parameter changes the
    // result.
    assertEquals("Hi, Ada", transform(addOn, "<name>Ada</name>", "greeting", "Hi", "", "ignored").getStringItem(0).getValueAsString());
    // the pooled transformer comes back without the parameters of the call before
    assertEquals("Hello, Bob", transform(addOn, "<name>Bob</name>").getStringItem(0).getValueAsString());
  }

  @Test
  void blobInBlobOutThroughTheDefaultFactoryWhenTheNamedOneIsMissing() {
    long sessionId = TestSupport.newSessionId();
    Session session = SessionPool.getInstance().getSession(sessionId);
    RecordItem input = ItemFactory.createRecordItem(session, null);
    RecordItem output = ItemFactory.createRecordItem(session, null);
    BlobItem blob = ItemFactory.createBlobItem(session);
    // Non-ASCII text is given as UTF-8 bytes, and the result bytes are compared exactly as UTF-8.
    blob.setValue("<name>Åsa</name>".getBytes(StandardCharsets.UTF_8));
    input.addItem(blob);
    assertTrue(new XSLTAddOn("fallback").execute(sessionId, input.getNativeItem(), output.getNativeItem()));
    assertArrayEquals("Hello, Åsa".getBytes(StandardCharsets.UTF_8), output.getBlobItem(0).byteValues());
  }

  @Test
  void errorsAreReportedIntoTheSession() throws Exception {
    long mark = TestSupport.logMark();
    // Malformed input leaves the output record empty and logs an External error with code 0.
    assertEquals(0, transform(new XSLTAddOn("greeting"), "<name>unclosed").size());
    assertTrue(TestSupport.logSince(mark).contains("][ERROR][External][ch.e2e.bridge.server.xslt][0] "));
    // A missing stylesheet also gives empty output, and the log names the stylesheet that could
    // not be loaded.
    assertEquals(0, transform(new XSLTAddOn("broken"), "<name>Ada</name>").size());
    assertTrue(TestSupport.logSince(mark).contains("][ERROR][External][ch.e2e.bridge.server.xslt][0] Could not load the stylesheet 'missing.xsl'"));
  }

  @Test
  void stylesheetsLogThroughBothLoggers() throws Exception {
    long mark = TestSupport.logMark();
    assertEquals("Hello, Ada", transform(new XSLTAddOn("logging"), "<name>Ada</name>").getStringItem(0).getValueAsString());
    String log = TestSupport.logSince(mark);
    // Both loggers map the levels the same way: debug 5, info 4, warning 3 and error 2, all under
    // the Internal category and the add-on's package as domain.
    String[] expected = {"[5][Internal][ch.e2e.bridge.server.xslt][X1] xalan debug", "[4][Internal][ch.e2e.bridge.server.xslt][X2] xalan info",
        "[3][Internal][ch.e2e.bridge.server.xslt][X3] xalan warning", "[2][Internal][ch.e2e.bridge.server.xslt][X4] xalan error",
        "[5][Internal][ch.e2e.bridge.server.xslt][S1] saxon debug", "[4][Internal][ch.e2e.bridge.server.xslt][S2] saxon info",
        "[3][Internal][ch.e2e.bridge.server.xslt][S3] saxon warning", "[2][Internal][ch.e2e.bridge.server.xslt][S4] saxon error"};
    for (String line : expected) {
      assertTrue(log.contains(line), line);
    }
  }

  @Test
  void newerRuntimesInitializeTheAddOnThemselvesAndReleaseReachesSessionObjects() {
    // Switches the virtual machine to a runtime version under which initialize() is called on the
    // add-on directly; the finally block resets it so other tests run unchanged.
    JavaVirtualMachine.initialize("5.1.81.0");
    try {
      XSLTAddOn addOn = new XSLTAddOn("greeting");
      assertTrue(addOn.initialize());
      assertEquals("greeting", addOn.getName());
      List<String> calls = new ArrayList<String>();
      SessionObject object = new SessionObject() {
        public void commit(String sessionId) {
          calls.add("commit " + sessionId);
        }

        public void rollback(String sessionId) {
          calls.add("rollback " + sessionId);
        }
      };
      // The same SessionObject is put under the key "jms" in sessions 1 and 2 so that each release
      // call can be traced by its session id.
      SessionPool.getInstance().getSession(1L).putSessionObject("jms", object);
      addOn.releaseCommit(1L);
      SessionPool.getInstance().getSession(2L).putSessionObject("jms", object);
      addOn.releaseRollback(2L);
      addOn.releaseCommit(2L);
      // Session 1 saw a commit and session 2 a rollback, and the later releaseCommit on session 2
      // added no further call.
      assertEquals(List.of("commit 1", "rollback 2"), calls);
    } finally {
      JavaVirtualMachine.initialize((String) null);
    }
  }
}
