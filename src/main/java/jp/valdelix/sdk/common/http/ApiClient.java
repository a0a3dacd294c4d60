/*
 * Sends HTTP GET and POST requests in the background for one ad type. Each ApiClient owns one
 * DefaultHttpClient over a thread-safe connection manager (plain http on port 80, https from
 * createHttpsScheme) and a cached thread pool. Every request becomes an HttpRequestTask submitted
 * to that pool with the client, the preferences and the caller's AsyncCallback. GET URLs are
 * assembled by UrlBuilder.buildUrl, while POST bodies are form-encoded with cr and format added.
 * create builds an instance from the AppSettings timeouts and environment and the ad type's
 * preferences.
 */
package jp.valdelix.sdk.common.http;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import jp.valdelix.sdk.common.AdConfig;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.SdkModule.AdType;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.SdkUtils;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApiClient {
    private ThreadPoolExecutor executor;
    private DefaultHttpClient httpClient;
    private SharedPreferences prefs;

    /**
     * Reads the cookies HttpRequestTask stored for a host in the preferences for this ad type.
     */
    public static String getStoredValue(AdType adType, String host)
    {
    	return HttpRequestTask.loadCookies(SdkUtils.getPreferences(adType), host);
    }


    /**
     * Registers https on port 443 with the default SSLSocketFactory. If an exception is thrown, it
     * is logged and null is returned.
     */
    private Scheme createHttpsScheme(final AdConfig.AdEnvironment env) {
        Scheme scheme = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
                scheme = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return scheme;
    }

    public static ApiClient create(AdType adType) {
        return new ApiClient(AppSettings.getConnectionTimeout(), AppSettings.getSocketTimeout(), SdkUtils.getPreferences(adType), AppSettings.getEnvironment());
    }

    public ApiClient(int connectionTimeout, int socketTimeout, SharedPreferences prefs, AdConfig.AdEnvironment env) {
        this.prefs = prefs;
        // SSL setting
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(createHttpsScheme(env));
        // set General Parameters
        HttpParams paramsGeneral = new BasicHttpParams();
        // The User-Agent header comes from the platform's http.agent system property.
        paramsGeneral.setParameter("http.useragent", System.getProperty("http.agent"));
        // Timeout
        HttpConnectionParams.setConnectionTimeout(paramsGeneral, connectionTimeout);
        // Both timeouts are in milliseconds, as HttpConnectionParams expects; the socket buffer is
        // 4096 bytes.
        HttpConnectionParams.setSoTimeout(paramsGeneral, socketTimeout);
        HttpConnectionParams.setSocketBufferSize(paramsGeneral, 1024 * 4);
        // Create an HttpClient with the ThreadSafeClientConnManager.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(paramsGeneral, schemeRegistry);
        // HttpClientSetup
        httpClient = new DefaultHttpClient(cm, paramsGeneral);
        
        // With a cached pool, requests run in parallel on new or reused idle threads, so their
        // callbacks may complete in any order.
        executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
    }

    /**
     * Shortcut for executeGet with cr and format appended and binaryResponse false.
     */
    public void get(final String path, List<BasicNameValuePair> params, AsyncCallback callback) {
    	executeGet(path, params, true, callback, false);
    }

    /**
     * GET リクエストを送信
     *
     * @param path : リクエスト先 URL
     * @param params : パラメータ
     * @param addCommonParams : cr, format パラメータを末尾に付加する
     * @param callback : コールバック
     * @param binaryResponse : RequestTask に渡すオプション
     */
    public void executeGet(final String path, List<BasicNameValuePair> params, boolean addCommonParams, AsyncCallback callback, boolean binaryResponse) {
    	
    	// An empty path, or the literal string "null", returns without ever calling the callback.
    	if (TextUtils.isEmpty(path) || path.equals("null")) {
    		return;
    	}

            // buildUrl does not encode names or values, so params must already be encoded, for
            // example by buildCommonParams(true).
            StringBuilder url = UrlBuilder.buildUrl(path, addCommonParams, params);

            AppLog.logWithPrefix(url.toString());
	            // Credentials are offered only to the SDK's own server over HTTPS, set on the shared
	            // client for its host and port.
	            HttpGet httpRequest = new HttpGet(new String(url));
	            URI uri = httpRequest.getURI();
	            if ("https".equals(uri.getScheme()) && TextUtils.equals(uri.getHost(), URI.create(AppSettings.getEnvironment().getBaseUrl()).getHost())) {
	                UsernamePasswordCredentials creds = new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD");
	                AuthScope authScope = new AuthScope(uri.getHost(), uri.getPort());
	                httpClient.getCredentialsProvider().setCredentials(authScope, creds);
	            }
	            HttpRequestTask task = new HttpRequestTask(prefs, httpClient, httpRequest, callback, binaryResponse);
	            executor.submit(task);

    }

    public void post(final String path, List<BasicNameValuePair> params, AsyncCallback callback) {

    	// Unlike executeGet, only an empty path is rejected here; in that case the callback is not
    	// called either.
    	if (TextUtils.isEmpty(path) ) {
    		return;
    	}

            HttpPost httpRequest = new HttpPost(path);
            
            // cr and format are appended to the caller's own list, so passing the same list twice
            // adds them twice.
            if (params == null) {
                params = new ArrayList<BasicNameValuePair>();
            }
            params.add(new BasicNameValuePair("cr", "0"));
            params.add(new BasicNameValuePair("format", "json"));
            try {
                // If building the entity fails, the error is logged and the request is still sent,
                // without a body.
                httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            } catch (Exception e) {
                AppLog.logException(e);
            }
            AppLog.logWithPrefix(path);
            for (BasicNameValuePair p : params) {
                AppLog.logWithPrefix(p.getName() + " => " + p.getValue());
            }
            HttpRequestTask task = new HttpRequestTask(prefs, httpClient, httpRequest, callback);
            executor.submit(task);
    }
}
