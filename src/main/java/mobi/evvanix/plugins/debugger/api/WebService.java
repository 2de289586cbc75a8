/*
 * Sends HTTP POST requests through one Apache HttpClient, built in the constructor and kept for
 * the object's life. Local-server calls add client-id and credential headers, encrypt the body
 * with the server's pairing key and decrypt the reply; the local login call encrypts with the auth
 * secret instead. The other webPost variants send form, JSON or multipart bodies. Their cookie
 * goes either into the client's cookie store through setCookieHeader or out as a raw Cookie
 * header. They return the body as text, a stream or a decoded Bitmap, and most failures are logged
 * and turned into a null return.
 */
package mobi.evvanix.plugins.debugger.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.DebuggerConfig;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.model.LocalServer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class WebService {

    /**
     * 30,000 ms to open a connection and 300,000 ms (five minutes) of socket inactivity while
     * waiting for data; both are applied in getHttpClient.
     */
    private final int CONNECTION_TIMEOUT = 30 * 1000;
    private final int RESPONSE_TIMEOUT = 300 * 1000;
    /**
     * Shared by every request, so a cookie store set by setCookieHeader stays on it for later
     * calls.
     */
    private HttpClient mHttpClient;
    private Context mContext;

    public WebService(Context context) {
        mContext = context;
        mHttpClient = getHttpClient();
    }

    /**
     * Same as the three-argument form, with no request body.
     */
    public byte[] webPostLocal(String url, LocalServer server){
        return webPostLocal(url, server, null);
    }

    /**
     * Returns null when postToLocal fails. The body is read as text whatever the HTTP status. An
     * empty body comes back as an empty array without decryption, and any other text is decrypted
     * with the server's pairing key.
     */
    public byte[] webPostLocal(String url, LocalServer server, byte[] data) {

        HttpResponse response = postToLocal(url, server, data);
        if(response == null){
            return null;
        }

        // If reading the entity throws, this stays null and is passed to decryptByPairingKey as
        // is.
        String entityString = null;
        try {
            entityString = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            if(e.getMessage() != null){
                Log.e("Evvanix", e.getMessage());
            }else{
                Log.e("Evvanix", e.getClass().toString());
            }
        }

        if ("".equals(entityString)){
            return "".getBytes();
        }
        
        // decrypt response string
        return server.decryptByPairingKey(entityString);
    }

    /**
     * Builds the authenticated request and returns the raw response, whatever its status. It
     * returns null if encoding the encrypted body fails or if execute throws. No body is sent when
     * data is null.
     */
    public HttpResponse postToLocal(String url, LocalServer server, byte[] data) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("X-Evvanix-Client-Id-Hash", DebuggerConfig.getClientIdHash(mContext));
        httpPost.setHeader("X-Evvanix-Client-Credential", server.getClientCredential());

        if (data != null) {
            // encrypt request data
            try {
                httpPost.setEntity(new StringEntity(server.encryptByPairingKey(data)));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }

        HttpResponse response;
        try {
            response = mHttpClient.execute(httpPost);
        } catch (Exception e) {
            if(e.getMessage() != null){
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getMessage());
            }else{
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getClass().toString());
            }

            return null;
        }

        return response;
    }
    
    /**
     * Login variant: it names the secret by its hash in the X-OTP-Hash header and encrypts with
     * the auth secret, not the pairing key. The body text is returned without decryption, or null
     * on any exception.
     */
    public String webPostForLocalLogin(String url, LocalServer server, byte[] data){
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("X-OTP-Hash", server.getAuthSecretHash());
            httpPost.setEntity(new StringEntity(server.encryptByAuthSecret(data)));

            HttpResponse response = mHttpClient.execute(httpPost);
            if(response == null){
                return null;
            } else {
                return EntityUtils.toString(response.getEntity());
            }
            
        } catch (Exception e) {
            if(e.getMessage() != null){
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getMessage());
            }else{
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getClass().toString());
            }
            return null;
        }
    }

    /**
     * Form post that stores the session and API token headers of the response through
     * LoginHistoryManager before reading the body.
     */
    public String webPost(String url, List<NameValuePair> params) {
        String responseString = null;
        HttpResponse response = null;

        HttpPost httpPost = new HttpPost(url);
        try {
            if (params != null) httpPost.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            Log.e("Evvanix", e.getMessage());
        }

        try {
            response = mHttpClient.execute(httpPost);

            // save session
            Header session = response.getFirstHeader("X-Evvanix-Param-Session");
            Header apitoken = response.getFirstHeader("X-Evvanix-Param-Api-Token");
            // If either header is absent, getFirstHeader returns null and getValue throws into the
            // catch below, so nothing is saved, though the body is still read.
            LoginHistoryManager.saveLastLoginTokens(mContext, session.getValue(), apitoken.getValue());

        } catch (Exception e) {
            // When execute throws, this message is what the method returns: response stays null,
            // the read below throws and is caught, and responseString is left unchanged.
            responseString = e.getMessage();
            if(e.getMessage() != null){
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getMessage());
            }else{
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getClass().toString());
            }
        }

        try {
            responseString = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            if(e.getMessage() != null){
                Log.e("Evvanix", e.getMessage());
            }else{
                Log.e("Evvanix", e.getClass().toString());
            }
        }

        return responseString;
    }

    /**
     * Form post with an optional "name=value" cookie; returns the body text, or null if the
     * request or the read fails.
     */
    public String webPost(String url, List<NameValuePair> params, String cookieId) {

        HttpPost httpPost = new HttpPost(url);

        if (cookieId != null) {
            // The cookie goes into a new store on the shared client rather than onto this request,
            // so it is also offered on later requests to matching hosts.
            setCookieHeader(cookieId);
        }

        try {
            if (params != null) httpPost.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            Log.e("Evvanix", e.getMessage());
        }

        HttpResponse response;
        try {
            response = mHttpClient.execute(httpPost);
        } catch (Exception e) {
            if(e.getMessage() != null){
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getMessage());
            }else{
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getClass().toString());
            }

            return null;
        }

        String responseString;
        try {
            responseString = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            if(e.getMessage() != null){
                Log.e("Evvanix", e.getMessage());
            }else{
                Log.e("Evvanix", e.getClass().toString());
            }
            return null;
        }

        return responseString;
    }

    /**
     * Returns the raw response stream, which the caller has to consume and close. Exceptions from
     * the request and from reading the entity reach the caller.
     */
    public InputStream openInputStreamForWebPostByteArray(String url, List<NameValuePair> params, String cookieId) throws Exception {

        HttpPost httpPost = new HttpPost(url);

        if (cookieId != null) {
            setCookieHeader(cookieId);
        }

        try {
            if (params != null) httpPost.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            Log.e("Evvanix", e.getMessage());
        }

        HttpResponse response=null;
        try {
            response = mHttpClient.execute(httpPost);
        } catch (Exception e) {
            if(e.getMessage() != null){
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getMessage());
            }else{
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getClass().toString());
            }
            // Logged and rethrown so the caller sees the original exception.
            throw e;
        }

        // The entity is not buffered, so the stream reads straight from the connection.
        return response.getEntity().getContent();
    }

    /**
     * JSON post in UTF-8; cookieId is sent verbatim as the Cookie header rather than through the
     * cookie store. Returns null if the request or the read fails, because reading from a null
     * response throws into the catch.
     */
    public String webPost(String url, String jsonString, String cookieId) {
        HttpResponse response=null;
        HttpPost httpPost = new HttpPost(url);
        String responseString = null;

        if (cookieId != null) {
            httpPost.setHeader("Cookie", cookieId);
        }

        if(jsonString != null){
            try {
                httpPost.setEntity(new StringEntity(jsonString, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            response = mHttpClient.execute(httpPost);
        } catch (Exception e) {
            if(e.getMessage() != null){
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getMessage());
            }else{
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getClass().toString());
            }
        }
        try {
            responseString = EntityUtils.toString(response.getEntity());

        } catch (Exception e) {
            if(e.getMessage() != null){
                Log.e("Evvanix", e.getMessage());
            }else{
                Log.e("Evvanix", e.getClass().toString());
            }
        }
        return responseString;
    }


    /**
     * Sends a prepared multipart entity and returns the body text. The raw Cookie header handling
     * and the null result on failure work as in the JSON variant.
     */
    public String webPostImage(String url, MultipartEntity entity, String cookieId){
        HttpResponse response = null;
        HttpPost httpPost = new HttpPost(url);
        String responseString = null;

        if (cookieId != null) {
            httpPost.setHeader("Cookie", cookieId);
        }

        if (entity != null) httpPost.setEntity(entity);

        try {
            response = mHttpClient.execute(httpPost);
        } catch (Exception e) {
            if(e.getMessage() != null){
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getMessage());
            }else{
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getClass().toString());
            }
        }

        try {
            responseString = EntityUtils.toString(response.getEntity());

        } catch (Exception e) {
            if(e.getMessage() != null){
                Log.e("Evvanix", e.getMessage());
            }else{
                Log.e("Evvanix", e.getClass().toString());
            }
        }

        return responseString;
    }

    /**
     * Form post whose response is decoded as an image; returns null if the request, the read or
     * the decoding fails.
     */
    public Bitmap webPostImage(String url, List<NameValuePair> params, String cookieId) {
        HttpResponse response = null;
        HttpPost httpPost = new HttpPost(url);
        Bitmap bitmap = null;

        if (cookieId != null) {
            httpPost.setHeader("Cookie", cookieId);
        }

        try {
            if (params != null) httpPost.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            Log.e("Evvanix", e.getMessage());
        }

        try {
            response = mHttpClient.execute(httpPost);
        } catch (Exception e) {
            if(e.getMessage() != null){
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getMessage());
            }else{
                Log.e("Evvanix", "mHttpClient.execute(httpPost) Exception: " + e.getClass().toString());
            }
        }

        try {
            HttpEntity entity = response.getEntity();
            // Buffers the whole body in memory before decoding, so the stream no longer depends on
            // the connection.
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            InputStream is = bufHttpEntity.getContent();

            // BitmapFactory returns null when the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeStream(is);

        } catch (Exception e) {
            if(e.getMessage() != null){
                Log.e("Evvanix", e.getMessage());
            }else{
                Log.e("Evvanix", e.getClass().toString());
            }
        }

        return bitmap;
    }

    /**
     * Builds a client with the timeouts, HTTP/1.1, UTF-8 content charset and a thread-safe
     * connection manager, so concurrent calls can share it. http uses port 80; https uses port 443
     * with the default SSL factory and browser-compatible host checking.
     */
    private HttpClient getHttpClient() {
        HttpClient client;

        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, RESPONSE_TIMEOUT);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            // If any setup step throws, a plain default client is used, without these timeouts or
            // the thread-safe connection manager.
            client = new DefaultHttpClient();
        }
        return client;
    }

    /**
     * Turns "name=value" into a cookie for the base domain and its subdomains, and installs it as
     * the client's only cookie. Example: "sid=abc" gives name sid and value abc; "a=b=c" keeps
     * only b as the value; text with no "=" changes nothing.
     */
    private void setCookieHeader(String cookieId) {
        // set cookie
        String[] split = cookieId.split("=");
        if (split.length < 2) return;

        String key = split[0];
        String value = split[1];

        CookieStore cookieStore = new BasicCookieStore();
        BasicClientCookie cookie = new BasicClientCookie(key, value);
        // The leading dot makes the cookie match subdomains such as the ide. host built by
        // getBaseUrl.
        cookie.setDomain("."+getBaseDomain());
        cookie.setPath("/");
        cookieStore.addCookie(cookie);

        ((AbstractHttpClient) mHttpClient).setCookieStore(cookieStore);
    }

    /**
     * Read from the app's string resources on each call.
     */
    public String getBaseDomain() {
        return mContext.getResources().getString(R.string.evvanix_debugger_plugin_endpoint_base_domain);
    }

    public String getBaseUrl() {
        return "https://ide." + getBaseDomain();
    }

}
