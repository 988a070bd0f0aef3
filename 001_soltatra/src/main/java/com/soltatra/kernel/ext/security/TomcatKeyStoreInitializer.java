package com.soltatra.kernel.ext.security;

import com.soltatra.cypher.CertificateUtils;
import com.soltatra.cypher.misc.cert.CertGenUtils;
import com.soltatra.kernel.ext.security.channel.SpaceKeyPairId;
import com.soltatra.space.kernel.SpaceKernelConfig;

import javax.security.auth.x500.X500Principal;

/**
 * Creates the web server's tomcat.ks, with a key pair and a self-signed certificate for this host,
 * when it is missing.
 */
public class TomcatKeyStoreInitializer
{
    public void initialize() throws Exception
    {
        // An existing tomcat.ks is left as it is, whatever it holds; only a missing file leads to
        // a new key pair.
        if (TomcatKeyStoreCreator.getFile().exists())
        {
            return;
        }
        TomcatKeyStoreCreator tomcatKeyStore = TomcatKeyStoreCreator.getInstance();
        // The CN is this host's FQDN, and the OU is the alias "tomcat".
        String subjectDn = SpaceKeyPairId.TOMCAT.getDN(SpaceKernelConfig.getInstance().getLocalFqdn());
        CertificateUtils.logCertificateCreation(new X500Principal(subjectDn));
        CertGenUtils.createKeyPair(tomcatKeyStore.getKeyStore(), tomcatKeyStore.getKeyStorePassword(), SpaceKeyPairId.TOMCAT.getAlias(), subjectDn);
        // Nothing reaches disk before save; a failure earlier leaves no file, so the next start
        // tries again.
        tomcatKeyStore.save();
    }
}
