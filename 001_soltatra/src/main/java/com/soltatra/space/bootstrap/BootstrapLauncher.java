package com.soltatra.space.bootstrap;

import com.soltatra.cypher.BouncyCastleFipsConfigurator;
import com.soltatra.kernel.bootstrap.BootstrapAdmin;
import com.soltatra.kernel.ext.security.fips.TeFipsConstants;
import com.soltatra.kernel.rmi.RemoteUtils;
import com.soltatra.kernel.util.ConstUtil;
import com.soltatra.kernel.util.Launchable;
import com.soltatra.kernel.util.PropertyDumper;
import com.soltatra.space.tools.config.util.ConfPropsUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Wrapper listener base that starts the launchables and shuts them down again when the wrapper stops.
 * 
 */
public class BootstrapLauncher extends BootstrapAdmin implements WrapperListener {
    /**
     * The configured values are in seconds and are converted to milliseconds here.
     */
    public static final long INITIAL_TIMEOUT = ConstUtil.getLong("tw.launcher.timeout.initial", 5) * 1000; //seconds
    public static final long MAXIMUM_TIMEOUT = ConstUtil.getLong("tw.launcher.timeout.max", 1800) * 1000; //seconds
    public static final int TIMEOUT_SALT = ConstUtil.getInt("tw.launcher.timeout.salt", 5) * 1000; //seconds
    public static final double TIMEOUT_MULTIPLIER = ConstUtil.getDouble("tw.launcher.timeout.multiplier", 1.5);

    /**
     * This is read once when the class loads, so changing the property afterwards has no effect.
     */
    public static final boolean DEBUG = ConstUtil.getBoolean("tw.launcher.debug");

    protected Launchable[] m_launchables = new Launchable[0];
    protected Thread m_launchableThread;
    protected boolean m_shutdown;
    private static String sm_tripwireEnterpriseVersion = null;

    private static final Pattern TRIPWIRE_VERSION_VALIDATION_PATTERN = Pattern.compile("[\\w\\.\\-_]{1,255}");

    /**
     * Package private constructor; only to be instantiated by {@link BootstrapLauncher#getWrapperListenerImpl()}
     */
    BootstrapLauncher() {
    }

    /**
     * Abstract start method to be implemented by each subclass.
     * 
     * @param args is a string of arguments
     * @return integer code. If null then success.
     */
    public Integer start(String... args) {
        throw new IllegalStateException("start should only be invoked on subclasses");
    }

    protected void enableFipsJsseIfRequested() {
        if (TeFipsConstants.isFipsJsseEnabled()) {
            BouncyCastleFipsConfigurator.getInstance()
                    .enableFipsJsse();
        }
    }

    protected void outputStartupInformation() {
        dumpProperties();
        outputProductVersion();
        outputJavaVersion();
        outputLocaleIfNotEnglish();
    }

    protected void dumpProperties() {
        if (Boolean.getBoolean("tw.launcher.dumpsys")) {
            PropertyDumper.dumpProperties(System.out);
        }
    }

    protected void outputProductVersion() {
        System.out.println(String.format("%s version: %s", getProductLabel(), getAppVersion()));
    }

    /**
     * Abstract version to be sub classed and return the product label, e.g. "TE Agent".
     * 
     * @return the product label.
     */
    protected String getProductLabel() {
        throw new IllegalStateException("getProductLabel should only be invoked on subclasses");
    }

    protected void outputJavaVersion() {
        String lineOfOutput = "";
        String javaVersion = System.getProperty("java.version");
        if (javaVersion != null)
            lineOfOutput = "Using Java version " + javaVersion;
        String javaPath = System.getProperty("java.home");
        if (javaPath != null)
            lineOfOutput += " from the path " + javaPath;
        if (!lineOfOutput.equals("")) {
            System.out.println(lineOfOutput);
        }
    }

    protected void outputLocaleIfNotEnglish() {
        if (!Locale.getDefault()
                .getLanguage()
                .equals("en")) {
            System.out.println("Locale: " + Locale.getDefault());
            System.out.println("File Encoding : " + System.getProperty("file.encoding"));
        }
    }

    protected void outputRmiServiceHostAndPort() {
        String name = "<unresolved>";
        try {
            name = InetAddress.getLocalHost()
                    .getCanonicalHostName();
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
        }
        int port = RemoteUtils.getLocalServicePort();
        System.out.println("Starting up on " + name + ":" + port);
    }

    /**
     * Override of the wrapper listener - shutdown and other components of the program.
     * 
     * @param exitCode is the exit code you want to set
     * @return the exitCode you want to exit on
     */
    public final int stop(int exitCode) {
        Thread launchableThread;
        // The flag is set and the thread read under the same lock the startup thread uses, so a
        // failing startup cannot restart the JVM once stop has begun.
        synchronized (this) {
            m_shutdown = true;
            launchableThread = m_launchableThread;
            if (launchableThread != null) {
                launchableThread.interrupt();
            }
        }
        try {
            if (launchableThread != null) {
                // Waits for the startup thread to finish, so no launchable is added after the
                // shutdown below begins.
                launchableThread.join();
            }
            shutdownLaunchables();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return exitCode;
    }

    public final void controlEvent(int event) {
        // A logoff event is ignored only when running as a service; every other event stops the
        // wrapper with code 0.
        if (event != WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT || !WrapperManager.isLaunchedAsService())
            WrapperManager.stop(0);
    }

    /**
     * Shutdown the JVM.
     */
    public void shutdownJVM() {
        System.out.println("Restarting the process...");
        WrapperManager.restart();
    }

    private void shutdownLaunchables() {
        Launchable[] list = m_launchables;
        // Nulling the array means a later startLaunchable call would fail with a
        // NullPointerException rather than register a launchable after shutdown.
        m_launchables = null;
        // Launchables are shut down in reverse start order, and one failure does not stop the
        // rest.
        for (int at = list.length; at-- > 0;) {
            Launchable launchable = list[at];
            try {
                if (DEBUG)
                    System.out.println("shutdown: " + launchable.getClass()
                            .getName());
                launchable.shutdown();
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start up the Launchable, then add it to the list of running launchables.
     * 
     * @param launchable is the launchable you want to trigger to start up
     * @throws Exception if it bombs during the starting of the launchable
     */
    public void startLaunchable(Launchable launchable) throws Exception {
        if (DEBUG)
            System.out.println("launch: " + launchable.getClass()
                    .getName());
        // A launchable is recorded only after startup returns; if startup throws, it is never shut
        // down.
        launchable.startup();
        synchronized (this) {
            // Copy-on-write keeps the array that getLaunchables returned unchanged.
            Launchable[] launchables = new Launchable[m_launchables.length + 1];
            System.arraycopy(m_launchables, 0, launchables, 0, m_launchables.length);
            launchables[m_launchables.length] = launchable;
            m_launchables = launchables;
        }
    }

    public Launchable[] getLaunchables() {
        return m_launchables;
    }

    /**
     * This is the entry point for the executable java program, configure and start up the wrapper.
     * 
     * @param args String array
     */
    public static void main(String[] args) {
        WrapperListener launcher = getWrapperListenerImpl();
        WrapperManager.start(launcher, args);
    }

    private static WrapperListener getWrapperListenerImpl() {
        return SERVER ? new ServerLauncher() : new AgentLauncher();
    }

    /**
     * Get the product version, read once from the version file and cached.
     * 
     * @return the version, or "(Unknown)" if it could not be read
     */
    public static synchronized String getAppVersion() {
        if (sm_tripwireEnterpriseVersion != null) {
            return sm_tripwireEnterpriseVersion;
        }

        // A read failure caches "(Unknown)", so the file is never read again.
        sm_tripwireEnterpriseVersion = getVersionFromFile();
        return sm_tripwireEnterpriseVersion;
    }

    private static String getVersionFromFile() {
        InputStream inputStream = null;

        final String defaultVersion = "(Unknown)";

        try {
            final String filePath = ConfPropsUtil
                    .expand("${tw.home}${/}data${/}version");
            inputStream = new FileInputStream(filePath);
            final ResourceBundle bundle = new PropertyResourceBundle(inputStream);
            final String version = bundle.getString("version");
            // The version must be 1 to 255 characters of word characters, dots, hyphens or
            // underscores; anything else falls back to "(Unknown)".
            if (isVersionStringValid(version)) {
                return version;
            }
            else {
                return defaultVersion;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return defaultVersion;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean isVersionStringValid(String version) {
        return version != null && TRIPWIRE_VERSION_VALIDATION_PATTERN.matcher(version)
                .matches();
    }
}
