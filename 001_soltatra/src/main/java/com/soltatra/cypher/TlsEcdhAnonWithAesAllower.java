/*
 * Checks whether a TLSv1 socket from a fresh SSLContext accepts
 * TLS_ECDH_anon_WITH_AES_256_CBC_SHA, and when it does not, registers that suite again through
 * reflection on the JDK-internal sun.security.ssl.CipherSuite class. allowAnonymousSuite is the
 * only entry point: the probe runs first, and the reflective steps run only when the probe fails.
 * Those steps remove the suite from the static idMap, read the removed object's priority,
 * keyExchange and cipher fields, and pass them with the name, the id and true to the private
 * static add method. They depend on those internal member names and signatures, so a different
 * CipherSuite layout makes them throw.
 */
package com.soltatra.cypher;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * All of the reflection apparatus required to enable the TLS_ECDH_anon_WITH_AES cipher.
 */
class TlsEcdhAnonWithAesAllower {
    private static final String CIPHER_SUITE_FQN = "sun.security.ssl.CipherSuite";
    /**
     * The suite's two-byte code, used as the idMap key; remove autoboxes it to an Integer.
     */
    private static final int TLS_ECDH_ANON_WITH_AES_256_CBC_SHA_ID = 0xC019;
    static final String TLS_ECDH_ANON_WITH_AES_256_CBC_SHA = "TLS_ECDH_anon_WITH_AES_256_CBC_SHA";

    /**
     * Any reflective failure is wrapped in RuntimeException; when the probe shows the suite is
     * accepted, nothing is changed.
     */
    public void allowAnonymousSuite() {
        if (isAnonymousSuiteDisallowed()) {
            try {
                allowTlsEcdhAnonWithAes();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private boolean isAnonymousSuiteDisallowed() {
        SSLSocket socket = quietlyCreateTlsSocket();
        try {
            // setEnabledCipherSuites rejects an unknown or unsupported suite name with
            // IllegalArgumentException, which is taken to mean the suite is disallowed.
            socket.setEnabledCipherSuites(new String[]{TLS_ECDH_ANON_WITH_AES_256_CBC_SHA});
            return false;
        } catch (IllegalArgumentException ignored) {
            return true;
        }
    }

    private SSLSocket quietlyCreateTlsSocket() {
        try {
            return createTlsSocket();
        } catch (Exception ignored) {
            // The original exception is not attached; only this message reaches the caller.
            throw new RuntimeException("Could not create a socket to test whether " + TLS_ECDH_ANON_WITH_AES_256_CBC_SHA + " is allowed.");
        }
    }

    private SSLSocket createTlsSocket() throws NoSuchAlgorithmException, KeyManagementException, IOException {
        // init with three nulls uses the default key managers, trust managers and random source.
        SSLContext sslContext = SSLContext.getInstance("TLSv1");
        sslContext.init(null, null, null);

        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        return (SSLSocket) sslSocketFactory.createSocket();
    }

    private void allowTlsEcdhAnonWithAes() throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Class cipherSuiteClass = Class.forName(CIPHER_SUITE_FQN);

        // The object removed from idMap is the only source of the values passed to add, so a null
        // result, when the id is absent, makes the next step throw NullPointerException, which
        // allowAnonymousSuite wraps.
        Object disallowedAnonymousCipherSuite = removeAnonymousSuiteFromIdMap(cipherSuiteClass);
        addAnonymousSuiteAsAllowed(disallowedAnonymousCipherSuite);
    }

    private int getPriorityFromCipherSuite(Object cipherSuite) throws NoSuchFieldException, IllegalAccessException {
        Field priorityField = cipherSuite.getClass().getDeclaredField("priority");
        priorityField.setAccessible(true);
        return (Integer) priorityField.get(cipherSuite);
    }

    private Object removeAnonymousSuiteFromIdMap(Class cipherSuiteClass) throws NoSuchFieldException, IllegalAccessException {
        Field idMapField = cipherSuiteClass.getDeclaredField("idMap");
        idMapField.setAccessible(true);
        Map idMap = (Map) idMapField.get(null);

        return idMap.remove(TLS_ECDH_ANON_WITH_AES_256_CBC_SHA_ID);
    }

    private void addAnonymousSuiteAsAllowed(Object disallowedCipherSuite) throws InvocationTargetException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException, NoSuchMethodException {
        int priority = getPriorityFromCipherSuite(disallowedCipherSuite);

        Method addMethod = getAddMethod(disallowedCipherSuite);
        addMethod.invoke(null, TLS_ECDH_ANON_WITH_AES_256_CBC_SHA, TLS_ECDH_ANON_WITH_AES_256_CBC_SHA_ID, priority, getKeyExchange(disallowedCipherSuite), getBulkCipher(disallowedCipherSuite), true);
    }

    private Object getBulkCipher(Object cipherSuite) throws NoSuchFieldException, IllegalAccessException {
        Field bulkCipherField = cipherSuite.getClass().getDeclaredField("cipher");
        bulkCipherField.setAccessible(true);
        return bulkCipherField.get(cipherSuite);
    }

    private Object getKeyExchange(Object disallowedCipherSuite) throws NoSuchFieldException, IllegalAccessException {
        Field keyExchangeField = disallowedCipherSuite.getClass().getDeclaredField("keyExchange");
        keyExchangeField.setAccessible(true);
        return keyExchangeField.get(disallowedCipherSuite);
    }

    private Method getAddMethod(Object cipherSuite) throws ClassNotFoundException, NoSuchMethodException, NoSuchFieldException, IllegalAccessException {
        // The parameter types are the runtime classes of the suite's own keyExchange and cipher
        // values, so the lookup succeeds only when those classes are exactly the declared
        // parameter types.
        Method addMethod = cipherSuite.getClass().getDeclaredMethod("add", String.class, int.class, int.class, getKeyExchange(cipherSuite).getClass(), getBulkCipher(cipherSuite).getClass(), boolean.class);
        addMethod.setAccessible(true);
        return addMethod;
    }
}
