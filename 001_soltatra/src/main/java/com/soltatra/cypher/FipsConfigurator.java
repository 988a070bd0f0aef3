package com.soltatra.cypher;

import java.security.Provider;

public interface FipsConfigurator {
    /**
     * Ensure a BouncyCastle fips{@link java.security.Provider} is installed at slotId position 1
     */
    Provider ensureFipsProviderInstalled();

    /**
     * Ensure a BouncyCastle fips{@link java.security.Provider} is installed at slotId {@code pos}
     *
     * @param pos The slot at which to install the security provider.
     */
    Provider ensureFipsProviderInstalled(int pos);

    /**
     * In BouncyCastleFipsConfigurator this first installs the FIPS provider and does nothing after
     * it has once succeeded.
     */
    void enableFipsJsse();
}
