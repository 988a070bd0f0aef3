/*
 * Lays out install homes for integration tests by copying the built home tree into a given folder
 * and, for a server, adding the server and bootstrapable jars. It also supplies the matching class
 * path and a free local port.
 */
package com.soltatra.testutil;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Install folders laid out from the build's output (target/home and target/stubs), for the
 * integration tests that run after the package phase.
 */
public final class Homes
{
    private Homes()
    {
    }

    public static File buildHome()
    {
        // Overridable with home.dir; the default path is relative to the working directory.
        return new File(System.getProperty("home.dir", "target/home"));
    }

    public static File stubJar(String classifier)
    {
        // Matches files ending in -<classifier>.jar and returns the first. listFiles gives no
        // order, so with more than one match the choice is arbitrary.
        File[] jars = new File(System.getProperty("stubs.dir", "target/stubs")).listFiles((dir, name) -> name.endsWith("-" + classifier + ".jar"));
        return jars[0];
    }

    /**
     * A copy of the build's home; a server home also gets the stand-in server host.
     */
    public static File newHome(File folder, boolean server) throws IOException
    {
        Path source = buildHome().toPath();
        try (Stream<Path> paths = Files.walk(source))
        {
            // Files.walk visits each directory before its contents, so target folders exist before
            // files are copied into them; the source root itself maps to the folder.
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                Path target = folder.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path))
                {
                    Files.createDirectories(target);
                }
                else
                {
                    // COPY_ATTRIBUTES keeps the last-modified time and whatever other attributes
                    // the platform can copy; REPLACE_EXISTING lets the copy land on files already
                    // in the folder.
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        if (server)
        {
            new File(folder, "lib/server").mkdirs();
            Files.copy(stubJar("stub-server").toPath(), new File(folder, "lib/server/stub-server.jar").toPath());
            // lib/common is on the class path that classPath returns, so the bootstrapable jar is
            // visible to the server's JVM.
            Files.copy(stubJar("stub-bootstrapable").toPath(), new File(folder, "lib/common/stub-bootstrapable.jar").toPath());
        }
        return folder;
    }

    public static String classPath(File home)
    {
        return new File(home, "lib/common/*").getPath();
    }

    public static int freePort() throws IOException
    {
        // Port 0 lets the system pick a free port; the socket closes on return so a child process
        // can bind the port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }
}
