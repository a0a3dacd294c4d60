/*
 * Checks the replies sent when the SDK is not ready: with AppSettings.setSdkReady(false) the code
 * is 2, and with Build.VERSION.SDK_INT forced to ECLAIR_MR1 it is 3. The listener field collects,
 * in call order, what SdkUtils.checkReadyAndNotify and AdFacade.preloadAd report, and
 * GameHost.replies collects what reaches Unity through UnityValdelixPluginListener. Each test
 * changes one global and restores it in finally, so other tests run against a ready SDK.
 */
package jp.valdelix.sdk.common.adid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.unity.valdelix.plugin.GameHost;
import jp.obririx.unity.valdelix.plugin.UnityValdelixPluginListener;
import jp.valdelix.sdk.ad.AdFacade;
import jp.valdelix.sdk.common.AdCallback;
import jp.valdelix.sdk.common.AdConfig.AdAreaType;
import jp.valdelix.sdk.common.AdConfig.AdPosition;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.http.ResultListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The replies of the readiness checks every call starts with. */
@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest {
    private static final String GO = "ReadinessTestObject";
    /**
     * Holds success results and, for errors, the ErrorCode of the ValdelixException, in the order
     * they were reported.
     */
    private final List<Object> results = new ArrayList<Object>();
    private final ResultListener listener = new ResultListener() {
        public void onSuccess(Object result) {
            results.add(result);
        }

        public void onError(Throwable error) {
            results.add(((ValdelixException) error).getErrorCode());
        }
    };

    @Before
    public void setUp() {
        GameHost.server();
        GameHost.initializedPlugin(GameHost.startGame(null));
    }

    private static AdCallback unityCallback(String function) {
        return new AdCallback(null, null, null, new UnityValdelixPluginListener(GO, function, true, 1));
    }

    @Test
    public void sdkNotInitializedRepliesNeedToInitialize() {
        // While ready, the check returns true and sends nothing to either the listener or Unity,
        // so both lists below hold only the not-ready replies.
        assertTrue("ready: no reply", SdkUtils.checkReadyAndNotify(listener, unityCallback("RulesOnNotInitialized")));
        AppSettings.setSdkReady(false);
        try {
            assertFalse(SdkUtils.checkReadyAndNotify(listener, unityCallback("RulesOnNotInitialized")));
            AdFacade.preloadAd(AdAreaType.AREA_RECTANGLE, listener);
            AdFacade.showBanner(null, null, "p", null, AdAreaType.AREA_RECTANGLE, "home_banner", AdPosition.TOP,
                    new UnityValdelixPluginListener(GO, "RulesOnNotInitialized", true, 1));
        } finally {
            AppSettings.setSdkReady(true);
        }
        // One 2 comes from checkReadyAndNotify and one from preloadAd. The two Unity replies come
        // from checkReadyAndNotify's callback and from showBanner's listener.
        assertEquals(Arrays.asList(2, 2), results);
        assertEquals(Arrays.asList("2", "2"), GameHost.replies("RulesOnNotInitialized"));
    }

    @Test
    public void unsupportedVersionRepliesNotSupported() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces the reported platform version below the supported range; the original value is
        // restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ECLAIR_MR1);
        try {
            assertFalse(SdkUtils.checkReadyAndNotify(listener, unityCallback("RulesOnOldVersion")));
            AdFacade.preloadAd(AdAreaType.AREA_RECTANGLE, listener);
            // the show calls return silently on an unsupported version
            AdFacade.showBanner(null, null, "p", null, AdAreaType.AREA_RECTANGLE, "home_banner", AdPosition.TOP,
                    new UnityValdelixPluginListener(GO, "RulesOnOldVersion", true, 1));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The listener gets 3 from both checkReadyAndNotify and preloadAd, but Unity gets a single
        // "3" from checkReadyAndNotify, because showBanner sends nothing.
        assertEquals(Arrays.asList(3, 3), results);
        assertEquals(Arrays.asList("3"), GameHost.replies("RulesOnOldVersion"));
    }
}
