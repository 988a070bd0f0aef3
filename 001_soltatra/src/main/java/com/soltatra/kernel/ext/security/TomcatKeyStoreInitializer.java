package com.soltatra.kernel.ext.security;

import com.soltatra.cypher.CertificateUtils;
import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.kernel.ext.security.channel.SpaceKeyPairId;
import com.soltatra.space.kernel.SpaceKernelConfig;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Creates the web server's tomcat.ks, with a key pair and a self-signed certificate for this host,
 * when it is missing.
 */
public class TomcatKeyStoreInitializer implements BouncyCastleFipsProviderEnabled
{
    public void initialize() throws Exception
    {
        if (TomcatKeyStoreCreator.getFile().exists())
        {
            return;
        }
        TomcatKeyStoreCreator tomcatKeyStore = TomcatKeyStoreCreator.getInstance();
        X500Principal principal = new X500Principal(SpaceKeyPairId.TOMCAT.getDN(SpaceKernelConfig.getInstance().getLocalFqdn()));
        CertificateUtils.logCertificateCreation(principal);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BOUNCY_CASTLE_FIPS_PROVIDER);
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        Certificate certificate = CertificateUtils.createSelfSignedCertificate(keyPair, principal);
        CertificateUtils.addToKeyStore(SpaceKeyPairId.TOMCAT.getAlias(), keyPair, new Certificate[]{certificate},
                tomcatKeyStore.getKeyStore(), tomcatKeyStore.getKeyStorePassword());
        tomcatKeyStore.save();
    }
}
