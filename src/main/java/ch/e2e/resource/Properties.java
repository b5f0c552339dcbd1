package ch.e2e.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Properties kept in a file: read when created (if the file exists), written back on request.
 */
public class Properties extends java.util.Properties {

  private final File file;

  public Properties(File file) {
    this.file = file;
    // A missing file gives empty properties. A read failure is printed, not thrown.
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        load(in);
      } catch (IOException e) {
        System.err.print("Caught a " + e.getClass().getName() + ": " + e.getMessage());
      }
    }
  }

  /**
   * @return the property as a number, or the default if it is missing or not a number
   */
  public long getInteger(String key, long defaultValue) {
    try {
      // A missing key (null) and a non-number both throw runtime exceptions and give the default;
      // " 42 " gives 42.
      return Long.parseLong(getProperty(key).trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  public void setProperty(String key, long value) {
    setProperty(key, String.valueOf(value));
  }

  /**
   * Writes the properties to the file, creating its folder.
   *
   * @param append whether to append to the file instead of replacing it
   */
  public void write(boolean append) throws IOException {
    // The absolute form gives a bare file name a parent folder.
    file.getAbsoluteFile().getParentFile().mkdirs();
    // Appending writes the whole set after the old content; on a later load, the last value of a
    // repeated key wins.
    try (OutputStream out = new FileOutputStream(file, append)) {
      store(out, null);
    }
  }
}
