/*
 * Checks that ServerLogger and XSLTSaxonLogger fall back to System.out. It swaps System.out for a
 * buffer and compares the exact printed text.
 */
package ch.e2e.bridge.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.e2e.bridge.server.xslt.XSLTSaxonLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own in which the Java_AddOn library is never loaded. */
class ServerLoggerFallbackTest {

  @Test
  void withoutTheLibraryLogEntriesGoToTheConsole() {
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      ServerLogger.getInstance().info("9", "no library");
      XSLTSaxonLogger.warning("10", "no library either");
    } finally {
      // Restoring in finally keeps a throwing log call from leaving System.out captured for later
      // tests.
      System.setOut(original);
    }
    // %n becomes the platform line separator, so the expected text holds on any OS.
    assertEquals(String.format("[ch.e2e.bridge.server][9][no library]%nWARNING: no library either%n"), out.toString());
  }
}
