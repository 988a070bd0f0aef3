package com.soltatra.cypher.misc.util;

import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

public class CypherUtil
{
    /**
     * These are the only names that can be created on demand. Any other name must already be
     * installed.
     */
    private static final Map<String, String> PROVIDER_CLASSES = new HashMap<String, String>();

    static
    {
        PROVIDER_CLASSES.put("TWJCE", "com.soltatra.cypher.fips.jce.provider.TripwireJceProvider");
        PROVIDER_CLASSES.put("TWJCEX", "com.soltatra.cypher.fips.jce.provider.TripwireJceExtendedProvider");
    }

    /**
     * The installed provider of that name, else the provider known for that name, created and
     * added at the end of the provider list. An unknown name throws.
     */
    public static synchronized Provider getProvider(String name)
    {
        // An installed provider of that name wins, whatever its class.
        Provider provider = Security.getProvider(name);
        if (provider != null)
        {
            return provider;
        }
        String className = PROVIDER_CLASSES.get(name);
        if (className == null)
        {
            throw new IllegalArgumentException("Unknown security provider: " + name);
        }
        try
        {
            // The class needs a public no-argument constructor.
            provider = (Provider) Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Unable to create the security provider " + name, e);
        }
        // The method lock keeps two callers from both creating the provider. addProvider ignores a
        // name that is already installed.
        Security.addProvider(provider);
        return provider;
    }
}
