/*
 * Checks the tetool commands setdatabasepass and setchannelpass against a home that tetool setup
 * has laid out with a 20-character channel passphrase. Each test builds its own home in a JUnit
 * temporary folder and runs the tool through Programs.tetool. It then reads
 * data/security/channel.cfg and the key store files back to see what changed. Rejected calls must
 * leave channel.cfg and the stores as they were, and accepted ones must update channel.cfg and,
 * for the channel passphrase, the keys in channel.ks and tomcat.ks.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.KeyStoreUtil;
import com.soltatra.kernel.ext.security.TomcatKeyStoreInitializer;
import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.kernel.ext.security.channel.ChannelKeyStoreCreator;
import com.soltatra.kernel.ext.security.channel.legacy.LegacyCertificatesCreator;
import com.soltatra.testutil.Programs;
import com.soltatra.testutil.Programs.Result;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Implementing BouncyCastleFipsProviderEnabled is what makes BOUNCY_KEY_STORE_ALGORITHM and
 * BOUNCY_CASTLE_FIPS_PROVIDER usable unqualified below.
 */
public class PassphraseToolsTest implements BouncyCastleFipsProviderEnabled
{
    /**
     * Twenty characters, inside the 19 to 64 range that setchannelpass enforces; it serves both as
     * the setup passphrase and as the old passphrase the commands check.
     */
    private static final String PASSPHRASE = "Abcdefghij1234567890";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Gives a fresh home that tetool setup has already filled, so channel.cfg exists; bin is made
     * first, and setup must exit with status 0, with its Result text shown if not.
     */
    private File setUpHome() throws Exception
    {
        File home = temp.newFolder();
        new File(home, "bin").mkdir();
        Result setup = Programs.tetool(home, "setup", "--passphrase", PASSPHRASE);
        assertEquals(setup.toString(), 0, setup.status);
        return home;
    }

    /**
     * Reads channel.cfg anew on each call, so the values reflect the file after the latest tool
     * run; a missing file ends the test with FileNotFoundException.
     */
    private static Properties channelCfg(File home) throws Exception
    {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(home, "data/security/channel.cfg")))
        {
            properties.load(in);
        }
        return properties;
    }

    @Test
    public void setdatabasepassChecksTheOldPassphraseAndTheNewFormat() throws Exception
    {
        File home = setUpHome();
        File channelCfg = new File(home, "data/security/channel.cfg");

        // The channel passphrase authorizes this change; setup stored the same passphrase for the
        // database, and it is replaced here by dbpass1.
        Result set = Programs.tetool(home, "setdatabasepass", PASSPHRASE, "dbpass1");
        assertEquals(set.toString(), 0, set.status);
        assertEquals("dbpass1", channelCfg(home).getProperty("tw.database.passphrase"));

        // With --dbpass, the current database passphrase authorizes the change instead of the
        // channel one, so dbpass1 unlocks the move to dbpass2.
        Result byDatabasePassphrase = Programs.tetool(home, "setdatabasepass", "--dbpass", "dbpass1", "dbpass2");
        assertEquals(0, byDatabasePassphrase.status);
        assertEquals("dbpass2", channelCfg(home).getProperty("tw.database.passphrase"));

        // Snapshot of channel.cfg, so that the three rejected calls below can be shown to leave it
        // byte for byte unchanged.
        byte[] before = Files.readAllBytes(channelCfg.toPath());
        Result wrongServices = Programs.tetool(home, "setdatabasepass", "wrong-passphrase", "dbpass3");
        assertTrue(wrongServices.output, wrongServices.output.contains("Invalid Channel Passphrase!\nusage:\tsetdatabasepass"));
        // dbpass1 is stale now that dbpass2 is set, so this call is refused as a wrong database
        // passphrase.
        Result wrongDatabase = Programs.tetool(home, "setdatabasepass", "--dbpass", "dbpass1", "dbpass3");
        assertTrue(wrongDatabase.output, wrongDatabase.output.contains("Invalid Database Passphrase!\nusage:"));
        // 12345 has 5 characters, one below the minimum of 6 named in the expected message.
        Result tooShort = Programs.tetool(home, "setdatabasepass", PASSPHRASE, "12345");
        assertTrue(tooShort.output, tooShort.output.contains("ERROR: The database passphrase must be between 6 and 64"));
        assertArrayEquals(before, Files.readAllBytes(channelCfg.toPath()));

        // Giving only the old passphrase, or giving --help, must print the usage text.
        for (String[] usage : new String[][] {{"setdatabasepass", PASSPHRASE}, {"setdatabasepass", "--help"}})
        {
            Result result = Programs.tetool(home, usage);
            assertTrue(result.output, result.output.contains("usage:\tsetdatabasepass [--dbpass]"));
        }
    }

    @Test
    public void setchannelpassReprotectsTheKeyStores() throws Exception
    {
        File home = setUpHome();
        // The in-process classes below work on the same home as the tool: tw.home is set before
        // ChannelConfiguration.load reads the configuration.
        System.setProperty("tw.home", home.getAbsolutePath());
        ChannelConfiguration.load();
        ChannelKeyStoreCreator channelKeyStore = new ChannelKeyStoreCreator();
        // channel.ks gets the legacy certificates under the channel passphrase and tomcat.ks is
        // made by the initializer, so setchannelpass finds both stores to re-protect.
        new LegacyCertificatesCreator(channelKeyStore, PASSPHRASE.toCharArray()).createCertsInKeyStore();
        channelKeyStore.save();
        new TomcatKeyStoreInitializer().initialize();
        File channelKs = new File(home, "data/security/channel.ks");
        File tomcatKs = new File(home, "data/security/tomcat.ks");
        String newPassphrase = "Zyxwvutsrq0987654321";

        // Short12345678 has 13 characters, below the minimum of 19; this call and the wrong old
        // passphrase below must both leave channel.cfg and channel.ks on the old passphrase.
        Result tooShort = Programs.tetool(home, "setchannelpass", PASSPHRASE, "Short12345678");
        assertTrue(tooShort.output, tooShort.output.contains("ERROR: The passphrase must be between 19 and 64"));
        Result wrongOld = Programs.tetool(home, "setchannelpass", "Wrong1234567890123456", newPassphrase);
        assertTrue(wrongOld.output, wrongOld.output.contains("Invalid Channel Passphrase!"));
        assertEquals(PASSPHRASE, channelCfg(home).getProperty("tw.channel.passphrase"));
        assertKeysOpenWith(channelKs, PASSPHRASE);

        Result changed = Programs.tetool(home, "setchannelpass", PASSPHRASE, newPassphrase);

        // A successful change must update channel.cfg and make the keys of both stores open with
        // the new passphrase.
        assertEquals(changed.toString(), 0, changed.status);
        assertEquals(newPassphrase, channelCfg(home).getProperty("tw.channel.passphrase"));
        assertKeysOpenWith(channelKs, newPassphrase);
        assertKeysOpenWith(tomcatKs, newPassphrase);
        // The old passphrase must no longer open tomcat.ks; only a RuntimeException from
        // KeyStoreUtil.load counts as the expected failure, and any checked exception fails the
        // test.
        try
        {
            KeyStoreUtil.load(tomcatKs, PASSPHRASE.toCharArray(), BOUNCY_KEY_STORE_ALGORITHM, BOUNCY_CASTLE_FIPS_PROVIDER.getName());
            fail("the old passphrase still opens tomcat.ks");
        }
        catch (RuntimeException expected)
        {
        }

        // The flag lets the 6-character Short1 through; the old passphrase given is now
        // newPassphrase.
        Result shortAllowed = Programs.tetool(home, "setchannelpass", "--allow-insecure-short-passphrase", newPassphrase, "Short1");
        assertEquals(0, shortAllowed.status);
        assertEquals("Short1", channelCfg(home).getProperty("tw.channel.passphrase"));
        assertKeysOpenWith(channelKs, "Short1");
    }

    /**
     * Loads the store with the password and then each key entry with that same password, so store
     * and keys must share it; a store with no key entries fails as well, so an empty store cannot
     * pass.
     */
    private static void assertKeysOpenWith(File keyStoreFile, String password) throws Exception
    {
        KeyStore keyStore = KeyStoreUtil.load(keyStoreFile, password.toCharArray(), BOUNCY_KEY_STORE_ALGORITHM, BOUNCY_CASTLE_FIPS_PROVIDER.getName());
        int keys = 0;
        for (String alias : Collections.list(keyStore.aliases()))
        {
            if (keyStore.isKeyEntry(alias))
            {
                assertNotNull(alias, keyStore.getKey(alias, password.toCharArray()));
                keys++;
            }
        }
        assertTrue(keyStoreFile.getName(), keys > 0);
    }
}
