/*
 * Tests how JsonResponseHandler routes replies from the test server and how
 * ResultListener.notifyError reports an error. The get helper waits until onFailure has run and
 * checks that the error body passed to it is null, so each of its calls must end in onFailure. A
 * body that does not parse, an error status and an exception thrown inside onSuccess each end
 * there with a distinct exception type. notifyError is checked for running onError on a thread
 * other than the caller's, with the message and an unexpected-error code.
 */
package jp.valdelix.sdk.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;
import jp.obririx.unity.valdelix.plugin.GameHost;
import jp.valdelix.sdk.common.AdConfig.AdEnvironment;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.error.ErrorCode;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Error routing of JsonResponseHandler and ResultListener. */
@RunWith(RobolectricTestRunner.class)
public class JsonResponseHandlerTest {
    private AdServer server;

    @Before
    public void setUp() {
        server = GameHost.server();
        GameHost.initializedPlugin(GameHost.startGame(null));
    }

    /** {"success" or null, the failure, the failure's body}. */
    private Object[] get(String path, final boolean throwOnSuccess) {
        // Slot 0 marks that onSuccess ran, slot 1 holds the failure and slot 2 is "body" only when
        // onFailure got an error body.
        final Object[] got = new Object[3];
        new ApiClient(5000, 5000, RuntimeEnvironment.getApplication().getSharedPreferences("rules_json", 0),
                AdEnvironment.SANDBOX).get(server.getBaseUrl() + path, null, new JsonResponseHandler() {
                    protected void onSuccess(JSONObject response) {
                        got[0] = "success";
                        if (throwOnSuccess) {
                            throw new IllegalStateException("handler bug");
                        }
                    }

                    protected void onFailure(Throwable error, JSONObject errorResponse) {
                        got[1] = error;
                        got[2] = errorResponse == null ? null : "body";
                    }
                });
        // Only a failure ends the wait, so a call that succeeds cleanly would wait until
        // GameHost.await gives up.
        GameHost.await(() -> got[1] != null);
        assertNull(got[2]);
        return got;
    }

    @Test
    public void badBodyBadStatusAndFailingHandlerEndInOnFailureWithoutBody() {
        // This path's body does not parse as JSON, so the parse error reaches onFailure and
        // onSuccess never runs.
        Object[] html = get("/store/3001", false);
        assertNull(html[0]);
        assertTrue(String.valueOf(html[1]), html[1] instanceof JSONException);

        // Even though the body is JSON, the failure is the HTTP status, and the helper's check
        // shows that no body is passed on.
        Object[] notFound = get("/no/such/endpoint", false); // a 404 whose body is JSON
        assertNull(notFound[0]);
        assertTrue(String.valueOf(notFound[1]), notFound[1] instanceof HttpResponseException);

        // onSuccess runs and then throws; the same handler's onFailure gets that exception with
        // its message.
        Object[] thrown = get("/recommend/login_check", true);
        assertEquals("success", thrown[0]);
        assertTrue(String.valueOf(thrown[1]), thrown[1] instanceof IllegalStateException);
        assertEquals("handler bug", ((Throwable) thrown[1]).getMessage());
    }

    @Test
    public void notifyErrorCallsOnErrorOnAnotherThread() throws InterruptedException {
        final Object[] got = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        // The latch is counted down inside onError, so the wait below ends as soon as the other
        // thread has delivered.
        ResultListener.notifyError(new ResultListener() {
            public void onSuccess(Object result) {
            }

            public void onError(Throwable error) {
                got[0] = error;
                got[1] = Thread.currentThread();
                done.countDown();
            }
        }, "SDK type mismatch");
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), got[1]);
        assertEquals("SDK type mismatch", ((Throwable) got[0]).getMessage());
        // The message given to notifyError comes back as a ValdelixException carrying the
        // unexpected-error code.
        assertEquals(ErrorCode.VALDELIX_UNEXPECTED_ERROR.getCode(), ((ValdelixException) got[0]).getErrorCode());
    }
}
