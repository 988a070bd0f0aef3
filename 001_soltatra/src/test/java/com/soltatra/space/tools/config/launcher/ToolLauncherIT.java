/*
 * Runs ToolLauncher in its own JVM against copied install homes and checks how it starts a child
 * for tetool commands. One run passes the command on the command line, and another takes the
 * arguments from a server-utility configuration and its includes. A third uses a shell child that
 * must see the end of the launcher's input, and the last runs with no configuration at all.
 */
package com.soltatra.space.tools.config.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltatra.testutil.Homes;
import com.soltatra.testutil.Programs;
import com.soltatra.testutil.Programs.Result;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolLauncherIT
{
    private static final String LAUNCHER = "com.soltatra.space.tools.config.launcher.ToolLauncher";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Starts the launcher with the home's class path and no extra JVM options.
     */
    private static Result launch(File home, String... args) throws Exception
    {
        return Programs.run(Programs.command(home, Homes.classPath(home), Collections.<String>emptyList(), LAUNCHER, args));
    }

    @Test
    public void theLauncherRunsTetoolCommands() throws Exception
    {
        File home = Homes.newHome(temp.newFolder("home"), false);
        File out = temp.newFolder("out");

        Result collect = launch(home, "collectsysinfo", "-d", out.getPath());

        assertEquals(collect.toString(), 0, collect.status);
        // A single file in the output folder means collectsysinfo wrote exactly one archive.
        assertEquals(1, out.list().length);
        assertTrue(collect.output, collect.output.contains("archive is at " + out.getPath()));

        Result noSubcommand = launch(home);
        assertEquals(1, noSubcommand.status);
        assertTrue(noSubcommand.output, noSubcommand.output.contains("No subcommand specified!"));
    }

    @Test
    public void aServerUtilityConfWinsAndItsIncludesReachTheChild() throws Exception
    {
        File home = Homes.newHome(temp.newFolder("home"), false);
        File out = temp.newFolder("out");
        File parameters = new File(home, "data/config/parameters.conf");
        // Three wrapper.app.parameter lines make up the command collectsysinfo -d <out>, supplied
        // through a file rather than the launcher's arguments.
        Files.write(parameters.toPath(), ("wrapper.app.parameter.1=collectsysinfo\nwrapper.app.parameter.2=-d\n"
                + "wrapper.app.parameter.3=" + out.getPath() + "\n").getBytes("UTF-8"));
        // The server-utility configuration includes the agent one, a file that does not exist, and
        // the parameters. The run below passes no arguments, so an archive in out proves that this
        // configuration was chosen, that its includes reached the child, and that the absent
        // include did not stop it.
        Files.write(new File(home, "data/config/server-utility.conf").toPath(), ("#include ../data/config/agent-utility.conf\n"
                + "#include ../data/config/absent.conf\n#include ../data/config/parameters.conf\n").getBytes("UTF-8"));

        Result result = launch(home);

        assertEquals(result.toString(), 0, result.status);
        assertEquals(1, out.list().length);
    }

    /**
     * The timeout fails the test, instead of hanging, if the child never sees the end of its
     * input.
     */
    @Test(timeout = 60000)
    public void theChildReadsTheLaunchersInputToItsEnd() throws Exception
    {
        File home = Homes.newHome(temp.newFolder("home"), false);
        File conf = new File(home, "data/config/cat.conf");
        // The child becomes /bin/sh -c running cat into /dev/null, which ends only at end of
        // input. Programs.run closes the launcher's input at once, so the echo appears only if the
        // launcher passes that end on to the child.
        Files.write(conf.toPath(), ("wrapper.java.command=/bin/sh\nwrapper.java.mainclass=-c\n"
                + "wrapper.app.parameter.1=cat > /dev/null && echo read to the end\n").getBytes("UTF-8"));

        Result result = Programs.run(Programs.command(home, Homes.classPath(home),
                Collections.singletonList("-Dtw.launcher.conf=" + conf.getPath()), LAUNCHER));

        assertEquals(result.toString(), 0, result.status);
        assertTrue(result.output, result.output.contains("read to the end"));
    }

    @Test
    public void noConfIsAnError() throws Exception
    {
        File home = Homes.newHome(temp.newFolder("home"), false);
        // Without the agent-utility configuration the launcher finds none, and must print exactly
        // this message and exit with status 1.
        new File(home, "data/config/agent-utility.conf").delete();

        Result result = launch(home, "collectsysinfo");

        assertEquals(1, result.status);
        assertEquals("Error: the ToolLauncher was unable to find a configuration file!", result.output.trim());
    }
}
