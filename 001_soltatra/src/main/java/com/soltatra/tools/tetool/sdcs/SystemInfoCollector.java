/*
 * Reads the -d and -t options into fields, then asks LocalSupportDataRetriever for a support data
 * file in the destination directory and prints its canonical path. getOpts must run before the
 * retrieval because it fills both fields, and any bad option prints the usage text and ends the
 * process with status 1. An IOException from the retrieval is reported as its message on standard
 * error.
 */
package com.soltatra.tools.tetool.sdcs;

import com.soltatra.space.tools.config.util.LocalSupportDataRetriever;
import com.soltatra.tools.tetool.config.SimpleCommand;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.IOException;

/**
 * Implements the <code>collectsysinfo</code> command and its options.
 *
 */
public class SystemInfoCollector extends SimpleCommand
{
    private static final String COMMAND_NAME = "collectsysinfo";
    private String m_destinationDir = ".";
    private String m_ticketId;

    private static final String USAGE = 
        "usage:" + "\t" + COMMAND_NAME +" [-d <destination>] [-t <ticket>]\n" +
        "\t-d|--destination\tDirectory where the support file will be saved\n" +
        "\t-t|--ticketId\t\tTripwire Support ticket ID";

    @Override
    public void run(String cmd, String[] args)
    {
        // This check runs only when assertions are enabled, so a different command name is
        // otherwise not rejected here.
        assert COMMAND_NAME.equals(cmd);

        getOpts(args);

        try
        {
            File zipFile = LocalSupportDataRetriever.getSupportDataFile(m_destinationDir, m_ticketId);
            System.out.println("Tripwire Support archive is at " + zipFile.getCanonicalPath());
        } catch (IOException e)
        {
            System.err.println(e.getMessage());
        }
    }

    private void getOpts(String[] args)
    {
        LongOpt[] longOpts = new LongOpt[3];
        longOpts[0] = new LongOpt("destination", LongOpt.REQUIRED_ARGUMENT, null, 'd');
        longOpts[1] = new LongOpt("ticketId", LongOpt.REQUIRED_ARGUMENT, null, 't');
        longOpts[2] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');

        // In "d:t:h" a colon means the option takes an argument, so -d and -t need a value and -h
        // takes none.
        Getopt g = new Getopt(COMMAND_NAME, args, "d:t:h", longOpts);

        int c;
        while ((c = g.getopt()) != -1)
        {
            switch (c)
            {
                case 'd':
                    m_destinationDir = g.getOptarg();
                    break;
                case 't':
                    m_ticketId = g.getOptarg();
                    break;
                // Reached for -h and for anything Getopt rejects, such as an unknown option or a
                // missing argument.
                default:
                    exitWithUsage();
                    break;
            }
        }

        // A value starting with "-" means an option was taken as an argument: "-d -t 42" sets the
        // destination to "-t".
        if (m_destinationDir == null || m_destinationDir.startsWith("-") || (m_ticketId != null && m_ticketId.startsWith("-")))
        {
            exitWithUsage();
        }
    }

    private void exitWithUsage()
    {
        System.err.println(USAGE);
        // Ends the JVM, so run never reaches the retrieval after bad options.
        System.exit(1);
    }

}
