package com.soltatra.kernel.ext.security;

import com.soltatra.cypher.FileBackedKeyStoreCreator;
import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The customer's own trusted certificates, ${tw.home}/data/security/customer.ks (BCFKS).
 */
public class CustomerTrustStoreCreator extends FileBackedKeyStoreCreator
{
    /**
     * The trust stores hold certificates only and exist before channel.cfg does, so they share
     * one fixed password.
     */
    public static final String TRUST_STORE_PASSWORD = "changeit";

    public CustomerTrustStoreCreator() throws IOException, GeneralSecurityException
    {
        // MergedTrustStoreCreator uses this same constant, so both stores open with one password.
        super(getFile(), TRUST_STORE_PASSWORD.toCharArray());
    }

    public static File getFile()
    {
        return ConfFileUtil.getFile("${tw.home}/data/security/customer.ks");
    }
}
