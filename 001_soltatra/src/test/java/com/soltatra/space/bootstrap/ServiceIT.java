/*
 * Runs the launcher as separate JVMs built from copies of the installed home: a server and an
 * agent, each set up by tetool, then started and watched through their combined output. Service
 * starts a process and has a background thread copy each output line into a shared buffer. await
 * polls that buffer until a given text appears, the process dies, or two minutes pass, and stop
 * ends the process with a normal termination and returns everything it printed. The main test
 * checks that an agent started before the server retries, bootstraps once the server binds, and on
 * a second FIPS-mode start uses its cached jar.
 */
package com.soltatra.space.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltatra.testutil.Homes;
import com.soltatra.testutil.Programs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent and the server started as their start commands do, on this machine's loopback.
 */
public class ServiceIT
{
    /**
     * Given to setup for both homes, so the agent and the server share the same services
     * passphrase.
     */
    private static final String PASSPHRASE = "Abcdefghij1234567890";
    private static final String LAUNCHER = "com.soltatra.space.bootstrap.BootstrapLauncher";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Held in fields so stopAll can end whichever processes a test started, even when an assertion
     * fails midway; null means that service was never started.
     */
    private Service m_server;
    private Service m_agent;

    /**
     * A started launcher whose output is collected as it comes.
     */
    private static final class Service
    {
        private final Process m_process;
        /**
         * A StringBuffer because the reader thread appends while the test thread calls indexOf and
         * toString; its methods are synchronized.
         */
        private final StringBuffer m_output = new StringBuffer();
        private final Thread m_reader;

        Service(File home, String... options) throws Exception
        {
            // Standard error is merged into standard output so one reader sees both in order, and
            // the child cannot block on an unread error pipe.
            m_process = new ProcessBuilder(Programs.command(home, Homes.classPath(home), Arrays.asList(options), LAUNCHER))
                    .redirectErrorStream(true).start();
            // Reads until end of stream, which comes when the process closes its output; a read
            // error just ends the thread.
            m_reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(m_process.getInputStream())))
                {
                    for (String line; (line = in.readLine()) != null;)
                    {
                        m_output.append(line).append('\n');
                    }
                }
                catch (Exception ignored)
                {
                }
            });
            m_reader.start();
        }

        String await(String text) throws Exception
        {
            // Polls every 200 ms for up to 120 seconds. The text is checked before liveness, so
            // output printed just before an exit still counts. A dead process without the text
            // ends the wait at once rather than running out the deadline.
            for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(200))
            {
                if (m_output.indexOf(text) >= 0)
                {
                    // Returns everything printed so far, not only what follows the match, so
                    // callers can assert on earlier lines.
                    return m_output.toString();
                }
                if (!m_process.isAlive())
                {
                    break;
                }
            }
            fail("no \"" + text + "\" in:\n" + m_output);
            // Not reached, since fail throws; the return satisfies the compiler.
            return null;
        }

        /**
         * Stops it as the service stop does (SIGTERM) and returns all it printed.
         */
        String stop() throws Exception
        {
            // through the handle, which leaves the output stream open for what shutdown prints
            m_process.toHandle().destroy();
            // Fails the test if the process is still running after 60 seconds.
            assertTrue("the process ends", m_process.waitFor(60, TimeUnit.SECONDS));
            // Waits up to 10 seconds for the reader to reach end of stream, so the lines printed
            // during shutdown are in the buffer before it is returned.
            m_reader.join(10000);
            return m_output.toString();
        }
    }

    @After
    public void stopAll()
    {
        for (Service service : new Service[] {m_agent, m_server})
        {
            if (service != null)
            {
                // Ends both processes forcibly without waiting for them; null entries belong to
                // services the test never started.
                service.m_process.destroyForcibly();
            }
        }
    }

    private static void setup(File home, String... args) throws Exception
    {
        // Puts setup first, so (--server, --passphrase, p) becomes (setup, --server, --passphrase,
        // p).
        String[] command = new String[args.length + 1];
        command[0] = "setup";
        System.arraycopy(args, 0, command, 1, args.length);
        Programs.Result result = Programs.run(Programs.command(home, Homes.classPath(home), Arrays.<String>asList(), Programs.TETOOL, command));
        // A non-zero exit fails the test, with the exit status and the output as the message.
        assertEquals(result.toString(), 0, result.status);
    }

    private static void append(File file, String text) throws Exception
    {
        // Opened in append mode, so the existing properties stay and the new line is added at the
        // end.
        try (FileWriter out = new FileWriter(file, true))
        {
            out.write(text);
        }
    }

    @Test
    public void anAgentBootstrapsFromTheServer() throws Exception
    {
        // Two ports found free on this machine. The server uses the services port for its
        // services, local and server ports alike, while the agent gets its own local port.
        String services = Integer.toString(Homes.freePort());
        String web = Integer.toString(Homes.freePort());
        File serverHome = Homes.newHome(temp.newFolder("server"), true);
        setup(serverHome, "--server", "--passphrase", PASSPHRASE, "--hostname", "localhost", "--http-port", web,
                "--services-port", services, "--local-port", services, "--server-port", services);
        // A jar placed in lib/jdbc/staging is expected to be moved into lib/jdbc when the server
        // starts, as the assertions on driver.jar show.
        File staging = new File(serverHome, "lib/jdbc/staging");
        staging.mkdirs();
        Files.copy(Homes.stubJar("stub-bootstrapable").toPath(), new File(staging, "driver.jar").toPath());
        File agentHome = Homes.newHome(temp.newFolder("agent"), false);
        setup(agentHome, "--passphrase", PASSPHRASE, "--server-host", "localhost", "--server-port", services,
                "--http-port", web, "--local-port", Integer.toString(Homes.freePort()));
        // Names two bootstrapables for the agent; each one leaves a marker file under data/agent
        // when it runs.
        append(new File(agentHome, "data/config/agent.properties"), "space.bootstrapables=alpha,beta\n");

        // the agent starts first and waits for the server
        m_agent = new Service(agentHome, "-Dtw.launcher.timeout.initial=1");
        // The agent was started with an initial launcher timeout of 1, so its retry message names
        // one second. Seeing that message proves the agent is up and retrying before the server
        // exists.
        m_agent.await("Bootstrap: Failed to contact server, retrying in approximately 1 second(s).");
        // The server starts only after the agent is already retrying; the agent's wait for beta
        // below depends on the server binding its services.
        m_server = new Service(serverHome, "-Dtw.server=true", "-Dtw.launcher.debug=true");
        String serverOutput = m_server.await("Server Initializer: services bound");
        String agentOutput = m_agent.await("Bootstrapable beta ran");

        assertTrue(serverOutput, serverOutput.contains("TE Server version: 1.0\nUsing Java version "));
        assertTrue(serverOutput, serverOutput.contains("Starting up on ") && serverOutput.contains(":" + services + "\n"));
        assertTrue(new File(serverHome, "data/security/tomcat.ks").isFile());
        assertTrue(new File(serverHome, "lib/jdbc/driver.jar").isFile());
        assertFalse(new File(staging, "driver.jar").exists());
        // The agent reports the refused connection to the services port, but without stack-trace
        // lines, which begin with a tab and "at".
        assertTrue(agentOutput, agentOutput.contains("Unable to connect to rmi://localhost:" + services + "/"));
        assertFalse("no stack trace for a server that is down:\n" + agentOutput, agentOutput.contains("\tat "));
        assertTrue(new File(agentHome, "data/agent/bootstrapable-alpha.ran").isFile());
        assertTrue(new File(agentHome, "data/agent/bootstrapable-beta.ran").isFile());
        File cached = new File(agentHome, "data/rmicache/jars/common/stub-bootstrapable.jar");
        assertTrue(cached.isFile());
        // The cached jar's timestamp is kept so the second start can show that it did not fetch
        // the jar again.
        long fetched = cached.lastModified();
        m_agent.stop();

        // a second start, in FIPS mode, is served from the cache
        Programs.Result fips = Programs.run(Programs.command(agentHome, Homes.classPath(agentHome), Arrays.<String>asList(), Programs.TETOOL, "fips", "--enable"));
        assertEquals(fips.toString(), 0, fips.status);
        // Deleting one marker makes the second start prove that its bootstrapables ran again.
        new File(agentHome, "data/agent/bootstrapable-alpha.ran").delete();
        // Sleeping over a second means a rewrite of the cached jar would change its timestamp,
        // even on file systems that record whole seconds.
        Thread.sleep(1100);
        m_agent = new Service(agentHome);
        String fipsOutput = m_agent.await("Bootstrapable beta ran");
        // The FIPS start logs the FIPS JSSE line, still runs both bootstrapables, and leaves the
        // cached jar's timestamp unchanged.
        assertTrue(fipsOutput, fipsOutput.contains("BouncyCastleFipsConfigurator: Enabled FIPS JSSE"));
        assertTrue(new File(agentHome, "data/agent/bootstrapable-alpha.ran").isFile());
        assertEquals(fetched, cached.lastModified());
        m_agent.stop();

        String stopped = m_server.stop();
        // The server's stop output must show the registry being shut down.
        assertTrue(stopped, stopped.contains("shutdown: com.soltatra.kernel.rmi.CloseableRegistry"));
    }

    @Test
    public void aJavaVersionOfOneNumberIsChecked()
    {
        // A version string with no dot must pass the validator; the test fails only if the call
        // throws.
        new JavaVersionValidator().test("21");
    }

    @Test
    public void anAgentWithoutChannelConfigurationNamesTheProblemAndRetries() throws Exception
    {
        // A home copied without running setup, so it holds no channel configuration.
        File agentHome = Homes.newHome(temp.newFolder("agent"), false);

        // The server port is a free one, so nothing answers and the agent keeps retrying.
        m_agent = new Service(agentHome, "-Dtw.launcher.timeout.initial=1", "-Dtw.server.port=" + Homes.freePort());

        String output = m_agent.await("Bootstrap: Failed to contact server, retrying in approximately 1 second(s).");
        // The first failure names the missing passphrase and the command that sets it.
        assertTrue(output, output.contains("holds no services passphrase; run 'tetool setup' first."));
        // A later retry that hits the same failure logs this short line instead of the full
        // message.
        m_agent.await("Caught exception same as the last.");
        m_agent.stop();
    }
}
