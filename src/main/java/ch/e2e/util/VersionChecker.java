package ch.e2e.util;

/**
 * Compares dotted version numbers such as 5.1.81.0.
 */
public final class VersionChecker {

  private VersionChecker() {
  }

  /**
   * @return whether version is at least minimum, comparing the dot-separated numbers in turn
   *         (a missing part counts as 0)
   */
  public static boolean checkVersion(String minimum, String version) {
    String[] minimumParts = minimum.split("\\.");
    String[] versionParts = version.split("\\.");
    int length = Math.max(minimumParts.length, versionParts.length);
    for (int i = 0; i < length; i++) {
      // A part that is not a number throws NumberFormatException.
      long minimumPart = i < minimumParts.length ? Long.parseLong(minimumParts[i].trim()) : 0;
      long versionPart = i < versionParts.length ? Long.parseLong(versionParts[i].trim()) : 0;
      if (versionPart != minimumPart) {
        return versionPart > minimumPart;
      }
    }
    // Equal versions meet the minimum.
    return true;
  }
}
