/*
 * Static helpers around java.security.KeyStore: reading and writing key and certificate entries,
 * copying entries between stores, loading stores from files and saving them back, and finding the
 * default key store and trust store from the javax.net.ssl system properties. Checked security and
 * I/O exceptions are mostly rethrown as RuntimeException, while the default-store loaders report
 * failures as KeyStoreException. The four-argument load also serves createEmptyKeyStore, since a
 * null file yields an empty store, and save writes a .bak copy before replacing the target file.
 * Every system property is read through getSystemProperty inside a privileged action.
 */
package com.soltatra.cypher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.crypto.SecretKey;

/**
 * Operations that (in our product) are not a part of the Jdk's KeyStore API.
 */
@SuppressWarnings("unused")
public class KeyStoreUtil {
    /**
     * Path of java.home/lib/security/jssecerts, built once when the class loads;
     * loadDefaultTrustStore tries it first when javax.net.ssl.trustStore is unset.
     */
    private static final String JSSE_CERTS = getSystemProperty("java.home") + getSystemProperty("file.separator")
            + "lib" + getSystemProperty("file.separator") + "security" + getSystemProperty("file.separator")
            + "jssecerts";
    /**
     * The cacerts path in the same folder, opened only when jssecerts cannot be.
     */
    private static final String CA_CERTS = getSystemProperty("java.home") + getSystemProperty("file.separator")
            + "lib" + getSystemProperty("file.separator") + "security" + getSystemProperty("file.separator")
            + "cacerts";

    public static PrivateKey getPrivateKey(KeyStore ks, char[] passphrase, String alias) {
        try {
            // An absent alias gives a null entry and so a null result, but an alias holding a
            // secret key or a trusted certificate fails the cast with ClassCastException, which is
            // not a GeneralSecurityException and so passes the catch unwrapped.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(passphrase));
            return (entry == null) ? null : entry.getPrivateKey();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counterpart of getPrivateKey for secret-key entries, with the same null result for an absent
     * alias and the same cast behaviour for other entry kinds.
     */
    public static SecretKey getSecretKey(KeyStore ks, char[] passphrase, String alias) {
        try {
            KeyStore.ProtectionParameter protectionParameter = new KeyStore.PasswordProtection(passphrase);
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(alias, protectionParameter);
            return (entry == null) ? null : entry.getSecretKey();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setSecretKey(KeyStore ks, char[] passphrase, String alias, SecretKey key) {
        try {

            KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(key);
            KeyStore.ProtectionParameter protectionParameter = new KeyStore.PasswordProtection(passphrase);
            // setEntry overrides any entry already under the alias; the passphrase protects this
            // entry and is separate from the store password passed to save.
            ks.setEntry(alias, entry, protectionParameter);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static X509Certificate[] getX509CertificateChain(KeyStore ks, String keyAlias) {
        try {
            Certificate[] chain = ks.getCertificateChain(keyAlias);
            if (chain == null) {
                return null;
            }
            // When the provider already returned an X509Certificate[] it is handed back as is;
            // otherwise each element is cast into a new array, and any non-X.509 certificate
            // throws ClassCastException.
            if (chain instanceof X509Certificate[]) {
                return (X509Certificate[]) chain;
            }
            X509Certificate[] retval = new X509Certificate[chain.length];
            for (int ii = 0; ii < chain.length; ++ii) {
                retval[ii] = (X509Certificate) chain[ii];
            }
            return retval;
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] getSha1CertificateFingerprint(String alias, KeyStore keyStore) throws Exception {
        final MessageDigest md = MessageDigest.getInstance("SHA-1");
        // getCertificate returns null for an unknown alias, which makes this line throw
        // NullPointerException; otherwise the result is the 20-byte SHA-1 digest of the
        // certificate's encoded form.
        return md.digest(keyStore.getCertificate(alias).getEncoded());
    }

    public static void copyPairs(
            KeyStore src, char[] srcPass,
            KeyStore dest, char[] destPass,
            String... aliases) {
        try {
            for (String alias : aliases) {
                // getKey returns null for absent aliases and certificate-only entries, so those
                // are skipped; each key is re-protected under destPass together with the source
                // chain.
                Key key = src.getKey(alias, srcPass);
                if (key != null) {
                    Certificate[] chain = src.getCertificateChain(alias);
                    dest.setKeyEntry(alias, key, destPass, chain);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static void copyCerts(KeyStore src, KeyStore dest, String... aliases) {
        try {
            for (String alias : aliases) {
                // For a key entry getCertificate returns the first certificate of its chain, which
                // is then stored in dest alone as a trusted-certificate entry.
                Certificate cert = src.getCertificate(alias);
                if (cert != null) {
                    dest.setCertificateEntry(alias, cert);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static void deleteEntry(KeyStore ks, String alias) {
        try {
            ks.deleteEntry(alias);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    public static KeyStore load(File file, char[] passphrase) {
        return load(file, passphrase, null, null);
    }

    /**
     * A null algorithm means KeyStore.getDefaultType(), a null provider means the most preferred
     * provider for that type, and a null file leaves the stream null so ks.load creates a new
     * empty store instead of reading one.
     */
    public static KeyStore load(File file, char[] passphrase, String keyStoreAlgorithm, String keyStoreProvider) {
        InputStream is = null;
        try {
            if (keyStoreAlgorithm == null) {
                keyStoreAlgorithm = KeyStore.getDefaultType();
            }
            KeyStore ks = (keyStoreProvider == null)
                    ? KeyStore.getInstance(keyStoreAlgorithm)
                    : KeyStore.getInstance(keyStoreAlgorithm, keyStoreProvider);
            if (file != null) {
                is = new FileInputStream(file);
            }
            ks.load(is, passphrase);
            return ks;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Close failures are ignored so they cannot replace the returned store or the
            // exception already being thrown.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    private static File createBackupKeyStoreFile(File originalKeyStoreFile, char[] passphrase, KeyStore keystore) throws GeneralSecurityException, IOException {
        OutputStream os = null;
        try {
            // First save the key store under a slightly different name.
            File tempKeyStoreFile = new File(originalKeyStoreFile.getAbsolutePath() + ".bak");
            // Creates the .bak file beside the target, or truncates one left from an earlier save.
            os = new FileOutputStream(tempKeyStoreFile);
            keystore.store(os, passphrase);
            os.flush();
            return tempKeyStoreFile;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * The whole store is written to the .bak file before the original is touched, so a failing
     * store() leaves the old file intact; after a failed delete or rename the .bak file stays on
     * disk holding the new contents.
     */
    public static void save(File originalKeyStoreFile, char[] passphrase, KeyStore keystore) {
        try {
            // A fresh install has no folder for its key stores yet.
            originalKeyStoreFile.getAbsoluteFile().getParentFile().mkdirs();
            File tempKeyStoreFile = createBackupKeyStoreFile(originalKeyStoreFile, passphrase, keystore);

            // Now move it.
            if (originalKeyStoreFile.exists()) {
                // The old file is deleted first because File.renameTo may fail on some platforms
                // when the target already exists.
                if (!originalKeyStoreFile.delete()) {
                    throw new IOException("Could not remove old key store file located at: " + originalKeyStoreFile.getAbsolutePath());
                }
            }
            if (!tempKeyStoreFile.renameTo(originalKeyStoreFile)) {
                throw new IOException(String.format("Could not rename key store %s to %s", tempKeyStoreFile.getAbsolutePath(), originalKeyStoreFile.getAbsolutePath()));
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as load(null, null): an empty store of the default type, with no stream and no
     * password.
     */
    public static KeyStore createEmptyKeyStore() throws GeneralSecurityException, IOException {
        return load(null, null);
    }

    public static KeyStore createEmptyKeyStore(String keyStoreAlgorithm, String keyStoreProvider) throws GeneralSecurityException, IOException {
        return load(null, null, keyStoreAlgorithm, keyStoreProvider);
    }

    /**
     * javax.net.ssl.keyStoreType when set, else the platform default type; loadDefaultKeyStore
     * creates its store with this type.
     */
    public static String getDefaultKeyStoreType() {
        String retval = getSystemProperty("javax.net.ssl.keyStoreType");
        if (retval == null) {
            retval = KeyStore.getDefaultType();
        }
        return retval;
    }

    /**
     * javax.net.ssl.trustStoreType when set, else the platform default type; loadDefaultTrustStore
     * creates its store with this type.
     */
    public static String getDefaultTrustStoreType() {
        String retval = getSystemProperty("javax.net.ssl.trustStoreType");
        if (retval == null) {
            retval = KeyStore.getDefaultType();
        }
        return retval;
    }

    /**
     * Returns null rather than an empty store when javax.net.ssl.keyStore is unset; otherwise the
     * file is read with the keyStorePassword property, or with no password when that is unset, and
     * read or format failures become a KeyStoreException carrying only the cause's text.
     */
    public static KeyStore loadDefaultKeyStore() throws KeyStoreException {
        String s = getSystemProperty("javax.net.ssl.keyStore");
        if (s == null) {
            return null;
        }
        KeyStore retval = KeyStore.getInstance(getDefaultKeyStoreType());
        String p = getSystemProperty("javax.net.ssl.keyStorePassword");

        InputStream in = null;
        try {
            in = new FileInputStream(s);
            retval.load(in, (p != null) ? p.toCharArray() : null);
        } catch (IOException ioe) {
            throw new KeyStoreException(ioe.toString());
        } catch (CertificateException ce) {
            throw new KeyStoreException(ce.toString());
        } catch (NoSuchAlgorithmException nsae) {
            throw new KeyStoreException(nsae.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
        return retval;

    }

    /**
     * Unlike loadDefaultKeyStore this never returns null: without javax.net.ssl.trustStore it
     * reads jssecerts, or cacerts when jssecerts cannot be opened.
     */
    public static KeyStore loadDefaultTrustStore() throws KeyStoreException {
        KeyStore retval = KeyStore.getInstance(getDefaultTrustStoreType());

        InputStream in = null;
        try {
            String s = getSystemProperty("javax.net.ssl.trustStore");
            if (s == null) {
                // Fall back to cacerts when jssecerts cannot be opened.
                try {
                    in = new FileInputStream(JSSE_CERTS);
                } catch (IOException e) {
                    in = new FileInputStream(CA_CERTS);
                }
            } else {
                in = new FileInputStream(s);
            }

            String p = getSystemProperty("javax.net.ssl.trustStorePassword");
            // With a null password KeyStore.load reads the store without checking its integrity.
            retval.load(in, (p != null) ? p.toCharArray() : null);
        } catch (IOException ioe) {
            throw new KeyStoreException(ioe.toString());
        } catch (CertificateException ce) {
            throw new KeyStoreException(ce.toString());
        } catch (NoSuchAlgorithmException nsae) {
            throw new KeyStoreException(nsae.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
        return retval;
    }

    private static String getSystemProperty(String key) {
        // doPrivileged makes a security manager check only this class's permissions for the
        // property read, not those of every caller on the stack.
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return System.getProperty(key);
            }
        });
    }

    /**
     * Only the in-memory store is emptied; a file on disk changes only when save is called
     * afterwards.
     */
    public static void clearKeyStore(KeyStore keyStore) throws KeyStoreException {
        // The aliases are copied first, since an enumeration may read the live entries that the
        // deletes change.
        for (String alias : Collections.list(keyStore.aliases())) {
            keyStore.deleteEntry(alias);
        }
    }
}
