/*
 * Unpacks a zip archive into a folder, reading the entries in order from one ZipInputStream.
 */
package ch.e2e.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.FileInputStream;

/**
 * Zip archive helpers.
 */
public final class ZipUtilities {

  private ZipUtilities() {
  }

  /**
   * Extracts every entry of the archive below the folder, replacing existing files.
   */
  public static void extract(File archive, File folder) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        File file = new File(folder, entry.getName());
        if (entry.isDirectory()) {
          file.mkdirs();
        } else {
          // A file entry may arrive without its directory entry, so its parent folders are created
          // first.
          file.getParentFile().mkdirs();
          try (OutputStream out = new FileOutputStream(file)) {
            // The copy ends with the current entry, where the zip stream reports end of data; in
            // stays open for the next entry.
            FileUtilities.copy(in, out);
          }
        }
      }
    }
  }
}
