/*
 * Names each key pair of the product and derives its key store alias and X.500 subject from the
 * constant's name, next to a fixed purpose. getDN without an argument uses the alias as common
 * name. getDN(commonName) keeps the alias as organizational unit, as the web server's host
 * certificate does.
 */
package com.soltatra.kernel.ext.security.channel;

import static com.soltatra.kernel.ext.security.channel.KeyPairPurpose.CA;
import static com.soltatra.kernel.ext.security.channel.KeyPairPurpose.CLIENT;
import static com.soltatra.kernel.ext.security.channel.KeyPairPurpose.SERVER;

import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * The key pairs of the product, each with its key store alias, subject and purpose.
 */
public enum SpaceKeyPairId
{
    TRIPWIRE_SITE_MASTER(CA),
    SPACECHANNEL(SERVER),
    MASTER(CA),
    RMI_HOSTCA(CA),
    TOMCAT(SERVER),
    LEGACY_FIPS_MASTER(CA),
    LEGACY_FIPS_RMI_HOSTCA(CA),
    LEGACY_FIPS_RMI_SERVER(SERVER),
    LEGACY_FIPS_RMI_CLIENT(CLIENT),
    LEGACY_AGENT_FIPS_MASTER(CA),
    LEGACY_AGENT_FIPS_RMI_HOSTCA(CA),
    LEGACY_AGENT_FIPS_RMI_SERVER(SERVER),
    LEGACY_AGENT_FIPS_RMI_CLIENT(CLIENT);

    private final KeyPairPurpose m_purpose;

    SpaceKeyPairId(KeyPairPurpose purpose)
    {
        m_purpose = purpose;
    }

    /**
     * The lower case name: "master", "rmi_hostca", "spacechannel", "tomcat" and so on.
     */
    public String getAlias()
    {
        return name().toLowerCase(Locale.ENGLISH);
    }

    public String getDN()
    {
        return getDN(getAlias());
    }

    public String getDN(String commonName)
    {
        // Example: TOMCAT with common name web01 gives "CN=web01, OU=tomcat, O=Soltatra"; the
        // common name is inserted without escaping.
        return "CN=" + commonName + ", OU=" + getAlias() + ", O=Soltatra";
    }

    public X500Principal getPrincipal()
    {
        return new X500Principal(getDN());
    }

    public KeyPairPurpose getPurpose()
    {
        return m_purpose;
    }
}
