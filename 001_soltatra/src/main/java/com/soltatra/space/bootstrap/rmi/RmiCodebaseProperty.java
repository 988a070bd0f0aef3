package com.soltatra.space.bootstrap.rmi;

import com.soltatra.space.tools.config.util.ConfPropsUtil;
import com.soltatra.space.bootstrap.ServerClassLoaderUtilities;
import com.soltatra.space.bootstrap.ServerLauncher;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * This helper class helps us to configure the system property used by JavaSpaces to identify the Tripwire zip files and jars that
 * JavaSpaces will need to download from our http server in order to talk with our in-memory objects.
 */
public class RmiCodebaseProperty {
    /**
     * Must run before RMI exports objects, since the codebase is read from this system property.
     */
    public static void configure() {
        System.setProperty("java.rmi.server.codebase", getConcatenatedCodebaseUrls());
    }

    /**
     * Get the codeBase for the locally run RMI server.
     */
    private static String getConcatenatedCodebaseUrls() {
        File libCommonDirectory = new File(ConfPropsUtil.expand("${tw.home}/lib/common"));
        Set<URL> fileBasedUrls = new HashSet<URL>();
        ServerClassLoaderUtilities.addClassLoaderUrls(fileBasedUrls, libCommonDirectory);
        return convertFileBasedUrlsToHttpBasedUrls(fileBasedUrls);
    }

    /**
     * Keeps only each URL's file name and puts the HTTP prefix in front. For example,
     * "file:/opt/tw/lib/common/a.jar" becomes the prefix plus "a.jar". Entries are space-separated
     * with a trailing space, in HashSet order.
     */
    private static String convertFileBasedUrlsToHttpBasedUrls(Set urlSet) {
        StringBuilder urls = new StringBuilder(urlSet.size());
        for (Object url : urlSet) {
            String urlString = url.toString();
            String filename = urlString.substring(urlString.lastIndexOf('/') + 1, urlString.length());
            String newUrlString = ServerLauncher.RMI_CODEBASE_URL_PREFIX + filename;
            urls.append(newUrlString).append(" ");
        }
        return urls.toString();
    }

}
