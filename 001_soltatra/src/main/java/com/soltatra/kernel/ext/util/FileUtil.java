package com.soltatra.kernel.ext.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil
{
    /**
     * Deletes the file, or the folder with everything below it; a missing file is fine.
     */
    public static void deleteRecursively(File file)
    {
        // listFiles gives null for a plain file or a missing path, so those go straight to the
        // single delete below.
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteRecursively(child);
            }
        }
        // The result is ignored, so a failed delete goes unreported, unlike in
        // deleteAndEnsureDeleted.
        file.delete();
    }

    /**
     * Deletes the plain files directly inside the folder and leaves its sub folders; a missing
     * folder is fine.
     */
    public static void deleteChildrenThatAreFiles(File directory) throws IOException
    {
        File[] children = directory.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (child.isFile())
            {
                deleteAndEnsureDeleted(child);
            }
        }
    }

    public static void copyFile(File source, File destination) throws IOException
    {
        // Overwrites an existing destination and keeps the source's attributes, such as its
        // modification time.
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
    }

    public static void deleteAndEnsureDeleted(File file) throws IOException
    {
        // False from delete is an error only while the file still exists, so a file already gone
        // counts as deleted.
        if (!file.delete() && file.exists())
        {
            throw new IOException("Unable to delete " + file.getAbsolutePath());
        }
    }
}
