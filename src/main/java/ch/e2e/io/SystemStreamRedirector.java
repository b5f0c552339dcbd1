package ch.e2e.io;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Redirects a system stream: while enabled, every line written to it (and text flushed before its
 * line end) goes to each output destination, and to the original stream as long as that is enabled.
 */
public abstract class SystemStreamRedirector {

  private final PrintStream original;
  /**
   * UTF-8 in both directions: text is encoded here and decoded in passOn with the same charset.
   */
  private final PrintStream redirected = new PrintStream(new LineOutputStream(), true, StandardCharsets.UTF_8);
  /**
   * Copy-on-write, so destinations can be added while a line is passed on, without locking.
   */
  private final List<OutputDestination> destinations = new CopyOnWriteArrayList<OutputDestination>();
  /**
   * Volatile, as it is changed from threads other than the writers.
   */
  private volatile boolean originalStreamEnabled = true;

  protected SystemStreamRedirector(PrintStream original) {
    this.original = original;
  }

  /**
   * Sets the stream as the system stream.
   */
  protected abstract void install(PrintStream stream);

  public void addOutputDestination(OutputDestination destination) {
    destinations.add(destination);
  }

  public void setEnabled(boolean enabled) {
    // Disabling puts back the stream kept at construction, not whatever was installed in between.
    install(enabled ? redirected : original);
  }

  public void setOriginalStreamEnabled(boolean enabled) {
    originalStreamEnabled = enabled;
  }

  private class LineOutputStream extends OutputStream {
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    @Override
    public synchronized void write(int b) {
      // Bytes reach the original one at a time, before their line is complete, so its output stays
      // unchanged.
      if (originalStreamEnabled) {
        original.write(b);
      }
      // The LF ends the line and is not passed on. No byte of a multi-byte UTF-8 character equals
      // LF, so a character is never split here.
      if (b == '\n') {
        passOn();
      } else {
        line.write(b);
      }
    }

    /**
     * Passes on the text that waits for its line end, such as a message printed without one.
     */
    @Override
    public synchronized void flush() {
      if (originalStreamEnabled) {
        original.flush();
      }
      // An empty buffer is not passed on, so a flush right after a line end adds no empty line.
      if (line.size() > 0) {
        passOn();
      }
    }

    private void passOn() {
      String text = line.toString(StandardCharsets.UTF_8);
      // Reset before the destinations are called, so the next line starts empty even if a
      // destination throws.
      line.reset();
      for (OutputDestination destination : destinations) {
        // Drops the CR of a CR LF end: "abc\r\n" is passed on as "abc".
        destination.write(text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
      }
    }
  }
}
