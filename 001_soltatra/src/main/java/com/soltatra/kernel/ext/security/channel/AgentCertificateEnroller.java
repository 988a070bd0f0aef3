/*
 * Gets the agent's certificate signed by POSTing its PEM-encoded CSR to the console's /sideband
 * servlet over HTTP or HTTPS. System properties choose the scheme and port, and RmiUtils supplies
 * the host. The request carries an Authorization header holding a Base64 SHA-256 digest of the
 * services passphrase followed by the URL-encoded CSR. The response is read in full and
 * PEM-decoded; an empty chain counts as an error. Failures are wrapped in SidebandServletException
 * and then in GeneralSecurityException.
 */
package com.soltatra.kernel.ext.security.channel;

import com.soltatra.cypher.AbstractCertificateEnroller;
import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.CertificateUtils;
import com.soltatra.cypher.ConfigurableProtocolsSocketFactory;
import com.soltatra.kernel.ext.rmi.RmiUtils;
import com.soltatra.kernel.ext.security.MergedTrustStoreCreator;
import com.soltatra.kernel.ext.security.channel.exception.ConnectExceptionWithUrlInfo;
import com.soltatra.kernel.ext.security.channel.exception.SidebandServletException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.util.Base64;

public class AgentCertificateEnroller extends AbstractCertificateEnroller implements
   BouncyCastleFipsProviderEnabled
{
   /**
    * For example, "TLSv1.2 , TLSv1.3" splits into "TLSv1.2" and "TLSv1.3".
    */
   private static final String SPLIT_ON_COMMA_SURROUNDED_BY_WHITE_SPACE = "\\s*,\\s*"; // no capture

   /**
    * Null when the property is unset, and then the socket factory keeps the context's default
    * protocols.
    */
   static final String SIDEBAND_SERVLET_PROTOCOLS =
      System.getProperty("tw.tomcat.protocols", null);

   /**
    * Protocol name passed to SSLContext.getInstance.
    */
   static final String SIDEBAND_SERVLET_HTTPS_CONTEXT =
      System.getProperty("tw.tomcat.context", "TLS");

   /**
    * Integer.getInteger falls back to the default when the property is unset or is not a valid
    * integer.
    */
   static final Integer SIDEBAND_SERVLET_HTTPS_PORT =
      Integer.getInteger("webserver.https.port", 443);

   static final Integer SIDEBAND_SERVLET_HTTP_PORT =
      Integer.getInteger("webserver.http.port", 8080);

   private static final String NO_CERTIFICATE_CHAIN_MESSAGE =
      "While requesting that this agent's certificate be signed, TE Console reported no error, " +
      "but did not return a signed certificate. " +
      "The TE Console may require configuration or the " +
      "specified host and port may be incorrect.";

   /**
    * The same connection object is configured and used by every sign call.
    */
   private final HttpURLConnection sidebandConnection;
   private final String servicesPassphrase;


   /**
    * Lets a caller supply the connection directly instead of opening one from getSidebandUrl.
    */
   AgentCertificateEnroller(HttpURLConnection sidebandConnection, String servicesPassphrase)
   {
      this.sidebandConnection = sidebandConnection;
      this.servicesPassphrase = servicesPassphrase;
   }

   public AgentCertificateEnroller(String servicesPassphrase) throws IOException
   {
      // openConnection only creates the connection object; nothing is sent until the request is
      // made.
      this((HttpURLConnection) getSidebandUrl().openConnection(), servicesPassphrase);
   }

   @Override
   public X509Certificate[] sign(PKCS10CertificationRequest csr) throws GeneralSecurityException
   {
      try
      {
         // This local holds the field's connection, returned after configuring it and writing the
         // request body.
         HttpURLConnection sidebandConnection = createSigningRequestConnection(csr);
         sidebandConnection.connect();
         InputStream sidebandStream = null;
         ByteArrayOutputStream signedCertStream = null;
         try
         {
            sidebandStream = new BufferedInputStream(sidebandConnection.getInputStream());
            signedCertStream = new ByteArrayOutputStream();
            int aByte;
            // Reads until end of stream. The buffered stream keeps single-byte reads from going to
            // the socket one by one.
            while ((aByte = sidebandStream.read()) != -1)
               signedCertStream.write(aByte);
            //Even if TomCat reports that the status is HTTP_OK, it may not return a signed cert chain.
            X509Certificate[] signedCerts = CertificateUtils.pemDecodeX509CertificateArray(
                   signedCertStream.toByteArray());
            // An OK response can still decode to no certificates, and that case is turned into an
            // error.
            if(signedCerts.length < 1)
            {
               throw new CertificateParsingException(NO_CERTIFICATE_CHAIN_MESSAGE);
            }
            return signedCerts;
         }
         catch (Exception e)
         {
            throw new SidebandServletException(sidebandConnection, e);
         }
         finally
         {
            // Any IOException from closing is caught by the outer handler below.
            if (sidebandStream != null)
               sidebandStream.close();
            if (signedCertStream != null)
               signedCertStream.close();
         }
      }
      catch (Exception e)
      {
         // Every failure, including those raised while building the request, reaches the caller as
         // a GeneralSecurityException with the original cause.
         throw new GeneralSecurityException("An error occurred while registering the agent.", e);
      }
   }

   private HttpURLConnection createSigningRequestConnection(PKCS10CertificationRequest csr)
         throws IOException, GeneralSecurityException
   {
      HttpURLConnection sidebandConnection = configureSidebandConnection();

      // The CSR is PEM-encoded, then URL-encoded once. That exact string is both hashed into the
      // header and sent as the body value.
      String urlEncodedCsr = URLEncoder.encode(new String(CertificateUtils.pemEncode(csr)), "UTF-8");
      String authHash = createAuthHash(urlEncodedCsr);
      // The header value is "Basic " followed by the digest from createAuthHash, not a
      // user:password pair.
      sidebandConnection.setRequestProperty("Authorization", "Basic " + authHash);
      sidebandConnection.setRequestMethod("POST");
      // setDoOutput must be set before getOutputStream can be called.
      sidebandConnection.setDoOutput(true);
      try
      {
         OutputStream os = sidebandConnection.getOutputStream();
         // Writes the body as the single form field csr=<encoded CSR>.
         os.write(URLEncoder.encode("csr", "UTF-8").getBytes());
         os.write("=".getBytes());
         os.write(urlEncodedCsr.getBytes());
         return sidebandConnection;
      }
      catch (IOException e)
      {
         // An IOException while opening the body stream is rethrown with the URL and the operation
         // name.
         throw new ConnectExceptionWithUrlInfo(sidebandConnection.getURL(), "certificate signing", e);
      }
   }

   private HttpURLConnection configureSidebandConnection() throws IOException
   {
      try
      {
         // Only https connections get the custom socket factory; http connections are left
         // unchanged. For an https URL the JDK's connection is an HttpsURLConnection, which is
         // what this cast relies on.
         if (sidebandConnection.getURL().getProtocol().equals("https"))
         {
            HttpsURLConnection secureSidebandConnection = (HttpsURLConnection)sidebandConnection;
            secureSidebandConnection.setSSLSocketFactory(configureSidebandSocketFactory());
         }

         return sidebandConnection;
      }
      catch (GeneralSecurityException e)
      {
         // Converted so the method fits the IOException-only signature.
         throw new IOException(e);
      }
   }

   /**
    * The console is authenticated by its certificate, which the product's merged trust store
    * (the JRE's, the customer's and the web server's certificates) must hold. The sockets keep
    * the context's default cipher suites.
    */
   private SSLSocketFactory configureSidebandSocketFactory() throws GeneralSecurityException, IOException
   {
      SSLContext ctx = SSLContext.getInstance(SIDEBAND_SERVLET_HTTPS_CONTEXT);
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // Server certificates are checked against the merged trust store.
      trustManagerFactory.init(new MergedTrustStoreCreator().getKeyStore());
      // Null key managers mean no client certificate is offered; a null SecureRandom selects the
      // default.
      ctx.init(null, trustManagerFactory.getTrustManagers(), null);
      SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();

      // Protocols are restricted only when tw.tomcat.protocols is set.
      if (SIDEBAND_SERVLET_PROTOCOLS != null)
      {
         sslSocketFactory = new ConfigurableProtocolsSocketFactory(sslSocketFactory, getProtocols());
      }

      return sslSocketFactory;

   }

   private String[] getProtocols()
   {
      return SIDEBAND_SERVLET_PROTOCOLS.split(SPLIT_ON_COMMA_SURROUNDED_BY_WHITE_SPACE);
   }

   private String createAuthHash(String urlEncodedCsr) throws IOException, GeneralSecurityException
   {
      String authString = servicesPassphrase + urlEncodedCsr;
      // BOUNCY_CASTLE_FIPS_PROVIDER comes from the BouncyCastleFipsProviderEnabled interface.
      MessageDigest md = MessageDigest.getInstance("SHA-256", BOUNCY_CASTLE_FIPS_PROVIDER);
      // getBytes with no argument uses the platform default charset.
      byte[] hash = md.digest(authString.getBytes());
      return Base64.getEncoder().encodeToString(hash);
   }

   static URL getSidebandUrl() throws MalformedURLException {
      return new URL(getSidebandUrlScheme() +
                     RmiUtils.getTwServerHostSuitableForUrl() +
                     ":" +
                     getSidebandUrlPort() +
                     "/sideband");
   }

   private static Integer getSidebandUrlPort()
   {
      return shouldUseHttpsForSidebandCertificateSigning() ?
             SIDEBAND_SERVLET_HTTPS_PORT : SIDEBAND_SERVLET_HTTP_PORT;
   }

   private static String getSidebandUrlScheme()
   {
      return shouldUseHttpsForSidebandCertificateSigning() ? "https://" : "http://";
   }

   private static boolean shouldUseHttpsForSidebandCertificateSigning()
   {
      // Boolean.valueOf is true only for "true", in any letter case; any other value means plain
      // HTTP.
      return Boolean.valueOf(System.getProperty("tw.te.crypto.useHttpsForSidebandCertificateSigning", "false"));
   }
}
