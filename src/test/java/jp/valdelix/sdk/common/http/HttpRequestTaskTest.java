package jp.valdelix.sdk.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;
import jp.obririx.unity.valdelix.plugin.GameHost;
import jp.valdelix.sdk.common.AdConfig.AdEnvironment;

import org.apache.http.auth.AuthScope;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cookies: saved (encrypted) for the request's host after a text reply, sent back only there. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {
    private AdServer server;
    private SharedPreferences jar;

    @Before
    public void setUp() {
        server = GameHost.server();
        GameHost.initializedPlugin(GameHost.startGame(null));
        // The jar is cleared here, so every cookie a test sees comes from its own requests.
        jar = RuntimeEnvironment.getApplication().getSharedPreferences("rules_cookie_jar", Context.MODE_PRIVATE);
        jar.edit().clear().commit();
    }

    private ApiClient client() {
        return new ApiClient(5000, 5000, jar, AdEnvironment.SANDBOX);
    }

    /** Runs the request and returns what the handler got: the JSON, or the failure. */
    private static Object await(java.util.function.Consumer<AsyncCallback> request) {
        final Object[] result = new Object[1];
        request.accept(new JsonResponseHandler() {
            protected void onSuccess(JSONObject response) {
                result[0] = response;
            }

            protected void onFailure(Throwable error, JSONObject errorResponse) {
                result[0] = error;
            }
        });
        GameHost.await(() -> result[0] != null);
        assertNotNull("no reply", result[0]);
        return result[0];
    }

    private boolean loggedIn(String base) throws Exception {
        // The cast turns a failed request into a ClassCastException, which fails the test.
        JSONObject reply = (JSONObject) await(h -> client().get(base + "/recommend/login_check", null, h));
        return reply.getBoolean("login_status");
    }

    @Test
    public void cookieOfATextReplyIsSavedForItsHostAndSentOnlyThereBinaryRepliesKeepNone() throws Exception {
        String localhost = server.getBaseUrl();
        final byte[][] bytes = new byte[1][];
        // The reply comes back through onBytes; the empty onSuccess and onFailure leave nothing
        // else to record.
        client().executeGet(localhost + "/recommend/login", null, false, new AsyncCallback() {
            protected void onBytes(byte[] body) {
                bytes[0] = body;
            }

            protected void onSuccess(String response) {
            }

            protected void onFailure(Throwable error, String content) {
            }
        }, true);
        GameHost.await(() -> bytes[0] != null);
        assertTrue(new String(bytes[0]).contains("Logged in"));
        // After the bytes reply the jar holds no cookie, so the next check reports no login.
        assertEquals("", HttpRequestTask.loadCookies(jar, "localhost"));
        assertEquals(false, loggedIn(localhost));

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("udid", "rules-cookie"));
        JSONObject login = (JSONObject) await(h -> client().post(localhost + "/recommend/login", params, h));
        assertTrue(login.getBoolean("status"));
        String stored = HttpRequestTask.loadCookies(jar, "localhost");
        // Cookies come back from the jar as name=value pairs, each ended by ';'.
        assertTrue(stored, stored.matches("sid=[0-9a-f]+;"));
        assertEquals("", HttpRequestTask.loadCookies(jar, "127.0.0.1"));

        assertTrue("the saved cookie goes back to its host", loggedIn(localhost));
        // The same server and port under another host name gets no cookie, so it reports no login.
        assertEquals("and only there", false, loggedIn("http://127.0.0.1:" + server.getPort()));
    }

    @Test
    public void noCredentialsAreOfferedOverPlainHttp() throws Exception {
        ApiClient client = client();
        await(h -> client.get(server.getBaseUrl() + "/recommend/login_check", null, h));
        // httpClient is private, so reflection reads the DefaultHttpClient that the finished
        // request used.
        Field httpClient = ApiClient.class.getDeclaredField("httpClient");
        httpClient.setAccessible(true);
        assertNull(((DefaultHttpClient) httpClient.get(client)).getCredentialsProvider()
                .getCredentials(new AuthScope("localhost", server.getPort())));
    }
}
