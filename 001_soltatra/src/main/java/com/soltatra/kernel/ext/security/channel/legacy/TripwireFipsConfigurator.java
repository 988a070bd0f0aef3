package com.soltatra.kernel.ext.security.channel.legacy;

import com.soltatra.cypher.FipsConfigurator;
import com.soltatra.cypher.fips.jce.provider.TripwireJceProvider;
import com.soltatra.cypher.misc.util.CypherUtil;

import java.security.Provider;

/**
 * FIPS configurator for the legacy Tripwire JCE providers.
 */
@Deprecated
public class TripwireFipsConfigurator implements FipsConfigurator {

    private static final TripwireFipsConfigurator INSTANCE = new TripwireFipsConfigurator();

    private TripwireJceProvider tripwireFipsProvider = null;

    private TripwireFipsConfigurator() {
    }

    /**
     * {@inheritDoc}
     */
    public Provider ensureFipsProviderInstalled() {
        // Not synchronized, so two threads calling at once could each install and self-test the
        // provider.
        if (tripwireFipsProvider == null) {
            // TWJCEX is loaded first; TWJCE is then loaded, cast to TripwireJceProvider and
            // self-tested.
            installTripwireExtendedProvider();
            installAndTestTripwireFipsProvider();
        }
        return tripwireFipsProvider;
    }

    /**
     * {@inheritDoc}
     */
    public Provider ensureFipsProviderInstalled(final int position) {
        throw new UnsupportedOperationException("The Tripwire FIPS module cannot be installed in a specific position");
    }

    /**
     * {@inheritDoc}
     */
    public void enableFipsJsse() {
        throw new UnsupportedOperationException("The Tripwire FIPS provider cannot be used as a JSSE FIPS Provider");
    }

    private void installAndTestTripwireFipsProvider() {
        TripwireJceProvider provider = (TripwireJceProvider) CypherUtil.getProvider("TWJCE");
        // The field is set only once the self test passed, so after a failure later calls test
        // again and never return the untested provider.
        provider.runSelfTest();
        tripwireFipsProvider = provider;
    }

    private void installTripwireExtendedProvider() {
        CypherUtil.getProvider("TWJCEX");
    }

    public static synchronized TripwireFipsConfigurator getInstance() {
        return INSTANCE;
    }
}
