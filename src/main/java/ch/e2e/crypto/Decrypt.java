/*
 * Decrypts files with Blowfish in ECB mode and PKCS5 padding, using the UTF-8 bytes of the given
 * name as the key.
 */
package ch.e2e.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts files of an encryption scheme: Blowfish/ECB/PKCS5Padding keyed with the scheme name's
 * bytes.
 */
public class Decrypt {

  public static final String TRANSFORMATION = "Blowfish/ECB/PKCS5Padding";

  private final String name;

  public Decrypt(String name) {
    this.name = name;
  }

  /**
   * Each call makes and initialises its own cipher; the returned stream wraps the file stream, and
   * the caller must close it.
   */
  public CipherInputStream getCipherInputStream(File file) throws IOException, GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(name.getBytes(StandardCharsets.UTF_8), "Blowfish"));
    return new CipherInputStream(new FileInputStream(file), cipher);
  }
}
