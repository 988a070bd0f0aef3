/*
 * Keeps one KeyStore backed by a file: the constructor loads the file when it exists and starts an
 * empty store otherwise, and save writes the store back with the same passphrase. The default
 * constructor uses the BCFKS type from the FIPS provider.
 */
package com.soltatra.cypher;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * {@link KeyStore} creator that uses a file not in memory {@link KeyStoreCreator}, loading it from
 * the {@code keyStoreFile} passed to the constructor or blank if the {@code keyStoreFile} doesn't
 * exist.
 */
public class FileBackedKeyStoreCreator
        implements KeyStoreCreator, BouncyCastleFipsProviderEnabled, Zeroizable {

  protected final ZeroizableFile keyStoreFile;
  /**
   * The array is kept by reference and returned as is by getKeyStorePassword.
   */
  protected final char[] keyStorePassphrase;
  protected final KeyStore keyStore;

  public FileBackedKeyStoreCreator(File keyStoreFile, char[] keyStorePassphrase)
      throws IOException, GeneralSecurityException {
    this(keyStoreFile, keyStorePassphrase, BOUNCY_KEY_STORE_ALGORITHM,
        BOUNCY_CASTLE_FIPS_PROVIDER.getName());
  }

  public FileBackedKeyStoreCreator(File keyStoreFile, char[] keyStorePassphrase,
      String algorithm, String provider) throws IOException, GeneralSecurityException {
    this.keyStoreFile = new ZeroizableFile(keyStoreFile);
    this.keyStorePassphrase = keyStorePassphrase;
    if (keyStoreFile.exists()) {
      // A path that exists but is not a plain file, such as a directory, is rejected rather than
      // replaced.
      if (!keyStoreFile.isFile()) {
        throw new IOException("Key store can only be loaded from a File");
      } else {
        keyStore = KeyStoreUtil
            .load(keyStoreFile, keyStorePassphrase, algorithm, provider);
      }
    } else {
      // The file is not created here; it appears only on save.
      keyStore = KeyStoreUtil
          .createEmptyKeyStore(algorithm, provider);
    }
  }

  @Override
  public synchronized KeyStore getKeyStore() throws IOException, GeneralSecurityException {
    return keyStore;
  }

  @Override
  public synchronized char[] getKeyStorePassword() {
    return keyStorePassphrase;
  }

  @Override
  public synchronized void save() throws IOException, GeneralSecurityException {
    System.out.println(String.format("Saving key store %s.", keyStoreFile.getName()));
    KeyStoreUtil.save(keyStoreFile, keyStorePassphrase, getKeyStore());
  }

  @Override
  public void zeroize() throws IOException, GeneralSecurityException {
    // Delegates to ZeroizableFile; the in-memory store and passphrase are left as they are.
    keyStoreFile.zeroize();
  }
}
