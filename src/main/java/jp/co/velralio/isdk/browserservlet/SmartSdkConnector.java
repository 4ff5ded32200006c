/*
 * Checks whether a user holds the machine administrator role by posting their credentials to a
 * local HTTPS web API on the gateway host. hasAdminRole calls getRoleType on the newer admin
 * endpoint first, where a 404 is tolerated, then falls back to the older user endpoint.
 * getRoleType builds the JSON body with getCredentialJSON and gets a client from getHttpsClient,
 * which uses the nested socket factory. It then posts the body and reads userRole.roleType from
 * the reply. No state is kept between calls, and every request builds a fresh client.
 */
package jp.co.velralio.isdk.browserservlet;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class SmartSdkConnector {
    private static final String TAG = "SmartSdkConnector";

    private static final String HTTPS_SCHEME = "https";
    private static final String HOST = "gw.machine.address";
    private static final int HTTPS_PORT = 54443;
    private static final String ContentTypeKey = "Content-Type";
    private static final String JSONContentType = "application/json; charset=utf-8";
    /**
     * Applied to both the connect timeout and the socket read timeout, so each phase may wait up
     * to 10000 ms (10 s).
     */
    private static final int MAX_WEB_API_TIMEOUT = 10000; // milli sec

    public SmartSdkConnector() {}

    /**
     * Produces {"credential":{"userID":...,"password":...}} and adds "extCredential" only when it
     * is non-null. On an encoding failure it logs and returns null, which getRoleType turns into
     * an IllegalArgumentException.
     */
    private String getCredentialJSON(String userId, String password, String extCredential) {
        String srcJSON = null;
        Map<String, Object> credentialData = new HashMap<String, Object>();
        Map<String, String> credentialMap = new HashMap<String, String>();
        credentialMap.put("userID", userId);
        credentialMap.put("password", password);
        credentialData.put("credential", credentialMap);
        if (extCredential != null) {
            credentialData.put("extCredential", extCredential);
        }
        try {
            srcJSON = JSON.encode(credentialData);
        } catch (JSONException e) {
            Log.e(TAG, "getCredentialJSON failed", e);
        }
        return srcJSON;
    }

    /**
     * Each call creates a new client with its own connection manager. Its registry holds only the
     * https scheme on port 54443, so only URIs with that scheme can be executed.
     */
    private HttpClient getHttpsClient() throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException,
            UnrecoverableKeyException, KeyManagementException {

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream initialises an empty in-memory store. A KeyStore must be
        // loaded before it is handed to the socket factory.
        trustStore.load(null, null);

        SSLSocketFactory sf = new NoCheckSSLSocketFactory(trustStore);
        sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme(HTTPS_SCHEME, sf, HTTPS_PORT));

        final HttpParams httpParams = new BasicHttpParams();

        final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        return new DefaultHttpClient(cm, httpParams);
    }

    /**
     * Posts the credentials to urlPath and returns the roleType list from a 200 reply. Any other
     * status throws SmartSdkBrowserAuthException. The one exception is a 404 when check404 is
     * true: then it returns null so the caller can try another endpoint.
     */
    List<String> getRoleType(final String urlPath, final String userId, final String password, final String extCredential,
            final boolean check404)
                    throws URISyntaxException,
                    IOException, CertificateException,
                    UnrecoverableKeyException, NoSuchAlgorithmException,
                    KeyStoreException, KeyManagementException,
                    SmartSdkBrowserAuthException {
        if (userId == null || password == null) {
            throw new IllegalArgumentException("getRoleType parameter is null");
        }
        String srcJSON = getCredentialJSON(userId, password, extCredential);
        if (srcJSON == null) {
            throw new IllegalArgumentException(
                    "getRoleType parameter json failed.");
        }

        final HttpPost request = new HttpPost();
        request.setURI(new URI(HTTPS_SCHEME, null, HOST, HTTPS_PORT, urlPath,
                null, null));
        request.addHeader(ContentTypeKey, JSONContentType);
        HttpClient client = getHttpsClient();
        request.setEntity(new StringEntity(srcJSON, "UTF-8"));
        // The timeouts are written into the client's own params after it is built and before
        // execute, so they apply to this request.
        HttpParams httpParams = client.getParams();

        HttpConnectionParams.setConnectionTimeout(httpParams,
                MAX_WEB_API_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams,
                MAX_WEB_API_TIMEOUT);

        HttpResponse response = client.execute(request);

        List<String> roleTypeNameList = null;
        // Example: a body of {"userRole":{"roleType":["machine_administrator"]}} yields a
        // one-element list holding "machine_administrator".
        if (response.getStatusLine().getStatusCode() == 200) {
            String body = new String(EntityUtils.toByteArray(response.getEntity()),
                    "UTF-8");
            Map<String, Object> jsonMap = JSON.decode(body, Map.class);
            Map<String, Object> userMap = (Map<String, Object>) jsonMap
                    .get("userRole");
            roleTypeNameList = (List<String>) userMap.get("roleType");
        } else {
            final int status = response.getStatusLine().getStatusCode();
            // Example: with check404 true, a 404 falls through and null is returned. With check404
            // false, a 404 throws. A 500 throws either way.
            if (!check404 || status != 404) {
                Log.i(TAG,
                        "response[" + response.getStatusLine().getStatusCode()
                        + "]");
                throw new SmartSdkBrowserAuthException(
                        "admin check response status is not 200.["
                                + response.getStatusLine().getStatusCode()
                                + "]");
            }
        }
        return roleTypeNameList;
    }

    /**
     * Returns true only when some role string equals "machine_administrator" exactly and
     * case-sensitively. Otherwise it returns false, or throws if neither endpoint supplies any
     * roles.
     */
    boolean hasAdminRole(final String userId, final String password) throws SmartSdkBrowserAuthException, GeneralSecurityException, IOException,
    URISyntaxException {
        if (userId == null || password == null) {
            throw new IllegalArgumentException("hasAdminRole param is null");
        }
        boolean isAdmin = false;
        Log.i(TAG, "Try CCS new API");
        // The new endpoint is tried with check404 true, so a server without it answers 404 and
        // yields null instead of an exception.
        List<String> roleTypeNameList = getRoleType(
                "/rws/system/auth/adminAuthRequest", userId, password, null,
                true);
        // A null or empty list triggers the fallback to the old endpoint. That call passes
        // check404 false, so any non-200 reply there throws and does not return null.
        if (roleTypeNameList == null || roleTypeNameList.size() <= 0) {
            Log.i(TAG, "Try CCS old API");
            roleTypeNameList = getRoleType("/rws/system/auth/userAuthRequest",
                    userId, password, null, false);
            if (roleTypeNameList == null || roleTypeNameList.size() <= 0) {
                // Reached when the old endpoint answers 200 but with no roles. In that case the
                // user gets an exception instead of a plain false.
                throw new SmartSdkBrowserAuthException("response has not roles");
            }
        }
        // The loop stops at the first match, so duplicates or extra roles in the list do not
        // change the result.
        for (String role : roleTypeNameList) {
            if ("machine_administrator".equals(role)) {
                isAdmin = true;
                break;
            }
        }
        return isAdmin;
    }
    
    /**
     * Supplies the sockets for the https scheme registered in getHttpsClient. Both createSocket
     * overrides take their sockets from mSslContext, not from the superclass's own setup.
     */
    private class NoCheckSSLSocketFactory extends SSLSocketFactory {
        private final SSLContext mSslContext;

        public NoCheckSSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            // The context is built once per factory instance. Because getHttpsClient makes a new
            // factory for every request, each request also gets a new context.
            mSslContext = SSLContext.getInstance("TLS");
            mSslContext.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(
                        X509Certificate[] chain, String authType)
                        throws CertificateException {
                }
                public void checkServerTrusted(
                        X509Certificate[] chain, String authType)
                        throws CertificateException {
                }
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            } }, null);
        }

        /**
         * Returns an unconnected socket, which the connection manager connects itself using the
         * registered port.
         */
        @Override
        public Socket createSocket() throws IOException {
            return mSslContext.getSocketFactory().createSocket();
        }

        /**
         * Layers TLS over an already connected socket to host and port. autoClose decides whether
         * closing the TLS socket also closes the underlying one.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException {
            return mSslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }
    }
}
