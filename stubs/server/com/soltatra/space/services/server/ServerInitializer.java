/*
 * STAND-IN: the server host (the rest of the server product) is not part of this source. This
 * plain stand-in plays its initializer, which ServerLauncher loads from <home>/lib/server:
 * - a web server on webserver.http.port that serves the jars of <home>/lib/common at
 *   /jars/common/ (GET and HEAD, with the cache headers that RMIResponseCache reads) and answers
 *   the sideband servlet, POST /sideband: it checks the Authorization hash against its own
 *   channel.cfg, refuses a wrong one with 403 and signs the CSR with a CA of its own;
 * - a BootstrapableProvider, handing one StandInBootstrapable to each requested key, and an
 *   RmiCodebaseProvider (the URLs of java.rmi.server.codebase), bound in the RMI registry.
 */
package com.soltatra.space.services.server;

import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.CertificateUtils;
import com.soltatra.cypher.KeyStoreUtil;
import com.soltatra.cypher.misc.cert.CertGenUtils;
import com.soltatra.kernel.bootstrap.Bootstrapable;
import com.soltatra.kernel.bootstrap.BootstrapableProvider;
import com.soltatra.kernel.bootstrap.RmiCodebaseProvider;
import com.soltatra.kernel.ext.rmi.RmiUtils;
import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.kernel.rmi.RemoteUtils;
import com.soltatra.space.bootstrap.rmi.RMIResponseCache;
import com.soltatra.space.tools.config.util.ConfPropsUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class ServerInitializer implements Runnable, BouncyCastleFipsProviderEnabled
{
    private static final String BOOTSTRAPABLE_CLASS = "com.soltatra.space.services.standin.StandInBootstrapable";
    private static final String CA_ALIAS = "sidebandca";
    private static final char[] CA_PASSWORD = "sideband".toCharArray();

    /** Held here so that the exported services are never collected. */
    private static final List<Remote> sm_services = new ArrayList<Remote>();
    private KeyStore m_caKeyStore;

    public void run()
    {
        try
        {
            startWebServer(RmiUtils.RMI_CODEBASE_PORT);
            Registry registry = LocateRegistry.getRegistry(RemoteUtils.getLocalServicePort());
            bind(registry, BootstrapableProvider.class, new Provider());
            bind(registry, RmiCodebaseProvider.class, new Codebase());
            System.out.println("Server Initializer: services bound; web server on port " + RmiUtils.RMI_CODEBASE_PORT);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public HttpServer startWebServer(int port) throws IOException
    {
        HttpServer web = HttpServer.create(new InetSocketAddress(port), 0);
        web.createContext("/jars/common/", this::serveJar);
        web.createContext("/sideband", this::sign);
        web.start();
        return web;
    }

    private static void bind(Registry registry, Class<?> type, Remote service) throws RemoteException
    {
        sm_services.add(service);
        registry.rebind(type.getName(), UnicastRemoteObject.exportObject(service, 0));
    }

    private void serveJar(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring("/jars/common/".length());
        File jar = new File(ConfPropsUtil.expand("${tw.home}/lib/common"), name);
        if (name.contains("/") || !jar.isFile())
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set(RMIResponseCache.CACHEABLE_PATH_HEADER, "jars/common/" + name);
        exchange.getResponseHeaders().set(RMIResponseCache.CACHEABLE_MD5_HEADER, RMIResponseCache.calcMD5Hash(jar));
        exchange.getResponseHeaders().set("Last-Modified", RMIResponseCache.convertTimeStamp(jar.lastModified()));
        if ("HEAD".equals(exchange.getRequestMethod()))
        {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(jar.length()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(jar.toPath());
        exchange.sendResponseHeaders(200, body.length);
        send(exchange, body);
    }

    /**
     * The sideband servlet: the body is csr=<url-encoded PEM CSR>, the Authorization header Basic
     * and the Base64 SHA-256 of the services passphrase and that url-encoded CSR.
     */
    private void sign(HttpExchange exchange) throws IOException
    {
        try
        {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String urlEncodedCsr = body.startsWith("csr=") ? body.substring("csr=".length()) : "";
            ChannelConfiguration.load();
            String passphrase = ChannelConfiguration.getServicesPassphrase();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((passphrase + urlEncodedCsr).getBytes());
            if (passphrase == null || !("Basic " + Base64.getEncoder().encodeToString(hash)).equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            byte[] csr = URLDecoder.decode(urlEncodedCsr, "UTF-8").getBytes(StandardCharsets.UTF_8);
            byte[] chain = CertificateUtils.pemEncode(CertGenUtils.processCSR(getCaKeyStore(), CA_PASSWORD, CA_ALIAS, csr, true));
            exchange.sendResponseHeaders(200, chain.length);
            send(exchange, chain);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private synchronized KeyStore getCaKeyStore() throws Exception
    {
        if (m_caKeyStore == null)
        {
            m_caKeyStore = KeyStoreUtil.createEmptyKeyStore(BOUNCY_KEY_STORE_ALGORITHM, BOUNCY_CASTLE_FIPS_PROVIDER.getName());
            CertGenUtils.createKeyPair(m_caKeyStore, CA_PASSWORD, CA_ALIAS, "CN=Sideband CA, O=Soltatra");
        }
        return m_caKeyStore;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException
    {
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static class Provider implements BootstrapableProvider
    {
        public Bootstrapable[] getBootstrapables(String keys) throws RemoteException
        {
            List<Bootstrapable> bootstrapables = new ArrayList<Bootstrapable>();
            for (String key : keys.split(","))
            {
                if (key.trim().length() > 0)
                {
                    try
                    {
                        bootstrapables.add((Bootstrapable) Class.forName(BOOTSTRAPABLE_CLASS).getConstructor(String.class).newInstance(key.trim()));
                    }
                    catch (ReflectiveOperationException e)
                    {
                        throw new RemoteException("No bootstrapable for " + key, e);
                    }
                }
            }
            return bootstrapables.toArray(new Bootstrapable[0]);
        }
    }

    private static class Codebase implements RmiCodebaseProvider
    {
        public URL[] getRmiCodebaseUrls() throws RemoteException
        {
            List<URL> urls = new ArrayList<URL>();
            try
            {
                for (String url : System.getProperty("java.rmi.server.codebase", "").trim().split("\\s+"))
                {
                    if (url.length() > 0)
                    {
                        urls.add(new URL(url));
                    }
                }
            }
            catch (IOException e)
            {
                throw new RemoteException("Bad codebase", e);
            }
            return urls.toArray(new URL[0]);
        }
    }
}
