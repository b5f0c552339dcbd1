package ch.e2e.bridge.server.fop;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The FOP user configuration file named by the FOPProcessor's userconfig attribute, relative to
 * the working directory.
 */
public class FOPConfiguration
{
  private final File file;

  /**
   * @throws FileNotFoundException when no file is named or the named file cannot be read
   */
  public FOPConfiguration(String userconfig) throws FileNotFoundException
  {
    // A missing userconfig attribute arrives as null and is reported as FileNotFoundException too.
    if (userconfig == null)
    {
      throw new FileNotFoundException("FOPProcessor: no userconfig file configured");
    }
    // A relative name resolves against the working directory.
    file = new File(userconfig);
    // Directories and unreadable files are refused here, before FOP uses the file.
    if (!file.isFile() || !file.canRead())
    {
      throw new FileNotFoundException("FOP user configuration " + file.getAbsolutePath() + " is missing or unreadable");
    }
  }

  public File getFile()
  {
    return file;
  }
}
