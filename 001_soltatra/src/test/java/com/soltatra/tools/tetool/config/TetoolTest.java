/*
 * Runs tetool in child JVMs on the test class path, against homes built by hand in the temporary
 * folder. It covers the usage text, collectsysinfo's choice of files and its argument checks, the
 * run command passing arguments through, and the legacy FIPS provider on a server. It also covers
 * the merged trust store built before any command, and fips refusing while an agent runs.
 * RecordingMain is the main class handed to run, so a test can read back what the child saw.
 */
package com.soltatra.tools.tetool.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltatra.kernel.ext.security.TomcatKeyStoreInitializer;
import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.testutil.Programs;
import com.soltatra.testutil.Programs.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TetoolTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static void write(File file, String text) throws Exception
    {
        // Creates any missing parent folders, so a test can write deep paths into an empty home.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void usageListsTheAvailablePublicCommands() throws Exception
    {
        File home = temp.newFolder("home");

        Result none = Programs.tetool(home);
        assertEquals(none.toString(), 1, none.status);
        // The public commands are listed one per line, tab-indented, followed by a blank line.
        assertTrue(none.output, none.output.contains("\t\tcollectsysinfo\n\t\tfips\n\t\tsetchannelpass\n\t\tsetdatabasepass\n\n"));
        assertTrue(none.output, none.output.endsWith("No subcommand specified!\n"));
        // backup appears nowhere in the usage text.
        assertFalse(none.output, none.output.contains("backup"));

        Result unknown = Programs.tetool(home, "nosuch");
        assertEquals(1, unknown.status);
        assertTrue(unknown.output, unknown.output.contains("where subcommand is one of:"));
        // An unknown command prints the usage and then names the command on the last line.
        assertTrue(unknown.output, unknown.output.endsWith("Unknown subcommand: nosuch\n"));
    }

    @Test
    public void collectsysinfoArchivesTheSupportData() throws Exception
    {
        File home = temp.newFolder("home");
        write(new File(home, "bin/agent.conf"), "wrapper.java.command=java\n");
        write(new File(home, "bin/wrapper.log"), "log\n");
        write(new File(home, "bin/tetool"), "script\n");
        // core.1 is made a minute older than core.2; only the newer core file is expected in the
        // archive.
        write(new File(home, "bin/core.1"), "old dump\n");
        new File(home, "bin/core.1").setLastModified(System.currentTimeMillis() - 60000);
        write(new File(home, "bin/core.2"), "new dump\n");
        write(new File(home, "data/config/agent.properties"), "tw.server.port=9898\n");
        write(new File(home, "data/log/agent.log"), "log\n");
        write(new File(home, "data/log/old.zip"), "zip\n");
        write(new File(home, "data/log/report.xml"), "<x/>\n");
        write(new File(home, "data/security/security.properties"), "keystore.type=jks\n");
        write(new File(home, "data/security/channel.cfg"), "tw.channel.passphrase=secret\n");
        File destination = temp.newFolder("out");

        Result result = Programs.tetool(home, "collectsysinfo", "-d", destination.getPath(), "-t", "T42");

        assertEquals(result.toString(), 0, result.status);
        File[] archives = destination.listFiles();
        assertEquals(1, archives.length);
        // The archive name has the te_support_ prefix, some text, the -t value, fourteen digits
        // and a signed four-digit offset, then a number and .zip.
        assertTrue(archives[0].getName(), archives[0].getName().matches("te_support_.+_T42_\\d{14}[+-]\\d{4}_\\d+\\.zip"));
        assertTrue(result.output, result.output.contains("archive is at " + archives[0].getPath()));
        List<String> names = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(archives[0]))
        {
            for (ZipEntry entry : Collections.list(zip.entries()))
            {
                names.add(entry.getName());
            }
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("bin/agent.conf", "bin/wrapper.log", "bin/core.2",
                "data/config/agent.properties", "data/log/agent.log", "data/security/security.properties", "sysinfo/uname-a")));
        assertTrue(names.toString(), names.stream().anyMatch(name -> name.endsWith("Manifest.txt")));
        // The tetool script, the older core, the other zip and xml files under data/log, and
        // channel.cfg, which holds the passphrase, must all be left out.
        for (String absent : Arrays.asList("bin/tetool", "bin/core.1", "data/log/old.zip", "data/log/report.xml", "data/security/channel.cfg"))
        {
            assertFalse(absent, names.contains(absent));
        }

        // Both -d with nothing after it and -d followed by another option are rejected with the
        // collectsysinfo usage and status 1.
        Result missingValue = Programs.tetool(home, "collectsysinfo", "-d");
        assertEquals(1, missingValue.status);
        assertTrue(missingValue.output, missingValue.output.contains("usage:\tcollectsysinfo"));
        Result optionAsValue = Programs.tetool(home, "collectsysinfo", "-d", "-t");
        assertEquals(1, optionAsValue.status);
        assertTrue(optionAsValue.output, optionAsValue.output.contains("usage:\tcollectsysinfo"));
    }

    @Test
    public void runHandsTheRestOfTheArgumentsToTheMainClass() throws Exception
    {
        File home = temp.newFolder("home");
        File record = new File(temp.getRoot(), "record.txt");

        Result result = Programs.tetool(home, "run", RecordingMain.class.getName(), record.getPath(), "a", "b c");

        assertEquals(result.toString(), 0, result.status);
        // "b c" arrives as one argument but is joined with spaces, so the line reads as four
        // words; without tw.server the legacy provider is absent.
        assertEquals(Arrays.asList(record.getPath() + " a b c", "TWJCE=false"), Files.readAllLines(record.toPath()));
    }

    @Test
    public void aServersTetoolInstallsTheLegacyFipsProvider() throws Exception
    {
        File home = temp.newFolder("home");
        File record = new File(temp.getRoot(), "record.txt");

        // Passing tw.server=true as a JVM option makes tetool install the TWJCE provider before
        // running the main class.
        Result result = Programs.tetool(home, Arrays.asList("-Dtw.server=true"), "run", RecordingMain.class.getName(), record.getPath());

        assertEquals(result.toString(), 0, result.status);
        assertTrue(Files.readAllLines(record.toPath()).contains("TWJCE=true"));
    }

    @Test
    public void everyCommandFirstSetsUpTheTrustStores() throws Exception
    {
        File home = temp.newFolder("home");
        File security = new File(home, "data/security");
        security.mkdirs();
        // a customer trust store still in the legacy JKS format
        KeyStore jre = KeyStore.getInstance("JKS");
        // Loads the running JRE's cacerts, whose size is the baseline for the merged store.
        try (java.io.FileInputStream in = new java.io.FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts")))
        {
            jre.load(in, "changeit".toCharArray());
        }
        // Any one certificate from cacerts serves as the customer's single entry.
        String someAlias = jre.aliases().nextElement();
        KeyStore legacy = KeyStore.getInstance("JKS");
        legacy.load(null, null);
        legacy.setCertificateEntry("customer", jre.getCertificate(someAlias));
        // Saved as JKS in data/security/customer.ks, with the same password used to read the
        // stores below.
        try (FileOutputStream out = new FileOutputStream(new File(security, "customer.ks")))
        {
            legacy.store(out, "changeit".toCharArray());
        }

        Result result = Programs.tetool(home, "collectsysinfo", "-d", temp.newFolder("out").getPath());

        assertEquals(result.toString(), 0, result.status);
        // The customer's own file keeps just its one alias. The merge goes to truststore.ks, which
        // holds the JRE's certificates plus that one.
        KeyStore customer = load(new File(security, "customer.ks"));
        assertEquals(Collections.singletonList("customer"), Collections.list(customer.aliases()));
        File merged = new File(security, "truststore.ks");
        assertEquals(jre.size() + 1, load(merged).size());

        // A second run must not rewrite truststore.ks when no source changed; the sleep makes any
        // rewrite show as a new timestamp, even with whole-second resolution.
        long written = merged.lastModified();
        Thread.sleep(1100);
        assertEquals(0, Programs.tetool(home, "run", RecordingMain.class.getName(), new File(temp.getRoot(), "r").getPath()).status);
        assertEquals("unchanged sources leave truststore.ks as it is", written, merged.lastModified());

        // with channel.cfg and tomcat.ks, the web server's certificate is trusted too
        System.setProperty("tw.home", home.getAbsolutePath());
        // With tw.home set for this JVM, stores a channel configuration with a passphrase, so that
        // TomcatKeyStoreInitializer can create the web server's key store in that home.
        ChannelConfiguration.load();
        ChannelConfiguration.setValue("tw.channel.passphrase", "Abcdefghij1234567890");
        ChannelConfiguration.store();
        new TomcatKeyStoreInitializer().initialize();
        assertEquals(0, Programs.tetool(home, "run", RecordingMain.class.getName(), new File(temp.getRoot(), "r").getPath()).status);
        // One more entry than before: the web server's certificate is now merged in.
        assertEquals(jre.size() + 2, load(merged).size());
    }

    private static KeyStore load(File file) throws Exception
    {
        // The stores are read as BCFKS through the Bouncy Castle FIPS provider, with the same
        // password the customer store was saved with.
        KeyStore keyStore = KeyStore.getInstance("BCFKS", com.soltatra.cypher.BouncyCastleFipsProviderEnabled.BOUNCY_CASTLE_FIPS_PROVIDER);
        try (java.io.FileInputStream in = new java.io.FileInputStream(file))
        {
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore;
    }

    @Test
    public void fipsExitsWithItsOwnStatusWhileAnAgentRuns() throws Exception
    {
        File home = temp.newFolder("home");
        // A PID file in tmp marks an agent as running; fips --enable then exits with status 1 and
        // says so.
        write(new File(home, "tmp/teagent.pid"), "123\n");

        Result result = Programs.tetool(home, "fips", "--enable");

        assertEquals(result.toString(), 1, result.status);
        assertTrue(result.output, result.output.contains("currently running"));
    }
}
