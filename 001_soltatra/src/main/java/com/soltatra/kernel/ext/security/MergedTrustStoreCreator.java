package com.soltatra.kernel.ext.security;

import com.soltatra.cypher.FileBackedKeyStoreCreator;
import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The trust store the product uses, ${tw.home}/data/security/truststore.ks (BCFKS): the JRE's,
 * the customer's and the web server's certificates together.
 */
public class MergedTrustStoreCreator extends FileBackedKeyStoreCreator
{
    public MergedTrustStoreCreator() throws IOException, GeneralSecurityException
    {
        // The fixed trust store password lets the merged store open before channel.cfg exists.
        super(ConfFileUtil.getFile("${tw.home}/data/security/truststore.ks"),
                CustomerTrustStoreCreator.TRUST_STORE_PASSWORD.toCharArray());
    }
}
