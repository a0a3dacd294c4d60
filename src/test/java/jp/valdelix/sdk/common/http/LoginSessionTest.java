package jp.valdelix.sdk.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.function.Supplier;

import adserver.AdServer;
import jp.obririx.unity.valdelix.plugin.GameHost;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.SdkModule.AdType;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.adid.AesCrypto;
import jp.valdelix.sdk.common.adid.SdkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** startSession: the login check (LA2) first, the login (LA1) only when there is no session. */
@RunWith(RobolectricTestRunner.class)
public class LoginSessionTest {
    private AdServer server;

    @Before
    public void setUp() {
        server = GameHost.server();
        GameHost.initializedPlugin(GameHost.startGame(null));
    }

    private static Object startSession(AdType type) {
        // Waits until the listener has reported a value or an error and returns it.
        final Object[] result = new Object[1];
        new LoginSession(type).startSession(new ResultListener() {
            public void onSuccess(Object value) {
                result[0] = value;
            }

            public void onError(Throwable error) {
                result[0] = error;
            }
        });
        GameHost.await(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void checkThenLoginKeepsTheSessionCookieOfTheHost() {
        // 127.0.0.1 is the same server under another host name: the recommend jar has no
        // cookie for it yet, so the check fails and the session logs in.
        SharedPreferences jar = SdkUtils.getPreferences(AdType.SDK_RECOMMEND);
        // The jar's cookie key is computed with the same encryption call, so its original value
        // can be saved and written back afterwards.
        String cookieKey = AesCrypto.encrypt("cookie0519", "cookie");
        String saved = jar.getString(cookieKey, null);
        // The supplier reads the jar again on each call, so each get shows the cookie as it stands
        // then.
        Supplier<String> sid = () -> HttpRequestTask.loadCookies(jar, "127.0.0.1");
        String base = System.getProperty("valdelix.baseUrl");
        // Same server, other host name: requests now go to a host the jar has no cookie for.
        System.setProperty("valdelix.baseUrl", "http://127.0.0.1:" + server.getPort());
        try {
            // Marked started, so the first call runs the check before deciding to log in.
            AppSettings.setSessionStarted(AdType.SDK_RECOMMEND, true);
            // The LA2 count taken before the call shows whether a check was made during it.
            int checks = server.count("LA2");
            assertEquals(Boolean.TRUE, startSession(AdType.SDK_RECOMMEND));
            String first = sid.get();
            assertTrue(first, first.startsWith("sid="));
            assertTrue("checked before logging in", server.count("LA2") > checks);

            assertEquals(Boolean.TRUE, startSession(AdType.SDK_RECOMMEND));
            assertEquals("the kept cookie passes the check: no new login", first, sid.get());

            // a session not marked as started logs in without relying on the cookie
            AppSettings.setSessionStarted(AdType.SDK_RECOMMEND, false);
            assertEquals(Boolean.TRUE, startSession(AdType.SDK_RECOMMEND));
            // A new login replaces the cookie, so the sid differs from the first, and the started
            // flag is set again.
            assertNotEquals(first, sid.get());
            assertTrue(AppSettings.isSessionStarted(AdType.SDK_RECOMMEND));
        } finally {
            System.setProperty("valdelix.baseUrl", base);
            // Writing back a null value removes the entry, which returns a jar that had no cookie
            // to that state.
            jar.edit().putString(cookieKey, saved).commit();
        }
    }

    @Test
    public void loginForATypeWithoutLoginEndpointFails() {
        // The session fails with the type-mismatch message and leaves the type not marked started.
        Object result = startSession(AdType.SDK_ANALYSIS);
        assertTrue(String.valueOf(result), result instanceof ValdelixException);
        assertEquals("SDK type mismatch", ((Throwable) result).getMessage());
        assertEquals(false, AppSettings.isSessionStarted(AdType.SDK_ANALYSIS));
    }
}
