/*
 * Registers the Bouncy Castle FIPS provider with the JCA when it is missing, setting a DRBG as the
 * Bouncy Castle default random before creating the provider. enableFipsJsse builds on that: it
 * removes SunJSSE and inserts a Bouncy Castle JSSE provider in FIPS mode. Callers reach one shared
 * instance through getInstance, and every public method is synchronized.
 */
package com.soltatra.cypher;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.fips.FipsDRBG;
import org.bouncycastle.crypto.util.BasicEntropySourceProvider;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

public class BouncyCastleFipsConfigurator implements FipsConfigurator {
    private static final String SUN_JSSE = "SunJSSE";
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static BouncyCastleFipsConfigurator INSTANCE;
    public static final String PROVIDER_NAME = "BCFIPS";


    protected BouncyCastleFipsConfigurator() {
    }

    /**
     * Flag indicating if the JSSE provider has been configured for FIPS
     */
    private static final AtomicBoolean isFipsJsse = new AtomicBoolean(false);

    @Override
    public synchronized Provider ensureFipsProviderInstalled() {
        return ensureFipsProviderInstalled(1);
    }

    @Override
    public synchronized Provider ensureFipsProviderInstalled(int position) {
        // The lookup is by name, so once BCFIPS is registered, further calls only return it and
        // ignore position.
        if (Security.getProvider(PROVIDER_NAME) == null) {
            // Sets the default random first, before the provider is constructed.
            ensureDefaultSecureRandomHasBeenSet();
            Security.insertProviderAt(new BouncyCastleFipsProvider(), position);
        }
        return Security.getProvider(PROVIDER_NAME);
    }

    @Override
    public synchronized void enableFipsJsse() {
        // Makes sure the BCFIPS provider that the JSSE configuration string names is registered.
        ensureFipsProviderInstalled();
        // The static flag is set only at the end of installFipsJsse, after the FIPS mode check
        // passes, so later calls skip the swap.
        if (!isFipsJsse.get()) {
            installFipsJsse();
            new TlsEcdhAnonWithAesAllower().allowAnonymousSuite();
            log("Enabled FIPS JSSE");
        }
    }

    protected void installFipsJsse() {
        Security.removeProvider(SUN_JSSE);
        // removeProvider stays silent when nothing is removed, so the lookup confirms it.
        CertificateUtils.checkState(Security.getProvider(SUN_JSSE) == null, "SunJSSE security provider could not be removed");
        org.bouncycastle.jsse.provider.BouncyCastleJsseProvider fipsJsse = new org.bouncycastle.jsse.provider.BouncyCastleJsseProvider("fips:" + PROVIDER_NAME);
        // These aliases let SSLContext requests for "SSL" and "SSLv3" resolve to this provider's
        // TLS contexts.
        fipsJsse.put("Alg.Alias.SSLContext.SSL", "TLS");
        fipsJsse.put("Alg.Alias.SSLContext.SSLv3", "TLSv1");
        // Position 2 puts it right after the FIPS provider when that provider sits at position 1.
        Security.insertProviderAt(fipsJsse, 2);
        CertificateUtils.checkState(fipsJsse.isFipsMode(), "Failed to configure BCJSSE for FIPS compliant mode");
        isFipsJsse.set(true);
    }

    protected void log(String message) {
        System.out.println(BouncyCastleFipsConfigurator.class.getSimpleName() + ": " + message);
    }

    /**
     * Sets the default {@link org.bouncycastle.crypto.CryptoServicesRegistrar} secure random if it's not already set.
     */
    protected synchronized void ensureDefaultSecureRandomHasBeenSet() {
        try {
            // An IllegalStateException here is taken to mean that no default random has been set
            // yet.
            CryptoServicesRegistrar.getSecureRandom();
        } catch (IllegalStateException e) {
            CryptoServicesRegistrar.setSecureRandom(FipsDRBG.SHA512_HMAC.fromEntropySource(new BasicEntropySourceProvider(new SecureRandom(), true)).build(null, false));
        }
    }

    public static synchronized BouncyCastleFipsConfigurator getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BouncyCastleFipsConfigurator();
        }
        return INSTANCE;
    }
}
