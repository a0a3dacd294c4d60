/*
 * Checks how UnityValdelixPluginListener turns AdCallback events into Unity messages: each event
 * sends one message to the given function, as a word for lifecycle events or as a decimal code for
 * errors. GameHost.replies returns those messages in the order they were sent, so each assertion
 * lists the expected sequence. The constructor that takes a boolean true also forwards "opened";
 * the one without it does not.
 */
package jp.obririx.unity.valdelix.plugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import jp.valdelix.sdk.common.AdCallback;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.error.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20: every ad event, routed by the SDK's AdCallback, reaches Unity as its word or code. */
@RunWith(RobolectricTestRunner.class)
public class UnityValdelixPluginListenerTest {
    private static final String GO = "ListenerTestObject";

    @Before
    public void setUp() {
        // Makes sure GameHost's server is running before AdCallbacks are built; the returned
        // AdServer is not used here.
        GameHost.server();
    }

    @Test
    public void eventsReachUnityAsTheirWords() {
        // onLoaded and onSuccess both reach Unity as "loaded", which is why the expected list
        // starts with two of them.
        AdCallback ad = new AdCallback("p", null, "i", new UnityValdelixPluginListener(GO, "RulesOnWords", true, 1));
        ad.onLoaded();
        ad.onSuccess("file:///page.html");
        ad.onOpened();
        ad.onMovieFinished();
        ad.onSoundUseStarted();
        ad.onSoundUseFinished();
        ad.onClosed();
        assertEquals(Arrays.asList("loaded", "loaded", "opened", "movieFinished", "soundUseStarted",
                "soundUseFinished", "closed"), GameHost.replies("RulesOnWords"));

        // "opened" only when the listener was asked to forward it
        AdCallback quiet = new AdCallback(null, null, null, new UnityValdelixPluginListener(GO, "RulesOnQuiet", 1));
        // Built without the flag, so only onClosed produces a message.
        quiet.onOpened();
        quiet.onClosed();
        assertEquals(Arrays.asList("closed"), GameHost.replies("RulesOnQuiet"));
    }

    @Test
    public void errorsReachUnityAsCodesPreferringTheExceptionsOwnCode() {
        UnityValdelixPluginListener listener = new UnityValdelixPluginListener(GO, "RulesOnErrors", true, 1);
        // An error sends the exception's own ErrorCode when it is a ValdelixException, otherwise
        // the int passed with it, or 1 when no int is passed. For example, onError(5, ...,
        // AUTH_LOGIN_ERROR) gives 9, not 5.
        AdCallback ad = new AdCallback(null, null, null, listener);
        ad.onError(new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT));            // 7
        ad.onError(new IllegalStateException("boom"));                                   // 1
        ad.onError(5, "parameter", new ValdelixException(ErrorCode.VALDELIX_AUTH_LOGIN_ERROR)); // 9
        ad.onError(5, "parameter", new IllegalStateException("boom"));                  // 5
        ad.onFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NETWORK_ERROR));       // 4
        ad.onFailedOpen(new RuntimeException("page error"));                             // 1
        // These calls go to the listener directly, with 8 as the fallback code; only the plain
        // RuntimeException falls back to it.
        listener.onFailedOpen(ad, 8, "not found", new ValdelixException(ErrorCode.VALDELIX_FREQUENCY_ZERO)); // 11
        listener.onFailedOpen(ad, 8, "not found", new RuntimeException("x"));            // 8
        // onClosedWithError has no exception, so its int is sent as the code.
        listener.onClosedWithError(ad, 6, "tracking limited");                           // 6
        assertEquals(Arrays.asList("7", "1", "9", "5", "4", "1", "11", "8", "6"), GameHost.replies("RulesOnErrors"));
    }
}
