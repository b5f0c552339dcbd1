package ch.e2e.bridge.server;

import ch.e2e.crypto.Decrypt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * What the tests do in the runtime's place: encrypted tabfiles, native session handles, and the log the
 * host stand-in appends to (BRIDGE_LOG).
 */
public final class TestSupport {

  /**
   * Ids start at 1001 and grow, so they never meet fixed ids such as 7 in ItemTest. Being atomic,
   * concurrent callers never share one.
   */
  private static final AtomicLong sessions = new AtomicLong(1000);
  /**
   * BRIDGE_LOG must be set: new File(null) throws, and class initialization fails with it.
   */
  private static final File log = new File(System.getenv("BRIDGE_LOG"));

  private TestSupport() {
  }

  /**
   * Encrypts the tabfile document as the runtime's builder does and hands it to setConfiguration.
   */
  public static File configure(String tabfile) throws Exception {
    Cipher cipher = Cipher.getInstance(Decrypt.TRANSFORMATION);
    // The transformation comes from Decrypt, so this encryption and the add-on's decryption agree.
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("e2ecrypt01".getBytes(StandardCharsets.UTF_8), "Blowfish"));
    File file = File.createTempFile("tabfile", ".xml.enc", new File("."));
    file.deleteOnExit();
    Files.write(file.toPath(), cipher.doFinal(tabfile.getBytes(StandardCharsets.UTF_8)));
    JavaAddOn.setConfiguration(file.getPath());
    return file;
  }

  /** A native session handle no other test uses; the runtime has started the JVM side before it hands one. */
  public static long newSessionId() {
    JavaVirtualMachine.initialize();
    return sessions.incrementAndGet();
  }

  /** The position to read the stand-in's log from. */
  public static long logMark() {
    return log.length();
  }

  /** What the stand-in logged since the mark. */
  public static String logSince(long mark) throws IOException {
    byte[] bytes = log.exists() ? Files.readAllBytes(log.toPath()) : new byte[0];
    // The mark is clamped to the file size. A mark of 10 on a 4-byte log gives offset 4 and length
    // 0, an empty string.
    return new String(bytes, (int) Math.min(mark, bytes.length), (int) Math.max(0, bytes.length - mark), StandardCharsets.UTF_8);
  }
}
