package com.soltatra.tools.tetool.config;

import java.io.FileWriter;
import java.io.IOException;
import java.security.Security;

/**
 * A main class for the run command: writes its arguments, and whether the legacy FIPS provider is
 * installed, to the file named by its first argument.
 */
public class RecordingMain
{
    public static void main(String[] args) throws IOException
    {
        try (FileWriter out = new FileWriter(args[0]))
        {
            // Arguments are joined with spaces, so an argument "b c" reads the same as two
            // arguments b and c.
            out.write(String.join(" ", args) + "\n");
            // The provider is looked up by name; true only if something installed TWJCE before
            // main ran.
            out.write("TWJCE=" + (Security.getProvider("TWJCE") != null) + "\n");
        }
    }
}
