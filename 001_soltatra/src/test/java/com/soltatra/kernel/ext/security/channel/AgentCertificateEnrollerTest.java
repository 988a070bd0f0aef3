/*
 * Runs certificate enrollment end to end against the server's web host started in this JVM, and
 * against small HTTPS servers built in the tests. startServer picks a free port and sets the
 * server host, both web ports, TLS protocols and install folder through system properties. It
 * stores a channel passphrase in the channel configuration, then starts the web server
 * reflectively. The tests cover a signed chain, a refused passphrase, HTTPS trust through the
 * customer trust store, and an unreachable server.
 */
package com.soltatra.kernel.ext.security.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.CertificateUtils;
import com.soltatra.cypher.KeyStoreUtil;
import com.soltatra.cypher.misc.cert.CertGenUtils;
import com.soltatra.kernel.ext.security.CustomerTrustStoreCreator;
import com.soltatra.kernel.ext.security.TrustStoreInitializer;
import com.soltatra.kernel.ext.security.channel.exception.ConnectExceptionWithUrlInfo;
import com.soltatra.kernel.ext.security.channel.exception.SidebandServletException;
import com.soltatra.kernel.ext.security.channel.legacy.LegacyCertificatesTest;
import com.soltatra.space.bootstrap.AgentErrorHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Enrollment against the stand-in server's sideband servlet, started in this JVM.
 */
public class AgentCertificateEnrollerTest implements BouncyCastleFipsProviderEnabled
{
    /**
     * The passphrase stored in the channel configuration; it also serves as the key password of
     * every key pair the tests create.
     */
    private static final String PASSPHRASE = "Abcdefghij1234567890";

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static HttpServer sm_server;
    private static int sm_port;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Binding port 0 lets the system pick a free port, which is released again before the
        // server takes it.
        try (ServerSocket free = new ServerSocket(0))
        {
            sm_port = free.getLocalPort();
        }
        System.setProperty("tw.server.host", "localhost");
        // Both web ports point at the one server started below, so either scheme reaches it.
        System.setProperty("webserver.http.port", Integer.toString(sm_port));
        System.setProperty("webserver.https.port", Integer.toString(sm_port));
        System.setProperty("tw.tomcat.protocols", "TLSv1.2, TLSv1.3");
        // Files located through the install folder now live in the temporary folder and go away
        // with it.
        System.setProperty("tw.home", temp.getRoot().getAbsolutePath());
        ChannelConfiguration.load();
        ChannelConfiguration.setValue("tw.channel.passphrase", PASSPHRASE);
        temp.newFolder("data", "security");
        ChannelConfiguration.store();
        // the stand-in server host, built from stubs/server beside the test classes
        Object initializer = Class.forName("com.soltatra.space.services.server.ServerInitializer").getDeclaredConstructor().newInstance();
        // The server class is reached only by name; startWebServer gets the chosen port, and the
        // returned HttpServer is kept so stopServer can stop it.
        sm_server = (HttpServer) initializer.getClass().getMethod("startWebServer", int.class).invoke(initializer, sm_port);
    }

    @AfterClass
    public static void stopServer()
    {
        sm_server.stop(0);
        // Cleared again in case a test failed before clearing it, so the property does not outlive
        // this class.
        System.clearProperty("tw.te.crypto.useHttpsForSidebandCertificateSigning");
    }

    private static PKCS10CertificationRequest csr(String subject) throws Exception
    {
        KeyStore keyStore = KeyStoreUtil.createEmptyKeyStore(BOUNCY_KEY_STORE_ALGORITHM, BOUNCY_CASTLE_FIPS_PROVIDER.getName());
        // Each call makes a fresh key pair, so every request carries a new public key.
        CertGenUtils.createKeyPair(keyStore, PASSPHRASE.toCharArray(), "agent", subject);
        return CertificateUtils.pemDecodePkcs10Csr(CertGenUtils.generateCSR(keyStore, PASSPHRASE.toCharArray(), "agent", Boolean.TRUE));
    }

    @Test
    public void theSidebandServletSignsTheRequest() throws Exception
    {
        PKCS10CertificationRequest request = csr("CN=agent.example.com, O=Soltatra");

        // The returned chain has the signed certificate first and its issuer second.
        X509Certificate[] chain = new AgentCertificateEnroller(PASSPHRASE).sign(request);

        // getName gives the RFC 2253 form, so the space after the comma is gone.
        assertEquals("CN=agent.example.com,O=Soltatra", chain[0].getSubjectX500Principal().getName());
        assertEquals(CertificateUtils.convertPublicKey(request.getSubjectPublicKeyInfo()), chain[0].getPublicKey());
        // verify throws unless the first certificate was signed with the second's key.
        chain[0].verify(chain[1].getPublicKey());
        LegacyCertificatesTest.assertValidNow(chain);
    }

    @Test
    public void aWrongPassphraseIsRefused() throws Exception
    {
        try
        {
            new AgentCertificateEnroller("Wrong1234567890123456").sign(csr("CN=agent"));
            fail("signed with a wrong passphrase");
        }
        catch (GeneralSecurityException e)
        {
            assertTrue(e.getCause() instanceof SidebandServletException);
            String message = e.getCause().getMessage();
            assertTrue(message, message.contains("http://localhost:" + sm_port + "/sideband") && message.contains("403"));
            // The agent's error handler must show exactly the cause's message for this exception.
            assertEquals(message, new AgentErrorHandler().handleException(e));
        }
    }

    /**
     * A key store with a key pair and self-signed certificate for localhost under "tomcat".
     */
    private static KeyStore consoleKeyStore() throws Exception
    {
        KeyStore keyStore = KeyStoreUtil.createEmptyKeyStore(BOUNCY_KEY_STORE_ALGORITHM, BOUNCY_CASTLE_FIPS_PROVIDER.getName());
        CertGenUtils.createKeyPair(keyStore, PASSPHRASE.toCharArray(), "tomcat", "CN=localhost");
        return keyStore;
    }

    private static HttpsServer startConsole(KeyStore keyStore) throws Exception
    {
        // The server presents the certificate from the given store, using the passphrase as key
        // password; no trust managers are given, since clients are not asked for certificates.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSPHRASE.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free port; sideband reads the real one from getAddress.
        HttpsServer console = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        console.setHttpsConfigurator(new HttpsConfigurator(context));
        // Every request is answered 403 with no body, so any request that gets past TLS ends in a
        // refusal the test can recognise.
        console.createContext("/sideband", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        console.start();
        return console;
    }

    private static HttpsURLConnection sideband(HttpsServer console) throws Exception
    {
        return (HttpsURLConnection) new URL("https://localhost:" + console.getAddress().getPort() + "/sideband").openConnection();
    }

    private static Throwable refusal(HttpsURLConnection connection) throws Exception
    {
        try
        {
            // The enroller uses the given connection instead of building one from the
            // configuration.
            new AgentCertificateEnroller(connection, PASSPHRASE).sign(csr("CN=agent"));
            fail("signed by a console that refuses all");
            // Never reached after fail, but required for the method to compile.
            return null;
        }
        catch (GeneralSecurityException e)
        {
            // The cause tells a server refusal apart from a failed handshake.
            return e.getCause();
        }
    }

    @Test
    public void httpsEnrollsOnlyWithATrustedConsole() throws Exception
    {
        // Set only around this check and cleared right after, since the rest of the test passes
        // connections directly.
        System.setProperty("tw.te.crypto.useHttpsForSidebandCertificateSigning", "true");
        assertEquals("https", AgentCertificateEnroller.getSidebandUrl().getProtocol());
        System.clearProperty("tw.te.crypto.useHttpsForSidebandCertificateSigning");
        // the console's certificate in customer.ks, and so in the merged trust store
        KeyStore trusted = consoleKeyStore();
        CustomerTrustStoreCreator customer = new CustomerTrustStoreCreator();
        customer.getKeyStore().setCertificateEntry("console", trusted.getCertificate("tomcat"));
        customer.save();
        // Runs after save, so the trust store it builds includes the console entry.
        new TrustStoreInitializer().initialize();
        HttpsServer console = startConsole(trusted);
        // The impostor has a certificate for the same name, but from a new key pair that no trust
        // store holds.
        HttpsServer impostor = startConsole(consoleKeyStore());
        try
        {
            HttpsURLConnection connection = sideband(console);
            Throwable answered = refusal(connection);
            // Getting the 403 shows the TLS handshake with the trusted console succeeded.
            assertTrue(String.valueOf(answered), answered instanceof SidebandServletException && answered.getMessage().contains("403"));
            try (SSLSocket socket = (SSLSocket) connection.getSSLSocketFactory().createSocket())
            {
                // The socket factory must enable exactly the protocols set in startServer, in that
                // order.
                assertArrayEquals(new String[] {"TLSv1.2", "TLSv1.3"}, socket.getEnabledProtocols());
            }

            Throwable refused = refusal(sideband(impostor));
            // The handshake failure may be nested under several wrappers, so the cause chain is
            // walked until one is found.
            while (refused != null && !(refused instanceof SSLHandshakeException))
            {
                refused = refused.getCause();
            }
            assertNotNull("the impostor was trusted", refused);
        }
        finally
        {
            // Both servers are stopped even when an assertion fails, so their ports do not outlive
            // the test.
            console.stop(0);
            impostor.stop(0);
        }
    }

    @Test
    public void aServerThatIsDownIsNamed() throws Exception
    {
        // Nothing is expected to listen on port 1, so the connection is refused.
        AgentCertificateEnroller enroller = new AgentCertificateEnroller(
                (java.net.HttpURLConnection) new URL("http://localhost:1/sideband").openConnection(), PASSPHRASE);
        try
        {
            enroller.sign(csr("CN=agent"));
            fail("signed without a server");
        }
        catch (GeneralSecurityException e)
        {
            Throwable cause = e;
            // ConnectExceptionWithUrlInfo may sit at any depth of the cause chain, so it is
            // searched for instead of read from getCause.
            while (cause != null && !(cause instanceof ConnectExceptionWithUrlInfo))
            {
                cause = cause.getCause();
            }
            // The message must name the unreachable URL.
            assertTrue(String.valueOf(e.getCause()), cause != null && cause.getMessage().contains("http://localhost:1/sideband"));
        }
    }
}
