/*
 * Tests FOPAddOn rendering blobs through four configured add-ons. pdf renders FO directly, and
 * xslt first turns XML into FO with fo.xsl from a zip. missing and broken point at unusable user
 * configurations. deploy writes the config files and the archive before configure, so each add-on
 * built later finds them. render puts the document into a blob at input position 0, runs execute,
 * and returns the blob at output position 0 as text.
 */
package ch.e2e.bridge.server.fop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.bridge.server.BridgeRepositoryException;
import ch.e2e.bridge.server.JavaVirtualMachine;
import ch.e2e.bridge.server.TestSupport;
import ch.e2e.bridge.server.dataitem.BlobItem;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.bridge.server.session.SessionPool;
import ch.e2e.bridge.server.xslt.XSLTExtractUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FOPAddOnTest {

  /**
   * The %s inside fo:block is filled with the text for direct rendering, or with the XSLT
   * instructions for the stylesheet.
   */
  private static final String FO = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
      + "<fo:simple-page-master master-name='A4' page-height='29.7cm' page-width='21cm' margin='2cm'><fo:region-body/>"
      + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='A4'>"
      + "<fo:flow flow-name='xsl-region-body'><fo:block>%s</fo:block></fo:flow></fo:page-sequence></fo:root>";

  @BeforeAll
  static void deploy() throws Exception {
    // uncompressed PDF streams, so that the text shows whether the user configuration took effect
    Files.writeString(new File("fop-test.xconf").toPath(), "<fop version='1.0'><renderers><renderer mime='application/pdf'>"
        + "<filterList><value>null</value></filterList></renderer></renderers></fop>");
    // The fop root element is never closed, so loading this configuration fails, which the broken
    // add-on relies on.
    Files.writeString(new File("fop-broken.xconf").toPath(), "<fop version='1.0'>");
    // The archive named by each XSLTArchive element is written into this directory under the
    // instances home.
    File lib = new File(JavaVirtualMachine.getInstancesHome(), XSLTExtractUtilities.XSLT_GLOBAL_LIBRARY_PATH);
    lib.mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(lib, "test-fop.zip")))) {
      zip.putNextEntry(new ZipEntry("fo.xsl"));
      // The template matches a root element called name and outputs FO whose block reads "Dear "
      // followed by that element's text.
      zip.write(("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/name'>"
          + String.format(FO, "Dear <xsl:value-of select='.'/>") + "</xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
    }
    // Configuration must happen before any FOPAddOn is built, because the constructor reads its
    // Execute entry.
    TestSupport.configure("<Tabfile><VirtualMachine/>" + execute("pdf", "PDFRenderer", "fop-test.xconf", "")
        + execute("xslt", "TXTRenderer", "fop-test.xconf", "<XSLTScript name='fo.xsl'/>")
        + execute("missing", "PDFRenderer", "no-such.xconf", "") + execute("broken", "PDFRenderer", "fop-broken.xconf", "")
        + "</Tabfile>");
  }

  /**
   * script goes before FOPProcessor; it is empty for the add-ons that take FO directly.
   */
  private static String execute(String name, String renderer, String userconfig, String script) {
    return "<Execute name='" + name + "' class='ch.e2e.bridge.server.fop.FOPAddOn'><AdditionalConfiguration>" + script
        + "<FOPProcessor renderer='" + renderer + "' transformerFactory='org.apache.xalan.processor.TransformerFactoryImpl'"
        + " userconfig='" + userconfig + "'><XSLTArchive filename='test-fop.zip'/></FOPProcessor></AdditionalConfiguration></Execute>";
  }

  /** Renders the document through the named add-on; returns the output blob's text, or null when execute fails. */
  private static String render(String name, String document) {
    // Each render gets its own fresh session id, so sessions from earlier renders are never
    // reused.
    long sessionId = TestSupport.newSessionId();
    Session session = SessionPool.getInstance().getSession(sessionId);
    RecordItem input = ItemFactory.createRecordItem(session, null);
    RecordItem output = ItemFactory.createRecordItem(session, null);
    BlobItem blob = ItemFactory.createBlobItem(session);
    blob.setValue(document.getBytes(StandardCharsets.UTF_8));
    input.addItem(blob);
    // When execute fails, the output record must stay empty.
    if (!new FOPAddOn(name).execute(sessionId, input.getNativeItem(), output.getNativeItem())) {
      assertEquals(0, output.size());
      return null;
    }
    // ISO_8859_1 maps every byte to one char, so binary PDF bytes turn into a String that can be
    // searched for text.
    return new String(output.getBlobItem(0).byteValues(), StandardCharsets.ISO_8859_1);
  }

  @Test
  void foBlobInPdfBlobOut() {
    String pdf = render("pdf", String.format(FO, "Hello, Ada"));
    assertTrue(pdf.startsWith("%PDF-"));
    // The text can only be found because the user configuration turns off stream compression.
    assertTrue(pdf.contains("Hello, Ada"), pdf);
    assertTrue(pdf.trim().endsWith("%%EOF"));
  }

  @Test
  void xmlIsTransformedToFoByTheConfiguredScript() throws Exception {
    assertEquals("Dear Ada", render("xslt", "<name>Ada</name>").trim());
    // a transformer whose transform failed is back in the pool
    assertNull(render("xslt", "<name>unclosed"));
    // The mark is taken after the failed render, so the check covers only the third render.
    long mark = TestSupport.logMark();
    assertEquals("Dear Bob", render("xslt", "<name>Bob</name>").trim());
    // No new "transformer loaded" line means the transformer left in the pool by the failure was
    // reused.
    assertFalse(TestSupport.logSince(mark).contains("transformer loaded"));
  }

  @Test
  void faultyInputIsReportedIntoTheSession() throws Exception {
    long mark = TestSupport.logMark();
    // Plain XML sent to the pdf add-on fails validation; the error is logged as an External error.
    assertNull(render("pdf", "<name>Ada</name>"));
    assertTrue(TestSupport.logSince(mark).contains("[ERROR][External][ch.e2e.bridge.server.fop][0] org.apache.fop.fo.ValidationException: "
        + "null:1:7: First element must be the fo:root formatting object."));
  }

  @Test
  void aMissingOrBrokenUserConfigurationIsAnInitializeError() {
    // A missing file is reported with its absolute path, within the repository-invalid message.
    assertEquals("FOPAddOn missing: repository is invalid (1 errors):\nFOP user configuration " + new File("no-such.xconf").getAbsolutePath()
        + " is missing or unreadable", assertThrows(BridgeRepositoryException.class, () -> new FOPAddOn("missing")).getMessage());
    // Only the prefix is checked, since the rest of the text comes from parsing the unclosed
    // configuration.
    assertTrue(assertThrows(BridgeRepositoryException.class, () -> new FOPAddOn("broken")).getMessage()
        .startsWith("FOPAddOn broken: repository is invalid (1 errors):\n"));
  }
}
