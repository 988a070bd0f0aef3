/*
 * STAND-IN: the maker's legacy FIPS JCE extension (provider TWJCEX) is not served anywhere. This
 * plain replacement serves the TWKS key store type, keeping its entries in a PKCS12 key store
 * inside. Real legacy TWKS files (such as an old security.csp) are not readable by it.
 */
package com.soltatra.cypher.fips.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class TripwireJceExtendedProvider extends Provider
{
    public TripwireJceExtendedProvider()
    {
        super("TWJCEX", "1.0", "Legacy FIPS JCE extension (stand-in)");
        put("KeyStore.TWKS", TwksKeyStore.class.getName());
    }

    public static final class TwksKeyStore extends KeyStoreSpi
    {
        private final KeyStore m_store;

        public TwksKeyStore() throws GeneralSecurityException
        {
            m_store = KeyStore.getInstance("PKCS12", "SUN");
        }

        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
        {
            try
            {
                return m_store.getKey(alias, password);
            }
            catch (KeyStoreException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public Certificate[] engineGetCertificateChain(String alias)
        {
            return call(() -> m_store.getCertificateChain(alias));
        }

        public Certificate engineGetCertificate(String alias)
        {
            return call(() -> m_store.getCertificate(alias));
        }

        public Date engineGetCreationDate(String alias)
        {
            return call(() -> m_store.getCreationDate(alias));
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
        {
            m_store.setKeyEntry(alias, key, password, chain);
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
        {
            m_store.setKeyEntry(alias, key, chain);
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
        {
            m_store.setCertificateEntry(alias, cert);
        }

        public void engineDeleteEntry(String alias) throws KeyStoreException
        {
            m_store.deleteEntry(alias);
        }

        public Enumeration<String> engineAliases()
        {
            return call(() -> m_store.aliases());
        }

        public boolean engineContainsAlias(String alias)
        {
            return call(() -> m_store.containsAlias(alias));
        }

        public int engineSize()
        {
            return call(() -> m_store.size());
        }

        public boolean engineIsKeyEntry(String alias)
        {
            return call(() -> m_store.isKeyEntry(alias));
        }

        public boolean engineIsCertificateEntry(String alias)
        {
            return call(() -> m_store.isCertificateEntry(alias));
        }

        public String engineGetCertificateAlias(Certificate cert)
        {
            return call(() -> m_store.getCertificateAlias(cert));
        }

        public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
        {
            try
            {
                m_store.store(stream, password);
            }
            catch (KeyStoreException e)
            {
                throw new IOException(e);
            }
        }

        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
        {
            m_store.load(stream, password);
        }

        private interface StoreCall<T>
        {
            T call() throws KeyStoreException;
        }

        private static <T> T call(StoreCall<T> storeCall)
        {
            try
            {
                return storeCall.call();
            }
            catch (KeyStoreException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
