package com.soltatra.space.tools.config.util;

import java.io.File;
import java.io.IOException;

/**
 * Creates the support data file for this local machine.
 */
public class LocalSupportDataRetriever
{
    /**
     * Generates up the support data file for this local machine and returns it.
     *
     * @param destinationDirectory a path to the directory where the support data file will be generated.
     * @param ticketId
     * @return the support data file
     * @throws IOException if an error occurs generating or retrieving the support data file
     */
    public static File getSupportDataFile(String destinationDirectory, String ticketId) throws IOException
    {
        // Each call makes a new builder, so nothing is kept between calls.
        return new SupportDataFileBuilder(destinationDirectory, ticketId).build();
    }

    //
    // INNER CLASSES
    //

    /**
     * Generates the support data archive for this local machine and returns a reference to it.
     */
    protected static class SupportDataFileBuilder
    {
        //
        // FIELDS
        //

        private String m_destinationDir;
        private String m_ticketId;

        //
        // CONSTRUCTOR
        //

        /**
         * Constructor.
         *
         * @param destinationDir a path to the directory where the support data file will be generated.
         * @param ticketId
         */
        public SupportDataFileBuilder(String destinationDir, String ticketId)
        {
            m_destinationDir = destinationDir;
            m_ticketId = ticketId;
        }

        //
        // PUBLIC METHODS
        //

        /**
         * Generates the support data archive for this local machine and returns a reference to it.
         *
         * @return the generated support data archive file.
         * @throws IOException if building or closing the archive fails.
         */
        public File build() throws IOException
        {
            // The archive takes the ticket id first and the directory second, the reverse of this
            // builder's constructor.
            TeSupportDataArchive archive = new TeSupportDataArchive(m_ticketId, m_destinationDir);

            // Both build and close run before the file is handed back, so callers get it only
            // after the archive has been closed; a failed build still closes it. An IOException
            // from either propagates, and no file is returned.
            try
            {
                archive.build();
            }
            finally
            {
                archive.close();
            }

            return archive.getFile();
        }
    }
}
