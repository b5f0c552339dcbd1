package ch.e2e.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and file helpers.
 */
public final class FileUtilities {

  private FileUtilities() {
  }

  /**
   * Copies the rest of the input to the output; neither stream is closed.
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    // Returns the number of bytes copied; blocks until the input ends.
    return in.transferTo(out);
  }
}
