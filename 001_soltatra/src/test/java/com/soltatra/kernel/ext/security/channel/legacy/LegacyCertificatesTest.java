/*
 * Exercises four producers of legacy certificates against real key stores. The console creator
 * derives a DSA site master and a channel certificate from a passphrase. The FIPS creator either
 * generates or copies a master and three RMI entries into the channel store. The agent creator
 * signs agent entries under that master, and the enroller signs certificate requests. Each test
 * builds its stores under the temporary folder, and assertChainVerifies checks every chain read
 * back, link by link and then with PKIX at the current time. newChannelKeyStore repoints the
 * JVM-wide tw.home property and reloads the channel configuration, so it must run before the
 * ChannelKeyStoreCreator it returns is built.
 */
package com.soltatra.kernel.ext.security.channel.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.CertificateUtils;
import com.soltatra.cypher.FileBackedKeyStoreCreator;
import com.soltatra.cypher.misc.cert.CertGenUtils;
import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.kernel.ext.security.channel.ChannelKeyStoreCreator;
import com.soltatra.kernel.ext.security.channel.SpaceKeyPairId;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LegacyCertificatesTest implements BouncyCastleFipsProviderEnabled
{
    /**
     * One passphrase protects every store, key entry and channel configuration here. The console
     * test also relies on it as the input the certificates come from: two stores given it end up
     * with the same master key.
     */
    private static final String PASSPHRASE = "Abcdefghij1234567890";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void installLegacyProviders()
    {
        // Runs before each test, so the FIPS provider that the configurator sets up is present
        // before any store or certificate is built.
        TripwireFipsConfigurator.getInstance().ensureFipsProviderInstalled();
    }

    private FileBackedKeyStoreCreator newKeyStore() throws Exception
    {
        // The nanoTime suffix gives each call its own file under the shared root, so the two
        // creators in one test do not share a store.
        return new FileBackedKeyStoreCreator(new File(temp.getRoot(), "ks" + System.nanoTime()), PASSPHRASE.toCharArray());
    }

    private ChannelKeyStoreCreator newChannelKeyStore() throws Exception
    {
        File home = temp.newFolder();
        // Sets tw.home for the whole test JVM before the configuration is loaded; each call moves
        // it to a new folder, so a second channel store does not see the first one's file.
        System.setProperty("tw.home", home.getAbsolutePath());
        ChannelConfiguration.load();
        // The keystore path is written in terms of ${tw.home}, so each channel store lands in the
        // folder chosen above.
        ChannelConfiguration.setValue("tw.channel.keystore", "${tw.home}/channel.ks");
        ChannelConfiguration.setValue("tw.channel.passphrase", PASSPHRASE);
        return new ChannelKeyStoreCreator();
    }

    /**
     * Checks a stored chain three ways: each certificate's signature against the public key of the
     * next, the last certificate equal to the expected root with a valid self-signature, and the
     * whole chain with PKIX. For a three-element chain the loop verifies element 0 with element
     * 1's key and element 1 with element 2's key; a one-element chain skips the loop. Any failed
     * verify throws and fails the test.
     */
    private static void assertChainVerifies(KeyStore keyStore, String alias, X509Certificate root) throws Exception
    {
        Certificate[] chain = keyStore.getCertificateChain(alias);
        for (int i = 0; i + 1 < chain.length; i++)
        {
            chain[i].verify(chain[i + 1].getPublicKey());
        }
        assertEquals(alias, root, chain[chain.length - 1]);
        root.verify(root.getPublicKey());
        assertValidNow(chain);
    }

    /**
     * Validates the chain, ending in its root, with the JDK's PKIX validator at the current time.
     */
    public static void assertValidNow(Certificate[] chain) throws Exception
    {
        // The last certificate becomes the only trust anchor and is left out of the path, since a
        // PKIX certification path holds only the certificates below its anchor; a leaf, CA, root
        // chain yields a path of leaf and CA.
        PKIXParameters parameters = new PKIXParameters(Collections.singleton(new TrustAnchor((X509Certificate) chain[chain.length - 1], null)));
        // Revocation checking is on by default in PKIXParameters and would need CRL or OCSP data
        // that these generated certificates have no source for, so it is turned off.
        parameters.setRevocationEnabled(false);
        CertPathValidator.getInstance("PKIX").validate(
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain).subList(0, chain.length - 1)), parameters);
    }

    @Test
    public void consoleCertificatesComeFromThePassphrase() throws Exception
    {
        FileBackedKeyStoreCreator first = newKeyStore();
        FileBackedKeyStoreCreator second = newKeyStore();
        LegacyCertificatesCreator creator = new LegacyCertificatesCreator(first, PASSPHRASE.toCharArray());

        // The first call creates the entries and reports true. The second finds them already there
        // and reports false, while a fresh store given the same passphrase again reports true.
        assertTrue(creator.createCertsInKeyStore());
        assertFalse(creator.createCertsInKeyStore());
        assertTrue(new LegacyCertificatesCreator(second, PASSPHRASE.toCharArray()).createCertsInKeyStore());

        X509Certificate master = (X509Certificate) first.getKeyStore().getCertificate("tripwire_site_master");
        assertEquals("DSA", master.getPublicKey().getAlgorithm());
        // Equal public keys from two separate stores show that the site master key is derived from
        // the passphrase.
        assertEquals(master.getPublicKey(), second.getKeyStore().getCertificate("tripwire_site_master").getPublicKey());
        // getBasicConstraints returns -1 for a certificate that is not a CA, so zero or more means
        // the master is marked as a CA.
        assertTrue(master.getBasicConstraints() >= 0);
        // The master must stay valid for more than 49 years from now.
        Calendar fortyNineYears = new GregorianCalendar();
        fortyNineYears.add(Calendar.YEAR, 49);
        assertTrue(master.getNotAfter().after(fortyNineYears.getTime()));
        // The channel certificate must chain up to this master.
        assertChainVerifies(first.getKeyStore(), "spacechannel", master);

        // a site master with serial 1 makes both be created again
        KeyStore keyStore = first.getKeyStore();
        // Rebuilds the master with the same key, subject and end of validity but serial number 1,
        // self-signed with SHA1withDSA, and stores it in place of the original.
        PrivateKey key = (PrivateKey) keyStore.getKey("tripwire_site_master", PASSPHRASE.toCharArray());
        X500Principal subject = master.getSubjectX500Principal();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(),
                master.getNotAfter(), subject, master.getPublicKey());
        X509Certificate serialOne = CertificateUtils.generateCertificate(builder,
                new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA1withDSA").build(key));
        keyStore.setKeyEntry("tripwire_site_master", key, PASSPHRASE.toCharArray(), new Certificate[] {serialOne});
        // Kept to show that the channel certificate is replaced once the master is regenerated.
        Certificate oldChannel = keyStore.getCertificate("spacechannel");

        // With a serial-1 master in the store, the creator reports true again. The assertions
        // below read back from the same KeyStore object that was edited.
        assertTrue(creator.createCertsInKeyStore());
        assertNotEquals(BigInteger.ONE, ((X509Certificate) keyStore.getCertificate("tripwire_site_master")).getSerialNumber());
        assertNotEquals(oldChannel, keyStore.getCertificate("spacechannel"));
    }

    @Test
    public void legacyFipsCertificatesAreCreatedCopiedOrLeftAlone() throws Exception
    {
        File emptyCsp = new File(temp.getRoot(), "empty.csp");
        // An empty saved TWKS store gives the creator nothing to copy, so it has to generate the
        // legacy FIPS entries itself.
        writeTwks(emptyTwks(), emptyCsp);
        ChannelKeyStoreCreator channel = newChannelKeyStore();

        LegacyFipsCertificatesCreator creator = new LegacyFipsCertificatesCreator(new LegacyFipsKeyStoreProvider(emptyCsp, PASSPHRASE.toCharArray()), channel);
        assertTrue(creator.createCertsInKeyStore());

        KeyStore channelStore = channel.getKeyStore();
        X509Certificate master = (X509Certificate) channelStore.getCertificate("legacy_fips_master");
        // Each of the three RMI aliases must be a key entry, not just a certificate, and must
        // chain to the legacy FIPS master.
        for (String alias : new String[] {"legacy_fips_rmi_hostca", "legacy_fips_rmi_client", "legacy_fips_rmi_server"})
        {
            assertTrue(alias, channelStore.isKeyEntry(alias));
            assertChainVerifies(channelStore, alias, master);
        }
        // Once the entries exist, a second run changes nothing and reports false.
        assertFalse(creator.createCertsInKeyStore());

        // a filled security.csp is copied under the new aliases
        KeyStore csp = emptyTwks();
        // Builds a filled source store from what was just generated: the master as a certificate
        // entry, and each RMI key with its chain under the unprefixed source aliases.
        csp.setCertificateEntry("master", master);
        // Each pair maps a source alias in the .csp store to the alias it is expected under in the
        // channel store.
        for (String[] pair : new String[][] {{"rmi_hostca", "legacy_fips_rmi_hostca"}, {"rmi_client", "legacy_fips_rmi_client"}, {"rmi_server", "legacy_fips_rmi_server"}})
        {
            csp.setKeyEntry(pair[0], channelStore.getKey(pair[1], PASSPHRASE.toCharArray()), PASSPHRASE.toCharArray(), channelStore.getCertificateChain(pair[1]));
        }
        File filledCsp = new File(temp.getRoot(), "security.csp");
        writeTwks(csp, filledCsp);
        // A second call gives a new tw.home folder, so this channel store starts empty.
        ChannelKeyStoreCreator copy = newChannelKeyStore();

        assertTrue(new LegacyFipsCertificatesCreator(new LegacyFipsKeyStoreProvider(filledCsp, PASSPHRASE.toCharArray()), copy).createCertsInKeyStore());

        assertTrue(copy.getKeyStore().isCertificateEntry("legacy_fips_master"));
        // The master and client certificates equal the source ones, and the server alias arrives
        // as a key entry, which shows the entries were copied rather than generated.
        assertEquals(master, copy.getKeyStore().getCertificate("legacy_fips_master"));
        assertEquals(channelStore.getCertificate("legacy_fips_rmi_client"), copy.getKeyStore().getCertificate("legacy_fips_rmi_client"));
        assertTrue(copy.getKeyStore().isKeyEntry("legacy_fips_rmi_server"));
    }

    private static KeyStore emptyTwks() throws Exception
    {
        // The TWKS type is requested from the TWJCEX provider. load(null, null) initialises an
        // empty store, which is required before entries can be set or the store saved.
        KeyStore keyStore = KeyStore.getInstance("TWKS", "TWJCEX");
        keyStore.load(null, null);
        return keyStore;
    }

    private static void writeTwks(KeyStore keyStore, File file) throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // Saved with the shared passphrase, which LegacyFipsKeyStoreProvider is given so it
            // can open the file again.
            keyStore.store(out, PASSPHRASE.toCharArray());
        }
    }

    private ChannelKeyStoreCreator channelWithLegacyFipsCertificates() throws Exception
    {
        // nanoTime keeps the file name unique when one test calls this more than once; the
        // creator's boolean result is not checked here.
        File emptyCsp = new File(temp.getRoot(), "empty" + System.nanoTime() + ".csp");
        writeTwks(emptyTwks(), emptyCsp);
        ChannelKeyStoreCreator channel = newChannelKeyStore();
        new LegacyFipsCertificatesCreator(new LegacyFipsKeyStoreProvider(emptyCsp, PASSPHRASE.toCharArray()), channel).createCertsInKeyStore();
        return channel;
    }

    @Test
    public void agentFipsCertificatesAreSignedUnderTheLegacyMaster() throws Exception
    {
        ChannelKeyStoreCreator channel = channelWithLegacyFipsCertificates();
        File agentFile = new File(temp.getRoot(), "agent.ks");
        LegacyAgentFipsKeyStoreCreator agent = new LegacyAgentFipsKeyStoreCreator(agentFile, "agentpass".toCharArray());

        // The host name given here goes into the subject of each agent certificate, as checked
        // below.
        assertTrue(new LegacyAgentFipsCertificateCreator(agent, channel, "agent.example.com").createCertsInKeyStore());

        KeyStore agentStore = agent.getKeyStore();
        X509Certificate master = (X509Certificate) channel.getKeyStore().getCertificate("legacy_fips_master");
        // The master is carried over from the channel store under its agent alias and is not
        // reissued.
        assertEquals(master, agentStore.getCertificate("legacy_agent_fips_master"));
        for (String alias : new String[] {"legacy_agent_fips_rmi_hostca", "legacy_agent_fips_rmi_server", "legacy_agent_fips_rmi_client"})
        {
            X509Certificate certificate = (X509Certificate) agentStore.getCertificate(alias);
            // The enum constant is found by upper-casing the alias, so
            // legacy_agent_fips_rmi_hostca maps to LEGACY_AGENT_FIPS_RMI_HOSTCA. Its getDN for the
            // host must equal the certificate's subject.
            assertEquals(alias, new X500Principal(SpaceKeyPairId.valueOf(alias.toUpperCase()).getDN("agent.example.com")), certificate.getSubjectX500Principal());
            assertChainVerifies(agentStore, alias, master);
        }
        // The second element of the server's chain is the host CA certificate, so the server entry
        // is signed by the host CA rather than directly by the master.
        assertEquals(agentStore.getCertificate("legacy_agent_fips_rmi_hostca"), agentStore.getCertificateChain("legacy_agent_fips_rmi_server")[1]);
        // Creating the entries also writes the agent store to its file.
        assertTrue(agentFile.isFile());

        // A fresh channel store without a legacy FIPS master must make the agent creator fail.
        ChannelKeyStoreCreator withoutMaster = newChannelKeyStore();
        File otherAgentFile = new File(temp.getRoot(), "other.ks");
        LegacyAgentFipsKeyStoreCreator otherAgent = new LegacyAgentFipsKeyStoreCreator(otherAgentFile, "agentpass".toCharArray());
        try
        {
            new LegacyAgentFipsCertificateCreator(otherAgent, withoutMaster, "agent.example.com").createCertsInKeyStore();
            // fail throws an AssertionError, which is not a RuntimeException, so the catch below
            // cannot hide the case where nothing was thrown.
            fail("created without the legacy FIPS master");
        }
        catch (RuntimeException expected)
        {
            // The exception is matched by its simple class name only.
            assertEquals("ChannelKeyStoreDoesNotContainLegacyFipsMasterCertException", expected.getClass().getSimpleName());
        }
        // The failure leaves the agent store empty and writes no file.
        assertEquals(0, otherAgent.getKeyStore().size());
        assertFalse(otherAgentFile.exists());
    }

    @Test
    public void theLegacyFipsEnrollerSignsOnlyValidRequests() throws Exception
    {
        ChannelKeyStoreCreator channel = channelWithLegacyFipsCertificates();
        KeyStore requester = newKeyStore().getKeyStore();
        // The requester holds its own key pair under the alias agent; its CSR, in PEM form, is
        // what the enroller signs.
        CertGenUtils.createKeyPair(requester, PASSPHRASE.toCharArray(), "agent", "CN=agent.example.com");
        byte[] csrPem = CertGenUtils.generateCSR(requester, PASSPHRASE.toCharArray(), "agent", Boolean.TRUE);
        LegacyFipsCertificateEnroller enroller = new LegacyFipsCertificateEnroller(channel.getKeyStore(), PASSPHRASE.toCharArray());

        X509Certificate[] chain = enroller.sign(csrPem);

        X509Certificate master = (X509Certificate) channel.getKeyStore().getCertificate(SpaceKeyPairId.LEGACY_FIPS_MASTER.getAlias());
        // The issued leaf carries the requester's key and is signed directly by the master's key,
        // and the returned chain ends at the master.
        assertEquals(requester.getCertificate("agent").getPublicKey(), chain[0].getPublicKey());
        chain[0].verify(master.getPublicKey());
        assertEquals(master, chain[chain.length - 1]);
        assertValidNow(chain);

        byte[] der = CertificateUtils.pemDecodePkcs10Csr(csrPem).getEncoded();
        // Flips the low bit of a byte near the end of the DER encoding. In a PKCS#10 request the
        // signature bit string comes last, so the request still parses but its signature no longer
        // verifies.
        der[der.length - 5] ^= 0x01;
        try
        {
            // Reaching the catch with a GeneralSecurityException is the pass; returning a chain
            // instead fails the test.
            enroller.sign(new PKCS10CertificationRequest(der));
            fail("signed a request whose signature does not verify");
        }
        catch (GeneralSecurityException expected)
        {
        }
    }
}
