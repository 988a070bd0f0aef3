/*
 * Builds and runs java command lines for the product's entry points. command assembles the JVM
 * path, the home and security-properties settings, the options, the class path, the main class and
 * the arguments. run executes such a command with merged output and collects its exit status and
 * text into a Result. The tetool overloads use the test class path instead of an install home's
 * jars.
 */
package com.soltatra.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the programs as their start commands do: a new JVM for an install folder (tw.home) with
 * its security.properties, on the given class path.
 */
public final class Programs
{
    public static final String TETOOL = "com.soltatra.tools.tetool.config.Main";

    private Programs()
    {
    }

    public static final class Result
    {
        public final int status;
        public final String output;

        Result(int status, String output)
        {
            this.status = status;
            this.output = output;
        }

        @Override
        public String toString()
        {
            return "exit " + status + ":\n" + output;
        }
    }

    /**
     * Options go before -cp, so java reads them as JVM options. For example, options
     * [-Dtw.server=true] with args [fips, --enable] give java -Dtw.home=…
     * -Djava.security.properties=… -Dtw.server=true -cp <cp> <main> fips --enable.
     */
    public static List<String> command(File home, String classPath, List<String> options, String mainClass, String... args)
    {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Dtw.home=" + home.getAbsolutePath());
        // Points the JVM at the home's own security.properties file.
        command.add("-Djava.security.properties=" + new File(home, "data/security/security.properties").getAbsolutePath());
        command.addAll(options);
        command.add("-cp");
        command.add(classPath);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        return command;
    }

    public static Result run(List<String> command) throws IOException, InterruptedException
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing standard input at once gives the child end of input, so a program that reads it
        // cannot wait forever.
        process.getOutputStream().close();
        // Blocks until the child closes its merged output.
        byte[] output = process.getInputStream().readAllBytes();
        // A child still running after 120 seconds is killed forcibly.
        if (!process.waitFor(120, TimeUnit.SECONDS))
        {
            process.destroyForcibly();
        }
        return new Result(process.exitValue(), new String(output, StandardCharsets.UTF_8));
    }

    /**
     * tetool on the test class path, with the extra JVM options given before its arguments.
     */
    public static Result tetool(File home, List<String> options, String... args) throws IOException, InterruptedException
    {
        // Uses this JVM's class path, so tetool runs from the test classes and their dependencies
        // rather than from an install home.
        return run(command(home, System.getProperty("java.class.path"), options, TETOOL, args));
    }

    public static Result tetool(File home, String... args) throws IOException, InterruptedException
    {
        return tetool(home, new ArrayList<String>(), args);
    }
}
