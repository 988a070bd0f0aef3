package com.soltatra.space.tools.config.util;

import java.io.File;
import java.io.IOException;

/**
 * Finds the install folder: the tw.home system property, or the current folder when it is unset.
 */
public class InstallLocator
{
    public static File getRealTWHomeAsFile()
    {
        File home = new File(System.getProperty("tw.home", "."));
        try
        {
            // The canonical form resolves "." and symbolic links. If that fails, the absolute path
            // is used unresolved.
            return home.getCanonicalFile();
        }
        catch (IOException e)
        {
            return home.getAbsoluteFile();
        }
    }

    public static String getRealTWHome()
    {
        return getRealTWHomeAsFile().getPath();
    }
}
