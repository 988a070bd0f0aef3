/*
 * Starts the agent on a separate thread that prints startup details, sets up trust stores, the RMI
 * response cache and the proxy selector, then connects to the server's bootstrapable provider and
 * runs what it returns. Connecting retries forever with growing, randomized waits and lets a
 * shared AgentErrorHandler choose between a stack trace and a short message. If the startup thread
 * fails and stop has not set m_shutdown, the failure goes to a restart path. The thread and stop
 * share the launcher's lock for m_shutdown and m_launchableThread.
 */
package com.soltatra.space.bootstrap;

import com.soltatra.kernel.bootstrap.BootstrapAdmin;
import com.soltatra.kernel.bootstrap.Bootstrapable;
import com.soltatra.kernel.bootstrap.BootstrapableProvider;
import com.soltatra.kernel.bootstrap.RmiCodebaseProvider;
import com.soltatra.kernel.ext.rmi.RmiUtils;
import com.soltatra.kernel.ext.security.TrustStoreInitializer;
import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.kernel.rmi.RemoteUtils;
import com.soltatra.kernel.rmi.ServerRegistry;
import com.soltatra.space.tools.config.util.ConfPropsUtil;
import com.soltatra.space.bootstrap.proxy.AgentProxySelector;
import com.soltatra.space.bootstrap.rmi.RMIResponseCache;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.Random;

public class AgentLauncher extends BootstrapLauncher {

    /**
     * Milliseconds in a minute; it decides whether the retry wait is reported in seconds or in
     * minutes.
     */
    private static final long ONE_MINUTE = 60L * 1000L;
    /**
     * One handler serves both the retry loop and the restart path, so a trace identical to the
     * previous one prints only a short notice unless DEBUG is set.
     */
    private AgentErrorHandler agentErrorHandler = new AgentErrorHandler();

    /**
     * Package private constructor; only to be instantiated by {@link BootstrapLauncher#getWrapperListenerImpl()}
     */
    AgentLauncher() {
    }

    @Override
    public Integer start(String... args) {
        // A null result tells the wrapper that start succeeded; -1 is returned only when the
        // thread could not be spawned.
        Integer result = null;
        try {
            spawnAgentBootstrapThread();
        }
        catch (Throwable e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    private void spawnAgentBootstrapThread() throws InterruptedException {
        String keys = getBootstrapableKeys();
        // The field is set before the thread starts so that stop can interrupt and join it.
        m_launchableThread = new BootstrapableStartupThread(keys);
        m_launchableThread.start();
        // don't return from here until the thread has started. 
        while (!m_launchableThread.isAlive()) {
            // Polls once a second until the new thread reports alive, so start returns only after
            // the thread is running.
            Thread.sleep(1000);
        }
    }

    // By default the bootstrapable keys come from the bootstrap configuration.
    protected String getBootstrapableKeys() {
        return BootstrapAdmin.getConfig()
                .getProperty("space.bootstrapables");
    }

    /**
     * returns a reference to the bootstrapable provider service, retrying infinitely.
     */
    protected BootstrapableProvider getProvider() throws InterruptedException {
        System.out.println("Connecting to services at " + RemoteUtils.getServerHostname() + ":"
                + RemoteUtils.getServerServicePort());
        Random random = new Random();
        // With the default settings of 5 s initial, 1.5 multiplier and 1800 s maximum, the waits
        // grow 5000, 7500, 11250 ms and so on until they reach 1,800,000 ms.
        long timeout = INITIAL_TIMEOUT;
        // Captured once before the loop, so each attempt builds its codebase loader on the
        // original context loader and not on the previous attempt's loader.
        ClassLoader originalContextCL = Thread.currentThread()
                .getContextClassLoader();
        while (true) {
            try {
                // fail early if the crypto is not configured 
                verifyRmiCryptoIsEnabled();
                setupRmiCodebase(originalContextCL);
                return (BootstrapableProvider) ServerRegistry.getInstance()
                        .getService(BootstrapableProvider.class);
            }
            catch (Exception e) {
                String detailMsg = agentErrorHandler.handleException(e);

                // Integer division truncates: 11250 ms prints "11 second(s)", and 90000 ms prints
                // "1 minute(s)".
                if (timeout < ONE_MINUTE) {
                    System.out.println("Bootstrap: Failed to contact server, retrying in approximately " + (timeout / 1000L)
                            + " second(s).");
                }
                else {
                    System.out.println("Bootstrap: Failed to contact server, retrying in approximately " + (timeout / ONE_MINUTE)
                            + " minute(s).");
                }
                if (detailMsg != null) {
                    System.out.println(detailMsg);
                }
                // Adds up to TIMEOUT_SALT - 1 ms of random delay. An interrupt from stop ends the
                // sleep with InterruptedException, which escapes the loop.
                Thread.sleep(timeout + random.nextInt(TIMEOUT_SALT));
                // Once the cap is reached the timeout stays there; Math.min keeps the growth from
                // going past MAXIMUM_TIMEOUT.
                if (timeout < MAXIMUM_TIMEOUT)
                    timeout = Math.min((long) (timeout * TIMEOUT_MULTIPLIER), MAXIMUM_TIMEOUT);
            }
        }
    }

    private void verifyRmiCryptoIsEnabled() {
        CypherModuleAdapter.validateRMISetup();
    }

    private void setupRmiCodebase(ClassLoader originalContextCL) throws RemoteException {
        RmiCodebaseProvider rmiCodebaseProvider = (RmiCodebaseProvider) ServerRegistry.getInstance()
                .getService(RmiCodebaseProvider.class);
        // The first rewritten URL is printed for support, and the whole array becomes the search
        // path of a new context loader whose parent is the original loader.
        URL[] modifiedUrls = RmiUtils.overrideAddressAndPortInCodebaseUrls(rmiCodebaseProvider.getRmiCodebaseUrls());
        printCodebaseInformationFromUrlForTechSupport(modifiedUrls[0]);
        Thread.currentThread()
                .setContextClassLoader(new URLClassLoader(modifiedUrls, originalContextCL));
    }

    private void printCodebaseInformationFromUrlForTechSupport(URL url) {
        System.out.println("RMI Codebase set to host '" + url.getHost() + "', port '" + url.getPort() + "'");
    }

    /**
     * Fetches the bootstrapables from the server and runs them.
     */
    protected class BootstrapableStartupThread extends Thread {
        /**
         * The bootstrapable keys sent to the provider; they are also echoed before connecting.
         */
        private final String m_keys;

        public BootstrapableStartupThread(String keys) {
            super("BootstrapLauncher");
            m_keys = keys;
        }

        @Override
        public void run() {
            try {
                outputStartupInformation();
                enableFipsJsseIfRequested();
                System.out.println("Initializing TE trust stores.");
                new TrustStoreInitializer().initialize();
                outputRmiServiceHostAndPort();
                RMIResponseCache.initialize();
                initializeAgentProxySelector();
                runBootstrapables(getBootstrapables());
            }
            catch (Throwable e) {
                // Uses the same lock as stop, so a failure caused by stop's interrupt after
                // m_shutdown is set does not trigger a restart.
                synchronized (AgentLauncher.this) {
                    if (!m_shutdown) { //only restart if we weren't explicitly shutdown
                        /*
                         * If an exception occurred, we can't bootstrap anything, so we'll restart the entire
                         * service in order to avoid unexpected behavior and possible data issues.
                         * When the service comes back, it will still have no knowledge of the previous
                         * problem, and hopefully will have corrected itself.
                         */
                        printErrorAndRestartJVM(e);
                    }
                }
            }
            finally {
                synchronized (AgentLauncher.this) {
                    // Cleared on every exit path, so a later stop finds null and skips the
                    // interrupt and the join.
                    m_launchableThread = null;
                }
            }
        }

        private void initializeAgentProxySelector() {
            try {
                // A proxy selector failure is logged and startup continues, unlike the other steps
                // in run.
                AgentProxySelector.initialize();
            }
            catch (Exception e) {
                System.out.println("Could not initialize proxy selector");
                e.printStackTrace();
            }
        }

        private Bootstrapable[] getBootstrapables() throws InterruptedException, RemoteException {
            System.out.println("Bootstrap: " + m_keys);
            clearCrashedTempFile();
            // Blocks until the provider is reached or the thread is interrupted.
            BootstrapableProvider provider = getProvider();
            return provider.getBootstrapables(m_keys);
        }

        private void runBootstrapables(Bootstrapable[] bootstrapables) throws Exception {
            int N = bootstrapables.length;
            // Bootstrapables run one at a time in the order the provider returned them.
            for (int i = 0; i < N; i++) {
                if (DEBUG)
                    System.out.println("Bootstrap: " + bootstrapables[i].getClass()
                            .getName());
                // Checked before each run, so a stop request takes effect between bootstrapables.
                testInterrupted();
                bootstrapables[i].run();
            }
        }

        /**
         * Don't swallow interrupted calls, otherwise Agent won't shutdown. Threads that are blocked in i/o
         * or are handling retries won't be interrupted otherwise.
         */
        private void testInterrupted() throws InterruptedException {
            if (isInterrupted()) {
                // allow this to fall through to our outter catch block
                throw new InterruptedException();
            }
        }
    }

    /**
     * Print the exception if it has a error message and shutdown.
     */
    private void printErrorAndRestartJVM(Throwable e) {
        // Exceptions get the handler's short message and then shutdownJVM(), which asks the
        // wrapper to restart; other throwables such as Errors go to shutdownJVM(e) instead.
        if (e instanceof Exception) {
            Exception exception = (Exception) e;
            String detailedErrorMessage = agentErrorHandler.handleException(exception);
            if (detailedErrorMessage != null) {
                System.out.println(detailedErrorMessage);
            }
            shutdownJVM();
        }
        else {
            shutdownJVM(e);
        }
    }

    /**
     * Deletes any leftover .tmp files from the tmp directory.
     */
    private void clearCrashedTempFile() {
        if (DEBUG) {
            System.out.println("Starting cleanup of tmp directory ...");
        }
        // The tmp directory under tw.home.
        File twTmpDir = new File(ConfPropsUtil.expand("${tw.home}${/}tmp"));
        // listFiles returns null when the path is not a readable directory; the count then falls
        // to 0 and nothing is deleted.
        File[] twtmpFiles = twTmpDir.listFiles();
        int count = twtmpFiles == null ? 0 : twtmpFiles.length;
        for (int i = 0; i < count; i++) {
            File f = twtmpFiles[i];
            if (f.getName()
                    .endsWith(".tmp")) {
                // A failed delete is reported only in DEBUG mode and does not stop startup.
                if (f.delete()) {
                    if (DEBUG) {
                        System.out.println(f.getName() + " deleted from temp directory.");
                    }
                }
                else {
                    if (DEBUG) {
                        System.out.println("Could not delete -- " + f.getName());
                    }
                }
            }
        }
        if (DEBUG) {
            System.out.println("Finished cleaning up tmp directory");
        }
    }

    /*
     * @see com.soltatra.space.bootstrap.BootstrapLauncher#getProductLabel()
     */
    @Override
    protected String getProductLabel() {
        // This label starts the version line printed by outputProductVersion.
        return "TE Agent";
    }
}
