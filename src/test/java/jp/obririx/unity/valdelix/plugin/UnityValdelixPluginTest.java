/*
 * Tests the bridge's replies and reports. Each test starts the game activity and uses the plugin
 * from GameHost.initializedPlugin, calls one bridge method, and then waits for a Unity reply with
 * awaitReply or for a matching request line with awaitRequest. Tests that change state which later
 * tests read (user id, verbose level, installed apps) put it back in a finally block.
 */
package jp.obririx.unity.valdelix.plugin;

import static jp.obririx.unity.valdelix.plugin.GameHost.GAME;
import static jp.obririx.unity.valdelix.plugin.GameHost.await;
import static jp.obririx.unity.valdelix.plugin.GameHost.awaitReply;
import static jp.obririx.unity.valdelix.plugin.GameHost.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.InputStream;
import java.net.URL;

import adserver.AdServer;
import jp.valdelix.sdk.common.banner.AdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The bridge's replies and reports: each test calls UnityValdelixPlugin as a game script would and
 * checks what Unity receives or what the ad server stand-in recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityValdelixPluginTest {
    /** The packages of the stand-in's app list (the host game's own package too: Robolectric's is another). */
    private static final String[] LISTED_APPS = {"jp.obririx.aww", "com.example.samplegame", "com.example.othergame", "com.example.moviegame"};
    /**
     * The server's counters and request lines build up across calls, so tests compare against
     * counts taken first or match on values unique to the test.
     */
    private AdServer server;
    private UnityValdelixPlugin plugin;

    @Before
    public void startGame() {
        server = GameHost.server();
        Activity game = GameHost.startGame(null);
        plugin = GameHost.initializedPlugin(game);
    }

    /** The first request of this endpoint that contains every part, or null after 15 s. */
    private static String awaitRequest(String id, String... parts) {
        // Holds the matching line because the lambda cannot assign a local variable; it stays null
        // if await times out.
        String[] found = new String[1];
        await(() -> {
            for (String line : requests(id)) {
                boolean all = true;
                for (String part : parts) {
                    // A line matches only when it contains every part. The parts carry & on both
                    // sides, so "&action_type=14&" does not match a value such as 140.
                    all &= line.contains(part);
                }
                if (all) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void initializeRepliesSuccess() {
        // The SDK is initialized once per process (GameHost.initializedPlugin), as in a game.
        assertEquals("success", awaitReply("OnInitialize"));
    }

    @Test
    public void setUserIdIsReportedAsAction14() {
        try {
            plugin.setUserId("player-2");
            assertTrue(awaitRequest("AN1", "&action_type=14&", "&user_id=player-2&") != null);
        } finally {
            // The restore waits for one more AN1 request, so the reset to player-1 is sent before
            // the next test starts.
            int before = requests("AN1").size();
            plugin.setUserId("player-1");
            await(() -> requests("AN1").size() > before);
        }
    }

    @Test
    public void resumeLoadsTheAdData() {
        // Cleared before the counts are taken, so the assertion sees new L14 and L15 requests made
        // by this resume and not ones left from setup.
        AdManager.clearCacheKeys();
        int l14 = server.count("L14");
        int l15 = server.count("L15");
        plugin.resume();
        assertTrue(await(() -> server.count("L14") > l14 && server.count("L15") > l15));
        assertTrue(await(AdManager::isInitialized));
    }

    @Test
    public void setVerboseZeroSilencesTheBridgeErrors() {
        // The model name does not exist, so the bridge logs this error only while verbose is 1.
        String error = "AdModel 'NOPE' not found.";
        plugin.setVerbose(0);
        plugin.isEnableRecommendBanner("NOPE", GAME, "OnVerbose0");
        // Waiting for the reply makes sure the call has finished, and so could have logged, before
        // the logs are checked.
        awaitReply("OnVerbose0");
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> error.equals(log.msg)));
        plugin.setVerbose(1);
        plugin.isEnableRecommendBanner("NOPE", GAME, "OnVerbose1");
        awaitReply("OnVerbose1");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> error.equals(log.msg)));
    }

    @Test
    public void recommendBannerIsOnOnlyForModelsWithADisplayStatus() {
        // RECTANGLE has a display status in the server's data and replies "on"; SQUARE has none
        // and replies "off".
        plugin.isEnableRecommendBanner("RECTANGLE", GAME, "OnBannerRectangle");
        assertEquals("on", awaitReply("OnBannerRectangle"));
        plugin.isEnableRecommendBanner("SQUARE", GAME, "OnBannerSquare");
        assertEquals("off", awaitReply("OnBannerSquare"));
    }

    @Test
    public void rewardBannerIsOnForAUserWithAppsToInstall() {
        plugin.isEnableRewardBanner(GAME, "OnRewardBanner");
        assertEquals("on", awaitReply("OnRewardBanner"));
    }

    @Test
    public void showOwnAdReportsTheImpression() {
        plugin.showOwnAd("own_show", "3002", "label_s");
        String an2 = awaitRequest("AN2", "&ad_location=own_show&");
        assertTrue(an2 != null);
        assertTrue(an2.contains("&appli_id_to_list[]=3002&"));
        assertTrue(an2.contains("&creative_id_list[]=label_s&"));
        assertTrue(an2.contains("&install_flg_list[]=0&"));
    }

    @Test
    public void showOwnAdOfAnInstalledAppReportsInstallFlagOne() {
        // Marks the listed app as installed, so the AN2 report for app 3001 carries
        // install_flg_list[]=1; finally uninstalls it again.
        GameHost.installApp("com.example.samplegame", true);
        try {
            plugin.showOwnAd("own_installed", "3001", "label_i");
            String an2 = awaitRequest("AN2", "&ad_location=own_installed&");
            assertTrue(an2 != null);
            assertTrue(an2.contains("&appli_id_to_list[]=3001&"));
            assertTrue(an2.contains("&install_flg_list[]=1&"));
        } finally {
            GameHost.installApp("com.example.samplegame", false);
        }
    }

    @Test
    public void externalAdStatusIsTrue() {
        plugin.getExternalAdStatus(GAME, "OnExternalStatus");
        assertEquals("true", awaitReply("OnExternalStatus"));
    }

    @Test
    public void unreadCountIsWhatTheServerCounts() throws Exception {
        // Tell the server one ad was read (as a banner display does), so the count is not the
        // size of the ad list.
        try (InputStream read = new URL(server.getBaseUrl() + "/recommend/read/regist?ad_type=2&ad_id_list[]=201").openStream()) {
            read.readAllBytes();
        }
        plugin.getRecommendUnreadCount("LIST", "home_list", GAME, "OnUnreadCount");
        String reply = awaitReply("OnUnreadCount");
        assertTrue(server.getUnreadCount() < 4);
        // The reply has the form success=N, with N taken from the server's own count.
        assertEquals("success=" + server.getUnreadCount(), reply);
    }

    @Test
    public void rewardInstallableFlagIsNoOnceEveryListedAppIsInstalled() {
        plugin.getRewardInstallableFlag(GAME, "OnInstallableSome");
        // With some listed apps not installed the flag is "yes"; it turns to "no" only after every
        // entry in LISTED_APPS is installed.
        assertEquals("yes", awaitReply("OnInstallableSome"));
        try {
            for (String app : LISTED_APPS) {
                GameHost.installApp(app, true);
            }
            plugin.getRewardInstallableFlag(GAME, "OnInstallableAll");
            assertEquals("no", awaitReply("OnInstallableAll"));
        } finally {
            for (String app : LISTED_APPS) {
                GameHost.installApp(app, false);
            }
        }
    }
}
