/*
 * Runs one HTTP request on a caller-supplied DefaultHttpClient and reports the result to an
 * AsyncCallback, carrying cookies across requests through SharedPreferences. Construction loads
 * the stored cookies for the request's host into the client's cookie store. run executes the
 * request, reads a 200 response as text or as raw bytes, and passes it to postSuccess or
 * postBytes. After a text response the client's cookies are written back for that host, and any
 * failure goes to failWithResponse. The stored cookie data is a JSON object keyed by host; both
 * its preference key and its value pass through AesCrypto.
 */
package jp.valdelix.sdk.common.http;

import android.content.SharedPreferences;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.valdelix.sdk.common.adid.AesCrypto;
import jp.valdelix.sdk.common.adid.AppLog;

public class HttpRequestTask implements Runnable {
    public enum HttpMethod {
        GET, POST
    }

    private SharedPreferences preferences;
    private DefaultHttpClient httpClient;
    private HttpUriRequest request;
    private AsyncCallback callback;
    private boolean binaryResponse;

    /**
     * Same as the other constructor with binaryResponse false; cookies are applied here, so they
     * are in the client's store before run executes the request.
     */
    public HttpRequestTask(SharedPreferences prefs, DefaultHttpClient httpClient, HttpUriRequest request,
            AsyncCallback callback) {
        this.httpClient = httpClient;
        this.request = request;
        this.callback = callback;
        this.preferences = prefs;
        this.binaryResponse = false;
        applyCookies(this.httpClient, this.request.getURI().getHost());
    }

    public HttpRequestTask(SharedPreferences prefs, DefaultHttpClient httpClient, HttpUriRequest request,
            AsyncCallback callback, boolean binaryResponse) {
        this.httpClient = httpClient;
        this.request = request;
        this.callback = callback;
        this.preferences = prefs;
        this.binaryResponse = binaryResponse;
        applyCookies(this.httpClient, this.request.getURI().getHost());
    }

    /**
     * Returns the host's stored cookies as one string with a semicolon after each entry, e.g. a
     * stored array ["a=1","b=2"] gives "a=1;b=2;". Null prefs, no stored value, a null decrypt
     * result or no entry for the host all give an empty string. A JSON error is logged, and
     * whatever was built so far is returned.
     */
    public static String loadCookies(SharedPreferences prefs, String host) {
        String cookieString = "";
        if (prefs == null) {
            return cookieString;
        }
        String crypted = prefs.getString(cookieKey(), null);
        String json = null;
        if (crypted != null) {
            json = AesCrypto.decrypt("cookie0519", crypted);
        }
        if (json != null) {
            try {
                JSONObject cookiejson = new JSONObject(json);
                if (!cookiejson.isNull(host)) {
                    JSONArray cookies = cookiejson.getJSONArray(host);
                    for (int i = 0; i < cookies.length(); i++) {
                        String cookie = cookies.getString(i);
                        cookieString = cookieString + cookie + ";";
                    }
                }
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }
        return cookieString;
    }

    /**
     * Collects every cookie in the client's store as name=value and files them all under the
     * request's host, whatever their own domain. The JSON object is built fresh, so each save
     * replaces any previously stored hosts with this single entry.
     */
    private synchronized void saveCookies() {

        org.apache.http.client.CookieStore cookieStore = this.httpClient.getCookieStore();
        if (cookieStore != null) {
            List<org.apache.http.cookie.Cookie> cookies = cookieStore.getCookies();
            JSONArray cookiearray = new JSONArray();
            if (!cookies.isEmpty()) {
                for (int i = 0; i < cookies.size(); i++) {
                    org.apache.http.cookie.Cookie cookie = cookies.get(i);
                    cookiearray.put(cookie.getName() + "=" + cookie.getValue());
                }
            }
            JSONObject cookiejson = new JSONObject();
            try {
                cookiejson.put(this.request.getURI().getHost(), cookiearray);
            } catch (JSONException e) {
                AppLog.logException(e);
            }

            if (cookiejson != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(cookieKey(), AesCrypto.encrypt("cookie0519", cookiejson.toString()));
                editor.commit();
            }
        }
    }

    /**
     * Parses the loadCookies string and adds each entry to the client's store with the host as
     * domain and path /. String.split drops the empty piece after the final semicolon. Entries of
     * two characters or fewer are skipped, so "a=" is dropped while "a=1" becomes cookie a with
     * value 1; an entry without '=' gets an empty value.
     */
    private synchronized void applyCookies(DefaultHttpClient httpClient, String host) {
        CookieStore cookieStore = httpClient.getCookieStore();
        String cookies = loadCookies(preferences, host);
        String cookielist[] = cookies.split(";");

        for (int i = 0; i < cookielist.length; i++) {

            if (cookielist[i].length() > 2) {
                // limit of 2 keeps any '=' inside the value
                String cookie[] = cookielist[i].split("=", 2);
                String name = cookie[0].trim();
                String value = cookie.length > 1 ? cookie[1].trim() : "";

                BasicClientCookie c = new BasicClientCookie(name, value);
                c.setDomain(host);
                c.setPath("/");
                cookieStore.addCookie(c);
            }
        }
        this.httpClient.setCookieStore(cookieStore);
    }

    /**
     * loadCookies and saveCookies both look up the stored value under whatever this returns.
     */
    private static final String cookieKey() {
        return AesCrypto.encrypt("cookie0519", "cookie");
    }

    @Override
    public void run() {
        try {
            if (this.binaryResponse) {
                byte[] bytes = httpClient.execute(request, new ResponseHandler<byte[]>() {
                    // A non-200 status becomes HttpResponseException with that status. Other
                    // exceptions are logged and rewrapped with status 500, and a null response
                    // also ends as a 500.
                    public byte[] readBytes(final HttpResponse response) throws HttpResponseException {
                        try {
                            if (response != null) {
                                final StatusLine statusLine = response.getStatusLine();
                                if (statusLine.getStatusCode() != 200) {
                                    throw new HttpResponseException(statusLine.getStatusCode(),
                                            statusLine.getReasonPhrase() + " " + request.getURI());
                                }
                                return EntityUtils.toByteArray(response.getEntity());
                            }
                        } catch (Exception e) {
                            AppLog.d("ValdelixHttpRequest.run: " + request.getURI().toString());
                            AppLog.logException(e);
                            throw e instanceof HttpResponseException ? (HttpResponseException) e : new HttpResponseException(500, e.toString());
                        }
                        throw new HttpResponseException(500, "response is null " + request.getURI());
                    }

                    public byte[] handleResponse(final HttpResponse response) throws HttpResponseException {
                        return readBytes(response);
                    }
                });
                // Binary responses are posted without saving cookies.
                callback.postBytes(bytes);
            } else {
                String json = httpClient.execute(request, new ResponseHandler<String>() {
                    public String readString(final HttpResponse response) throws HttpResponseException {
                        try {
                            if (response == null) {
                                throw new HttpResponseException(500, "response is null");
                            }
                            final StatusLine statusLine = response.getStatusLine();
                            if (statusLine.getStatusCode() != 200) {
                                throw new HttpResponseException(statusLine.getStatusCode(),
                                        statusLine.getReasonPhrase());
                            }
                            // UTF-8 is used when the entity declares no charset.
                            String json = EntityUtils.toString(response.getEntity(), "UTF-8");
                            AppLog.d(json);
                            return json;
                        } catch (Exception e) {
                            AppLog.d("ValdelixHttpRequest.run: " + request.getURI().toString());
                            AppLog.logException(e);
                            throw e instanceof HttpResponseException ? (HttpResponseException) e : new HttpResponseException(500, e.toString());
                        }
                    }

                    public String handleResponse(final HttpResponse response) throws HttpResponseException {
                        return readString(response);
                    }
                });
                // Cookies are stored before postSuccess, so they are in preferences by the time
                // the callback is told.
                saveCookies();
                callback.postSuccess(json);
            }
        } catch (Exception e) {
            // Every exception, including the handlers' HttpResponseException, is reported with a
            // null response.
            AppLog.logException(e);
            callback.failWithResponse(e, null);
        } finally {
            // Runs after every outcome and shuts down the client's connection manager, so a client
            // passed in should not be reused for later requests.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
