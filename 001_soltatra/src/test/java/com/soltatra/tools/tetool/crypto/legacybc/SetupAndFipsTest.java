/*
 * Runs tetool setup and fips in fresh JUnit temporary homes and checks the files they leave
 * behind. Agent and server setups are checked for the folders, properties and wrapper
 * configuration they write. They are also checked for leaving an existing channel.cfg alone and
 * for backing up configuration on a rerun. One test swaps the key stores of a server home for JKS
 * ones and checks how setup converts them. The fips commands are checked for switching fips mode
 * on and off and for refusing while a server pid file exists.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.CertificateUtils;
import com.soltatra.testutil.Programs;
import com.soltatra.testutil.Programs.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Implementing BouncyCastleFipsProviderEnabled supplies BOUNCY_CASTLE_FIPS_PROVIDER, which is used
 * for the RSA key pair and the BCFKS store below.
 */
public class SetupAndFipsTest implements BouncyCastleFipsProviderEnabled
{
    private static final String PASSPHRASE = "Abcdefghij1234567890";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Unlike a home that has already been set up, this is an empty folder with only bin inside, so
     * each test decides how setup runs.
     */
    private File newHome() throws Exception
    {
        File home = temp.newFolder();
        new File(home, "bin").mkdir();
        return home;
    }

    /**
     * Parses a properties file; comment lines are dropped, and a missing file ends the test with
     * FileNotFoundException.
     */
    private static Properties properties(File file) throws Exception
    {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file))
        {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Returns the raw text, for checks that Properties can't make, such as a leading comment line
     * or a character anywhere in a conf file.
     */
    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void agentSetupLaysOutAnEmptyHomeOnce() throws Exception
    {
        File home = newHome();

        // An agent setup, since --server is absent; the hostname and server address given here are
        // checked in channel.cfg and agent.properties below.
        Result result = Programs.tetool(home, "setup", "--passphrase", PASSPHRASE, "--hostname", "agenthost",
                "--server-host", "srvhost", "--server-port", "9901");

        assertEquals(result.toString(), 0, result.status);
        for (String folder : new String[] {"tmp", "data/log", "data/security", "data/agent", "data/config"})
        {
            assertTrue(folder, new File(home, folder).isDirectory());
        }
        // Without --fips, the key is written as the string false rather than left out.
        assertEquals("false", properties(new File(home, "data/security/security.properties")).getProperty("tw.te.crypto.fipsmode"));
        assertTrue(new File(home, "bin/wrapper-license.conf").isFile());
        File channelCfg = new File(home, "data/security/channel.cfg");
        Properties channel = properties(channelCfg);
        assertEquals("spacechannel", channel.getProperty("tw.channel.name"));
        assertEquals("agenthost", channel.getProperty("tw.channel.hostname"));
        // After setup, one passphrase serves for both the channel and the database.
        assertEquals(PASSPHRASE, channel.getProperty("tw.channel.passphrase"));
        assertEquals(PASSPHRASE, channel.getProperty("tw.database.passphrase"));
        assertNotNull(channel.getProperty("tw.channel.timeout"));
        assertEquals("TLSv1.2", channel.getProperty("tw.channel.context"));
        assertTrue(channel.getProperty("tw.channel.keystore").endsWith("channel.ks"));
        String agentProperties = read(new File(home, "data/config/agent.properties"));
        assertTrue(agentProperties, agentProperties.startsWith("# Agent settings"));
        Properties agent = properties(new File(home, "data/config/agent.properties"));
        assertEquals("srvhost", agent.getProperty("tw.server.host"));
        assertEquals("9901", agent.getProperty("tw.server.port"));
        // Expected as an empty string, not null, so the key must be present with no value.
        assertEquals("", agent.getProperty("space.bootstrapables"));
        String agentConf = read(new File(home, "bin/agent.conf"));
        // The rendered agent.conf must contain no @ at all and must name the home by its canonical
        // path, which can differ from the absolute one when the temporary folder lies under a
        // symbolic link.
        assertFalse(agentConf, agentConf.contains("@"));
        assertTrue(agentConf, agentConf.contains("set.TW_HOME=" + home.getCanonicalPath()));
        assertTrue(agentConf, agentConf.contains("wrapper.java.mainclass=com.soltatra.space.bootstrap.BootstrapLauncher"));

        // The rerun uses a different passphrase but must keep channel.cfg byte for byte and must
        // say so.
        byte[] before = Files.readAllBytes(channelCfg.toPath());
        Result again = Programs.tetool(home, "setup", "--passphrase", "Another1234567890123");
        assertEquals(again.toString(), 0, again.status);
        assertTrue(again.output, again.output.contains("Found existing channel.cfg; will not overwrite the file."));
        assertArrayEquals(before, Files.readAllBytes(channelCfg.toPath()));

        // A new empty home with no --passphrase must fail with status 1.
        Result noPassphrase = Programs.tetool(newHome(), "setup", "--hostname", "agenthost");
        assertEquals(1, noPassphrase.status);
        assertTrue(noPassphrase.output, noPassphrase.output.contains("service passphrase must be specified"));
    }

    @Test
    public void serverSetupWritesTheServerFilesAndBacksUpOldOnes() throws Exception
    {
        File home = newHome();
        // Kept in an array so the identical setup can be run twice; the services, local and server
        // ports are all 19901.
        String[] setup = {"setup", "--server", "--passphrase", PASSPHRASE, "--hostname", "srvhost", "--http-port", "18081",
                "--services-port", "19901", "--local-port", "19901", "--server-port", "19901",
                "--database-type", "sqlserver2000", "--database-host", "dbhost", "--database-port", "1433"};

        Result result = Programs.tetool(home, setup);

        assertEquals(result.toString(), 0, result.status);
        assertTrue(new File(home, "data/security/agent.security").isFile());
        assertTrue(new File(home, "data/scripts").isDirectory());
        Properties server = properties(new File(home, "data/config/server.properties"));
        assertEquals("18081", server.getProperty("webserver.http.port"));
        assertEquals("19901", server.getProperty("tw.server.port"));
        assertEquals("srvhost", server.getProperty("tw.server.host"));
        // The database type sqlserver2000 is stored as sqlserver, together with the useReadpast
        // setting.
        assertEquals("sqlserver", server.getProperty("tw.database.type"));
        assertEquals("true", server.getProperty("tw.database.tds.useReadpast"));
        assertEquals("dbhost", server.getProperty("tw.database.host"));
        String serverConf = read(new File(home, "bin/server.conf"));
        assertFalse(serverConf, serverConf.contains("@"));
        assertTrue(serverConf, serverConf.contains("-Dtw.server=true"));
        // --local-port was 19901, yet agent.properties is expected to hold 19902, one above it.
        assertEquals("19902", properties(new File(home, "data/config/agent.properties")).getProperty("tw.local.port"));

        Thread.sleep(1100);
        Result again = Programs.tetool(home, setup);
        assertEquals(again.toString(), 0, again.status);
        // Backup names carry agent or server, digit groups of 4, 2 and 8, and UTC before .conf;
        // exactly two files must match after the rerun.
        String[] backups = new File(home, "bin").list((dir, name) -> name.matches("(agent|server)\\.\\d{4}-\\d{2}-\\d{8}UTC\\.conf"));
        assertEquals(2, backups.length);
    }

    @Test
    public void setupWithFipsEndsWithFipsModeOn() throws Exception
    {
        File home = newHome();

        Result result = Programs.tetool(home, "setup", "--fips", "--passphrase", PASSPHRASE);

        assertEquals(result.toString(), 0, result.status);
        assertEquals("true", properties(new File(home, "data/security/security.properties")).getProperty("tw.te.crypto.fipsmode"));
    }

    @Test
    public void setupReplacesLegacyJksKeyStores() throws Exception
    {
        File home = newHome();
        // A server setup runs first, so server.properties and the security folder exist before the
        // stores are swapped for JKS ones.
        assertEquals(0, Programs.tetool(home, "setup", "--server", "--passphrase", PASSPHRASE).status);
        File security = new File(home, "data/security");
        KeyStore legacyChannel = KeyStore.getInstance("JKS");
        // load(null, null) initializes an empty JKS store, which KeyStore requires before entries
        // can be set or the store saved; channel.ks is left with no entries.
        legacyChannel.load(null, null);
        store(legacyChannel, new File(security, "channel.ks"), PASSPHRASE);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BOUNCY_CASTLE_FIPS_PROVIDER);
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        Certificate certificate = CertificateUtils.createSelfSignedCertificate(keyPair, new X500Principal("CN=srvhost"));
        KeyStore legacyTomcat = KeyStore.getInstance("JKS");
        legacyTomcat.load(null, null);
        // tomcat.ks gets the key under the alias tomcat with its own password, webpass, which is
        // also recorded in server.properties below.
        legacyTomcat.setKeyEntry("tomcat", keyPair.getPrivate(), "webpass".toCharArray(), new Certificate[] {certificate});
        store(legacyTomcat, new File(security, "tomcat.ks"), "webpass");
        File serverProperties = new File(home, "data/config/server.properties");
        // Appends to the raw text so the existing settings stay in place.
        Files.write(serverProperties.toPath(), (read(serverProperties) + "webserver.keystore.passphrase=webpass\n").getBytes("UTF-8"));

        // No --passphrase is given this time, yet setup is expected to succeed, unlike on the
        // empty home of the agent test.
        Result result = Programs.tetool(home, "setup", "--server");

        assertEquals(result.toString(), 0, result.status);
        // Expected result: channel.ks is gone, tomcat.ks is a BCFKS store opened by the channel
        // passphrase and holding the same key pair, and the webpass setting is removed from
        // server.properties.
        assertFalse(new File(security, "channel.ks").exists());
        KeyStore tomcat = KeyStore.getInstance("BCFKS", BOUNCY_CASTLE_FIPS_PROVIDER);
        try (FileInputStream in = new FileInputStream(new File(security, "tomcat.ks")))
        {
            tomcat.load(in, PASSPHRASE.toCharArray());
        }
        assertEquals(keyPair.getPublic(), tomcat.getCertificate("tomcat").getPublicKey());
        assertNotNull(tomcat.getKey("tomcat", PASSPHRASE.toCharArray()));
        assertNull(properties(serverProperties).getProperty("webserver.keystore.passphrase"));

        // without the tomcat alias, the legacy file is kept for the certificate to be imported again
        legacyTomcat.deleteEntry("tomcat");
        // Same key pair and password as before, now under the alias other; the properties setting
        // is appended again because the earlier run removed it.
        legacyTomcat.setKeyEntry("other", keyPair.getPrivate(), "webpass".toCharArray(), new Certificate[] {certificate});
        store(legacyTomcat, new File(security, "tomcat.ks"), "webpass");
        Files.write(serverProperties.toPath(), (read(serverProperties) + "webserver.keystore.passphrase=webpass\n").getBytes("UTF-8"));

        Result withoutAlias = Programs.tetool(home, "setup", "--server");

        assertEquals(withoutAlias.toString(), 0, withoutAlias.status);
        // The file must still be JKS under webpass, with the other entry intact.
        KeyStore kept = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(security, "tomcat.ks")))
        {
            kept.load(in, "webpass".toCharArray());
        }
        assertNotNull(kept.getKey("other", "webpass".toCharArray()));
    }

    /**
     * Writes the store to the file, replacing what was there, protected by the given password.
     */
    private static void store(KeyStore keyStore, File file, String password) throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(file))
        {
            keyStore.store(out, password.toCharArray());
        }
    }

    @Test
    public void fipsEnablesAndDisablesFipsMode() throws Exception
    {
        File home = newHome();
        assertEquals(0, Programs.tetool(home, "setup", "--server", "--passphrase", PASSPHRASE).status);
        File securityProperties = new File(home, "data/security/security.properties");
        File agentSecurity = new File(home, "data/security/agent.security");
        File agentConf = new File(home, "bin/agent.conf");
        // Moving the modification time to 0 lets the check below prove agent.conf was written
        // again, since any later write gives a time above 0.
        agentConf.setLastModified(0);

        // The hostname is given in the name=value form and is expected as java.rmi.server.hostname
        // in agent.properties.
        Result enable = Programs.tetool(home, "fips", "--enable", "--hostname=fipshost");

        assertEquals(enable.toString(), 0, enable.status);
        assertEquals("true", properties(securityProperties).getProperty("tw.te.crypto.fipsmode"));
        assertEquals("true", properties(agentSecurity).getProperty("tw.te.crypto.fipsmode"));
        assertEquals("fipshost", properties(new File(home, "data/config/agent.properties")).getProperty("java.rmi.server.hostname"));
        assertTrue("agent.conf is rendered again", agentConf.lastModified() > 0);

        // fipsagent is another command name for the same switch; disabling removes the key from
        // both files instead of writing false.
        Result disable = Programs.tetool(home, "fipsagent", "--disable");
        assertEquals(disable.toString(), 0, disable.status);
        assertNull(properties(securityProperties).getProperty("tw.te.crypto.fipsmode"));
        assertNull(properties(agentSecurity).getProperty("tw.te.crypto.fipsmode"));

        // fipsenable needs no option to turn fips mode back on.
        assertEquals(0, Programs.tetool(home, "fipsenable").status);
        assertEquals("true", properties(securityProperties).getProperty("tw.te.crypto.fipsmode"));

        // --help prints the usage text but exits with 1.
        Result help = Programs.tetool(home, "fips", "--help");
        assertEquals(1, help.status);
        assertTrue(help.output, help.output.contains("Usage: tetool fips"));

        // An empty teserver.pid in tmp is enough for fips to refuse, exit with 1 and leave fips
        // mode on.
        new File(home, "tmp/teserver.pid").createNewFile();
        Result running = Programs.tetool(home, "fips", "--disable");
        assertEquals(1, running.status);
        assertTrue(running.output, running.output.contains("ERROR: We've detected the TE server is currently running!"));
        assertEquals("true", properties(securityProperties).getProperty("tw.te.crypto.fipsmode"));
    }
}
