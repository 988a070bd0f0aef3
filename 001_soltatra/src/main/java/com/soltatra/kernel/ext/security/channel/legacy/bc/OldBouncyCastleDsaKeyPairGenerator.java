package com.soltatra.kernel.ext.security.channel.legacy.bc;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

/**
 * DSA key pairs over the JDK's fixed domain parameters, whose private key is drawn from the
 * SecureRandom given to initialize: one seeded random stream gives one key pair.
 */
@Deprecated
public class OldBouncyCastleDsaKeyPairGenerator extends KeyPairGenerator
{
    private final KeyPairGenerator m_generator;

    public OldBouncyCastleDsaKeyPairGenerator() throws NoSuchAlgorithmException, NoSuchProviderException
    {
        super("DSA");
        // The SUN provider's DSA generator does all the work; this class only adapts it.
        m_generator = KeyPairGenerator.getInstance("DSA", "SUN");
    }

    @Override
    public void initialize(int keysize, SecureRandom random)
    {
        m_generator.initialize(keysize, random);
    }

    @Override
    public KeyPair generateKeyPair()
    {
        // Without a prior initialize, the SUN defaults and its own randomness apply, so the key
        // pair cannot be reproduced.
        return m_generator.generateKeyPair();
    }
}
