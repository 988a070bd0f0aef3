package com.soltatra.kernel.ext.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name ends with ".jar".
 */
public class IsJar implements FileFilter
{
    public boolean accept(File file)
    {
        // Folders are rejected and the match is case-sensitive, so "A.JAR" is not accepted.
        return file.isFile() && file.getName().endsWith(".jar");
    }
}
