/*
 * STAND-IN: a bootstrapable of the server host, which is not part of this source. The stand-in
 * server hands one to an agent for each requested key; the agent loads this class over the
 * server's codebase and runs it, and it shows that it ran: it prints a line and writes
 * data/agent/bootstrapable-<key>.ran under the agent's home.
 */
package com.soltatra.space.services.standin;

import com.soltatra.kernel.bootstrap.Bootstrapable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class StandInBootstrapable implements Bootstrapable
{
    private static final long serialVersionUID = 1L;

    private final String m_key;

    public StandInBootstrapable(String key)
    {
        m_key = key;
    }

    public void run() throws IOException
    {
        File ran = new File(System.getProperty("tw.home"), "data/agent/bootstrapable-" + m_key + ".ran");
        ran.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(ran);
        try
        {
            writer.write("Bootstrapable " + m_key + " ran at " + new Date() + "\n");
        }
        finally
        {
            writer.close();
        }
        System.out.println("Bootstrapable " + m_key + " ran; wrote " + ran.getAbsolutePath());
    }
}
