/*
 * Moves JDBC driver jars from a staging subdirectory into the JDBC library directory at startup,
 * replacing every plain file there. Files in the tmp subdirectory are cleared on every call, even
 * when nothing is staged.
 */
package com.soltatra.space.bootstrap;

import com.soltatra.kernel.ext.util.FileUtil;
import com.soltatra.kernel.ext.util.IsJar;
import com.soltatra.space.tools.config.util.ConfPropsUtil;

import java.io.File;
import java.io.IOException;

public class StagedJarInstaller
{
    public static void installStagedDrivers(String jdbcPath) throws IOException
    {
        File jdbcDirectory = new File(ConfPropsUtil.expand(jdbcPath));
        File stagingDirectory = new File(jdbcDirectory,"/staging");
        File tmpDirectory = new File(jdbcDirectory,"/tmp");
        // tmp is cleared before the staging check, so it happens on every start.
        FileUtil.deleteChildrenThatAreFiles(tmpDirectory);
        if(!stagingDirectory.isDirectory())
        {
            return;
        }
        // listFiles returns null on an I/O error; null and empty both leave the installed drivers
        // untouched.
        File[] stagedJars = stagingDirectory.listFiles(new IsJar());
        if(stagedJars == null || stagedJars.length == 0)
        {
            return;
        }
        // Only plain files are deleted, so the staging and tmp subdirectories survive. For
        // example, a staged a.jar and b.jar remove every old driver file before both are copied
        // in.
        FileUtil.deleteChildrenThatAreFiles(jdbcDirectory);
        for(File stagedJar : stagedJars)
        {
            File installedJar = new File(jdbcDirectory,stagedJar.getName());
            FileUtil.copyFile(stagedJar, installedJar);
            logCopy(stagedJar, installedJar);
        }
        // The staged jars are deleted only after all of them were copied, so a failed copy leaves
        // the whole staged set for the next start.
        for(File stagedJar : stagedJars)
        {
            FileUtil.deleteAndEnsureDeleted(stagedJar);
        }
    }
    private static void logCopy(File src, File dest)
    {
        System.out.println("StagedJarInstaller: Copying staged driver from " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
    }
}
