package com.soltatra.cypher;

import java.security.Provider;

public interface BouncyCastleFipsProviderEnabled {
    //Installs the BC FIPS provider if it is not installed yet
    Provider BOUNCY_CASTLE_FIPS_PROVIDER = BouncyCastleFipsConfigurator.getInstance().ensureFipsProviderInstalled();
    /**
     * Key store type used by FileBackedKeyStoreCreator's default constructor.
     */
    String BOUNCY_KEY_STORE_ALGORITHM = "BCFKS";
}
