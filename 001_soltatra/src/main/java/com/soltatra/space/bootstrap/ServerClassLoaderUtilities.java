package com.soltatra.space.bootstrap;

import com.soltatra.space.tools.config.util.ConfPropsUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

public class ServerClassLoaderUtilities {
    /**
     * Given a directory create a class loader
     * @param dir
     * @return class loader
     */
    public static URLClassLoader createClassLoader(String dir) {
        return createClassLoader(new String[] { dir }, null);
    }

    /**
     * Given a list of directories create a class loader.
     * 
     * @param dirs directory to get the classes from
     * @param parent is the parent class loader to feed to the child class loader
     * @return the class loader that was built
     * @throws NullPointerExceptions if any of the required parameters are {@code null}
     * @throws SecurityException thrown if the Security Manager would block the file io operations
     */
    public static URLClassLoader createClassLoader(String[] dirs, ClassLoader parent) {
        // Using a set drops duplicate jars when directories overlap, but the class path order then
        // follows the set, not the directory order.
        Set<URL> urls = new HashSet<>();
        for (String dir : dirs) {
            // Properties in each directory path are expanded, then the path is made absolute.
            File root = new File(ConfPropsUtil.expand(dir)).getAbsoluteFile();
            addClassLoaderUrls(urls, root);
        }
        URL[] urlArray = urls.toArray(new URL[urls.size()]);
        if (parent == null) {
            return new URLClassLoader(urlArray);
        }
        else {
            return new URLClassLoader(urlArray, parent);
        }
    }

    /**
     * Add the URLs of all the class loader jars in the given directory to the urls set.
     * @param urls is the URL set to add the jars to
     * @param dir is the directory that contains the jars
     * @throws NullPointerExceptions if any of the required parameters are {@code null}
     * @throws SecurityException thrown if the Security Manager would block the file io operations
     */
    public static void addClassLoaderUrls(Set<URL> urls, File dir) {
        // A path that is missing or not a directory adds nothing.
        if (!dir.isDirectory()) {
            return;
        }

        File[] files = dir.getAbsoluteFile()
                .listFiles();

        // listFiles can still return null on an I/O error even after the directory check, and this
        // loop would then throw a NullPointerException.
        for (File file : files) {
            if (file.exists() && file.isFile()) {
                try {
                    String filename = file.getName();
                    // Only .jar and .zip files are added; subdirectories are not searched.
                    if (filename.endsWith(".jar") || filename.endsWith(".zip")) {
                        urls.add(file.toURI()
                                .toURL());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
