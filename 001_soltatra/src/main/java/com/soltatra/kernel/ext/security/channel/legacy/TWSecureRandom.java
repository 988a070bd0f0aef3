/*
 * Provides a SecureRandom whose bytes come from a counter-driven SHA-1 chain. Each output block is
 * the digest of the running counter and the previous block, and seed material is mixed into the
 * same digest.
 */
package com.soltatra.kernel.ext.security.channel.legacy;

import com.soltatra.kernel.ext.security.channel.legacy.bc.SHA1Digest;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * SecureRandom backed by a SHA-1 based generator, used instead of the JVM's default PRNG.
 */
@Deprecated
class TWSecureRandom extends SecureRandom {
    /**
     * Seeding is deferred until the first bytes are requested.
     */
    public TWSecureRandom() {
        super(new TWSecureRandomSpi(), null);
    }

    /**
     * Because a seed is supplied here, the SPI counts as seeded, and the system SecureRandom and
     * time seeding are skipped.
     */
    public TWSecureRandom(byte[] seed) {
        super(new TWSecureRandomSpi(), null);
        setSeed(seed);
    }

    public static class TWSecureRandomSpi extends SecureRandomSpi {
        /**
         * Increments once per block and once after each request, so no two blocks hash the same
         * input.
         */
        private long m_counter = 1;

        private SHA1Digest m_digest = new SHA1Digest();
        /**
         * Sized to the digest output, so each doFinal fills exactly one block.
         */
        private byte[] m_state = new byte[m_digest.getDigestSize()];

        private boolean m_seeded = false;

        //
        // Random bytes for seed generation (reseeding of the DRBG)
        //
        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            // Seeds come from the same output stream as ordinary random bytes.
            byte[] retval = new byte[numBytes];
            engineNextBytes(retval);
            return retval;
        }

        //
        // DRBG block generation algorithm
        //
        @Override
        protected void engineNextBytes(byte[] bytes) {
            // On first use, when no explicit seed has been set, bytes from the platform
            // SecureRandom and then the current time are absorbed.
            if (!m_seeded) {
                engineSetSeed(initialSeed());
                engineSetSeed(longToBytes(System.currentTimeMillis()));
            }

            // generate the current block
            int stateOff = 0;
            // Finishes the digest over whatever was absorbed since the last block, such as seeds
            // or the previous request's counter and state.
            m_digest.doFinal(m_state, 0);

            // copy it into the buffer array
            for (int i = 0; i != bytes.length; ++i) {
                // When a block is used up, the next one is the digest of the counter bytes
                // followed by the old block.
                if (stateOff == m_state.length) {
                    // prepare the next block
                    byte[] b = longToBytes(m_counter++);
                    m_digest.update(b, 0, b.length);
                    m_digest.update(m_state, 0, m_state.length);
                    m_digest.doFinal(m_state, 0);
                    stateOff = 0;
                }
                bytes[i] = m_state[stateOff++];
            }

            // prepare the next block
            byte[] b = longToBytes(m_counter++);
            m_digest.update(b, 0, b.length);
            m_digest.update(m_state, 0, m_state.length);
        }

        //
        // DRBG initialisation and reseeding
        //
        @Override
        protected void engineSetSeed(byte[] seed) {
            // Seeds are added to the pending digest input rather than replacing it, so they
            // accumulate.
            m_seeded = true;
            m_digest.update(seed, 0, seed.length);
        }

        private byte[] initialSeed() {
            byte[] seed = new byte[m_state.length];
            new SecureRandom().nextBytes(seed);
            return seed;
        }

        /**
         * Little-endian: 1 becomes {1,0,0,0,0,0,0,0}, and 258 becomes {2,1,0,0,0,0,0,0}.
         */
        private byte[] longToBytes(long val) {
            byte[] retval = new byte[8];
            for (int i = 0; i != 8; ++i) {
                retval[i] = (byte) val;
                val >>>= 8;
            }
            return retval;
        }
    }
}
