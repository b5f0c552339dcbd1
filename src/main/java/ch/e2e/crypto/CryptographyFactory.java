package ch.e2e.crypto;

/**
 * Builds the decryption of a named encryption scheme.
 */
public final class CryptographyFactory {

  private CryptographyFactory() {
  }

  /**
   * Every call builds a new Decrypt; the name is used as given.
   */
  public static Decrypt getDecryption(String name) {
    return new Decrypt(name);
  }
}
