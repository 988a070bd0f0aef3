/*
 * Boots the server process. start checks the Java version and hands the rest of startup to a
 * separate named thread, so it returns null at once, or -1 if the check or the thread spawn fails.
 * That thread runs fixed steps in order: log startup details, set up FIPS and the key and trust
 * stores, install staged JDBC drivers, configure RMI codebase URLs, and create the RMI registry.
 * It then loads the server initializer through fresh class loaders and runs it on its own thread.
 * The first checked exception in the launcher thread is rethrown unchecked and ends that thread,
 * so the later steps are skipped.
 */
package com.soltatra.space.bootstrap;

import com.soltatra.kernel.ext.rmi.RmiUtils;
import com.soltatra.kernel.ext.security.TomcatKeyStoreInitializer;
import com.soltatra.kernel.ext.security.TrustStoreInitializer;
import com.soltatra.kernel.ext.security.channel.legacy.TripwireFipsConfigurator;
import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.kernel.ext.security.migration.LegacyCustomerCertMigrator;
import com.soltatra.kernel.rmi.CloseableRegistry;
import com.soltatra.space.bootstrap.rmi.RmiCodebaseProperty;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLClassLoader;

public class ServerLauncher extends BootstrapLauncher
{
    /**
     * Class name loaded through the server class loader; it must have an accessible no-arg
     * constructor because it is created with newInstance and then cast to Runnable.
     */
    private static final String SERVER_BOOTSTRAPABLE = "com.soltatra.space.services.server.ServerInitializer";

    /**
     * Library directories written with a ${tw.home} placeholder that callers expand; the JDBC
     * directory serves both driver installation and the server class loader.
     */
    private static final String COMMON_LIBDIR    = "${tw.home}/lib/common";
    private static final String SERVER_LIBDIR    = "${tw.home}/lib/server";
    private static final String JDBC_LIBDIR		 = "${tw.home}/lib/jdbc";

    /**
     * URL prefix built from the RMI server host and codebase port constants, pointing at the
     * common jars path.
     */
    public static final String RMI_CODEBASE_URL_PREFIX = "http://" + RmiUtils.TW_SERVER_HOST + ":" + RmiUtils.RMI_CODEBASE_PORT + "/jars/common/";

	ServerLauncher ()
    {
    }


    @Override
    public Integer start(String... args)
    {
        try
        {
            // An unsupported version throws JavaVersionUnsupportedException, which is caught below
            // so only its message is printed.
            new JavaVersionValidator().test();
            spawnServerLauncherThread();
            // Null means the launch was handed off; failures in the later steps never reach this
            // return value.
            return null;
        }
        catch (JavaVersionValidator.JavaVersionUnsupportedException exception)
        {
            // Print the message like a regular Java error and return -1, no stack trace necessary
            System.err.println(exception.getMessage());
            return -1;
        }
        catch(Throwable throwable)
        {
            // Any other failure, such as an error starting the thread, prints its stack trace and
            // also yields -1.
            throwable.printStackTrace();
            return -1;
        }
    }
    private void spawnServerLauncherThread()
    {
        ServerLauncherThread serverLauncherThread = new ServerLauncherThread();
        serverLauncherThread.setName("Server Launcher");
        serverLauncherThread.start();
    }

    /**
     * Inner, non-static class, so run can call the enclosing launcher's methods such as
     * deployStagedJdbcDrivers and startLaunchable.
     */
    private class ServerLauncherThread extends Thread
    {
	    @Override
        public void run()
        {
            super.run();

            try
            {
                // Steps run in sequence and the first exception stops the rest; the initializer
                // thread is spawned only after the registry has been created.
                outputStartupDebugInfo();
                setupSSL();
                deployStagedJdbcDrivers();
                setCodebaseUrls();
                createRmiRegistry();

                spawnServerInitializerThread();
            }
            catch (Exception exception)
            {
                // Wrapping ends this thread with an unchecked exception; start has already
                // returned, so its caller does not see this failure.
                throw new RuntimeException(exception);
            }
        }

        private void outputStartupDebugInfo()
        {
            outputStartupInformation();
            outputRmiServiceHostAndPort();
        }

        private void setupSSL() throws Exception
        {
            // The FIPS provider is ensured first, before RMI setup validation and store
            // initialization run.
            ensureLegacyFipsProviderIsInstalled();
            enableFipsJsseIfRequested();
            CypherModuleAdapter.validateRMISetup();
            System.out.println("Initializing TE trust stores.");
            // Certificate migration runs before the key store and trust store initializers.
            new LegacyCustomerCertMigrator().migrate();
            new TomcatKeyStoreInitializer().initialize();
            new TrustStoreInitializer().initialize();
        }
        private void ensureLegacyFipsProviderIsInstalled()
        {
            System.out.println("Initializing legacy FIPS provider; if this takes several minutes or times out, your system may be low on entropy.");
            TripwireFipsConfigurator.getInstance().ensureFipsProviderInstalled();
        }
    }

    private void deployStagedJdbcDrivers() throws IOException
    {
        // The log prefix comes from the calling thread's name, which is "Server Launcher" when
        // called from run.
        System.out.println(Thread.currentThread().getName() + ": Installing any staged drivers to /lib/jdbc...");
        StagedJarInstaller.installStagedDrivers(JDBC_LIBDIR);
    }


    private void setCodebaseUrls() throws MalformedURLException
    {
        System.out.println(Thread.currentThread().getName() + ": Configuring the Server codebase URLs...");
        RmiCodebaseProperty.configure();
    }

    private void createRmiRegistry() throws Exception
    {
        System.out.println(Thread.currentThread().getName() + ": Creating registry...");
        startLaunchable(CloseableRegistry.getInstance());
    }

    private void spawnServerInitializerThread()
    	throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        System.out.println(Thread.currentThread().getName() + ": Creating class loaders...");
        // The common loader is the parent of the server loader, so classes in the server and JDBC
        // directories can see the common libraries.
        URLClassLoader commonLoader = ServerClassLoaderUtilities.createClassLoader(COMMON_LIBDIR);
        URLClassLoader serverLoader = ServerClassLoaderUtilities.createClassLoader(
                        new String[]{SERVER_LIBDIR, JDBC_LIBDIR}, commonLoader);

    	// Load the initializer reflectively through the server class loader
        Class klass = Class.forName(SERVER_BOOTSTRAPABLE, true, serverLoader);
        // A class that does not implement Runnable fails here with ClassCastException.
        Runnable serverInitializer = (Runnable) klass.newInstance();

        System.out.println(Thread.currentThread().getName() + ": Initializing...");
        Thread thread = new Thread(serverInitializer, "Server Initializer");
        // Code in the initializer thread that looks up classes through the context class loader
        // resolves them against the server and JDBC jars.
        thread.setContextClassLoader(serverLoader);
        thread.start();
    }

    @Override
    protected String getProductLabel()
    {
        return "TE Server";
    }
}
