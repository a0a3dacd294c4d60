/*
 * Runs Initializer.initialize with the app's current context, id and environment, and checks the
 * error that ends the chain when one condition fails. The conditions are an Android version that
 * is too low, a stored status other than available, and a reward or recommend step whose server
 * cannot be reached while the cached app list is gone. Each test changes one piece of global state
 * and restores it in a finally block, so the state left by setUp holds for later tests. This state
 * is Build.VERSION.SDK_INT, a stored settings string, the base-URL property, a cache entry and a
 * preference flag.
 */
package jp.valdelix.sdk.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;

import java.net.ServerSocket;

import jp.obririx.unity.valdelix.plugin.GameHost;
import jp.valdelix.sdk.ad.RecommendConfig;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.CacheStore;
import jp.valdelix.sdk.common.SdkModule;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.error.ErrorCode;
import jp.valdelix.sdk.common.http.ResultListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The init chain's failure branches: each ends the chain with an error that names its cause. */
@RunWith(RobolectricTestRunner.class)
public class InitializerTest {
    @Before
    public void setUp() {
        // The result is not used here; the call is made only for its effect before the plugin
        // starts.
        GameHost.server();
        GameHost.initializedPlugin(GameHost.startGame(null));
    }

    /** The error the chain ends with; the SDK's own registration is passed, so step 1 keeps it. */
    private static Throwable initializeError() {
        final Object[] result = new Object[1];
        Initializer.initialize(AppSettings.getContext(), AppSettings.getAppId(), AppSettings.getEnvironment(), new ResultListener() {
            public void onSuccess(Object value) {
                result[0] = "success " + value;
            }

            public void onError(Throwable error) {
                result[0] = error;
            }
        });
        GameHost.await(() -> result[0] != null);
        assertTrue(String.valueOf(result[0]), result[0] instanceof ValdelixException);
        return (Throwable) result[0];
    }

    @Test
    public void unsupportedVersionEndsBeforeAnyStep() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced down to ECLAIR_MR1 and set back in finally, since every later test
        // reads the same static field.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ECLAIR_MR1);
        try {
            Throwable error = initializeError();
            assertEquals(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getCode(), ((ValdelixException) error).getErrorCode());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void statusOtherThanAvailableEndsTheChain() {
        String key = SdkModule.getSettingsKey();
        String status = SdkUtils.getString(SdkModule.AdType.SDK_VALDELIX, key);
        try {
            // "0" under the settings key is a status other than available, which stops the chain
            // with the not-available message.
            SdkUtils.putString(SdkModule.AdType.SDK_VALDELIX, key, "0");
            Throwable error = initializeError();
            assertTrue(error.getMessage(), error.getMessage().startsWith("Valdelix Not available."));
        } finally {
            SdkUtils.putString(SdkModule.AdType.SDK_VALDELIX, key, status);
        }
    }

    @Test
    public void failingStepReportsItsNameAsPrefix() throws Exception {
        // the app list (APP_A1) cannot be fetched: the server is away and nothing is cached
        Object apps = CacheStore.get("APP_A1");
        SharedPreferences recommend = SdkUtils.getPreferences(RecommendConfig.sdkType);
        String initializedFlag = recommend.getString(RecommendConfig.getInitializedFlagKey(), null);
        String base = System.getProperty("valdelix.baseUrl");
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so requests to it fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("valdelix.baseUrl", "http://localhost:" + closedPort);
        CacheStore.remove("APP_A1");
        try {
            // recommend already initialized: the chain gets as far as the reward step
            Throwable reward = initializeError();
            assertTrue(reward.getMessage(), reward.getMessage().startsWith("Reward: "));
            assertEquals(ErrorCode.VALDELIX_UNEXPECTED_ERROR.getCode(), ((ValdelixException) reward).getErrorCode());

            // recommend not initialized: its post-install check needs the app list
            recommend.edit().remove(RecommendConfig.getInitializedFlagKey()).commit();
            Throwable recommendError = initializeError();
            assertTrue(recommendError.getMessage(), recommendError.getMessage().startsWith("Recommend: "));
        } finally {
            System.setProperty("valdelix.baseUrl", base);
            // If the flag was absent, writing back null removes it again.
            recommend.edit().putString(RecommendConfig.getInitializedFlagKey(), initializedFlag).commit();
            // The app list is put back only if one was cached before the test.
            if (apps != null) {
                CacheStore.put("APP_A1", apps);
            }
        }
        // The failed runs leave the SDK initialized, as it was after setUp.
        assertTrue("the SDK stays ready", AppSettings.isInitialized());
    }
}
