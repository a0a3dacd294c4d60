/*
 * Runs the plugin end to end in one Robolectric test. It starts the game activity with a deep
 * link, then calls UnityValdelixPlugin methods in the order a game script would, printing each
 * Unity reply and, at the end, the request record kept by AdServer. The field printed is shared by
 * call and events and marks how many UnityPlayer messages are already printed, so each step prints
 * only what arrived after the step before and the steps must run in this order. find looks up SDK
 * overlays in OverlayStack, and started builds through Robolectric the activity whose intent the
 * SDK sent from the game.
 */
package jp.obririx.unity.valdelix.plugin;

import static jp.obririx.unity.valdelix.plugin.GameHost.GAME;
import static jp.obririx.unity.valdelix.plugin.GameHost.await;
import static jp.obririx.unity.valdelix.plugin.GameHost.awaitReply;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.adjust.sdk.Adjust;
import com.unity3d.player.UnityPlayer;

import adserver.AdServer;
import jp.valdelix.sdk.common.VideoActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.banner.AdViewCore;
import jp.valdelix.sdk.common.banner.BannerView;
import jp.valdelix.sdk.common.banner.FullScreenView;
import jp.valdelix.sdk.common.banner.InterstitialView;
import jp.valdelix.sdk.common.banner.OverlayStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The start: plays the Unity game's part. It starts the game's activity with a deep link, calls
 * UnityValdelixPlugin as a game script would, and prints every UnitySendMessage that comes back
 * and what the ad server stand-in recorded. Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Number of UnityPlayer.getMessages() entries already printed; call and events both set it to
     * the current size after they print.
     */
    private int printed = 0;

    @Test
    public void run() {
        AdServer server = GameHost.server();
        System.out.println("ad server stand-in at " + server.getBaseUrl());
        // The deep link goes into the launch intent, and the next line shows what Adjust recorded
        // from it.
        Activity game = GameHost.startGame("jp.obririx.aww://campaign?id=demo");
        System.out.println("deep links handed to Adjust: " + Adjust.getOpenedUrls());

        UnityValdelixPlugin plugin = new UnityValdelixPlugin(game);
        // Set before initialize so that bridge errors are logged from the first call on;
        // UnityValdelixPluginTest shows that verbose 0 silences them.
        plugin.setVerbose(1);
        call("initialize", () -> plugin.initialize("1000", "2", GAME, "OnInitialize"), "OnInitialize");
        plugin.setUserId("player-1");
        plugin.resume();
        // resume starts the ad data load, and the queries below depend on that data, so nothing
        // runs until GameHost.adsReady holds.
        await(GameHost::adsReady);
        System.out.println("setUserId, resume: ad data loaded");

        // Each query answers once to its own callback function; call waits for that one reply and
        // prints it.
        call("isEnableRecommendBanner", () -> plugin.isEnableRecommendBanner("RECTANGLE", GAME, "OnBanner"), "OnBanner");
        call("isEnableRewardBanner", () -> plugin.isEnableRewardBanner(GAME, "OnReward"), "OnReward");
        call("getExternalAdStatus", () -> plugin.getExternalAdStatus(GAME, "OnExternal"), "OnExternal");
        call("getRecommendUnreadCount", () -> plugin.getRecommendUnreadCount("LIST", "home_list", GAME, "OnUnread"), "OnUnread");
        call("getRewardInstallableFlag", () -> plugin.getRewardInstallableFlag(GAME, "OnInstallable"), "OnInstallable");

        plugin.openRecommendAdArea("RECTANGLE", "home_banner", 0, 0, 0, 600, "TOP", GAME, "OnArea");
        // The banner is added to the window asynchronously, so the test polls the decor view until
        // a BannerView is there before it finishes that page's load.
        await(() -> !GameHost.pages(game.getWindow().getDecorView(), BannerView.class).isEmpty());
        GameHost.finishPage(find(BannerView.class));
        // Finishing the banner's page load is expected to produce two messages.
        events("openRecommendAdArea", "OnArea", 2);
        AdViewCore banner = find(BannerView.class);
        System.out.println("  banner page: " + shadowOf(banner).getLastLoadedUrl());
        plugin.setRecommendAdAreaVisible(0);
        // The visibility change is awaited, so the line printed next shows the state after the
        // change.
        await(() -> banner.getVisibility() == View.GONE);
        System.out.println("setRecommendAdAreaVisible(0): banner visible=" + (banner.getVisibility() == View.VISIBLE));
        plugin.setRecommendAdAreaVisible(1);
        await(() -> banner.getVisibility() == View.VISIBLE);
        System.out.println("setRecommendAdAreaVisible(1): banner visible=" + (banner.getVisibility() == View.VISIBLE));
        plugin.closeRecommendAdArea();
        events("closeRecommendAdArea", "OnArea", 1);

        plugin.openRecommendList("LIST", "home_list", GAME, "OnList");
        // The list opens in its own activity, which started builds from the intent the game sent.
        Activity list = started(game, ValdelixWebViewActivity.class);
        // The list activity's first AdViewCore is the page whose load must finish before the two
        // OnList messages arrive.
        GameHost.finishPage(GameHost.pages(list.getWindow().getDecorView(), AdViewCore.class).get(0));
        events("openRecommendList", "OnList", 2);
        list.onBackPressed();
        events("  back", "OnList", 1);

        plugin.showOwnAd("home", "3001", "banner_a");
        // Both conditions are needed: an earlier AN2 request without ad_location=home would
        // satisfy the count alone.
        await(() -> server.count("AN2") > 0 && server.values("AN2", "ad_location").contains("home"));
        System.out.println("showOwnAd: AN2 reported for ad_location=home");
        plugin.touchOwnAd("home", "3001", "banner_a", GAME, "OnTouch");
        await(() -> server.values("AN3", "ad_location").contains("home"));
        // touchOwnAd reports AN3 and also opens a FullScreenView page on the game window; both are
        // awaited before that page is finished.
        await(() -> !GameHost.pages(game.getWindow().getDecorView(), FullScreenView.class).isEmpty());
        AdViewCore page = GameHost.pages(game.getWindow().getDecorView(), FullScreenView.class).get(0);
        GameHost.finishPage(page);
        System.out.println("touchOwnAd: page " + shadowOf(page).getLastLoadedUrl() + ", AN3 reported");
        // Two messages follow the page finishing its load, and one more follows page.close().
        events("  page shown", "OnTouch", 2);
        page.close();
        events("  page closed", "OnTouch", 1);

        plugin.openRecommendInterstitial("stage_clear", GAME, "OnInterstitial");
        await(() -> find(InterstitialView.class) != null);
        InterstitialView popup = find(InterstitialView.class);
        // The popup exists before its URL is loaded, so finishing its page waits for the URL too.
        await(() -> shadowOf(popup).getLastLoadedUrl() != null);
        GameHost.finishPage(popup);
        events("openRecommendInterstitial", "OnInterstitial", 2);
        plugin.closeRecommendInterstitial();
        events("closeRecommendInterstitial", "OnInterstitial", 1);

        plugin.openRecommendPosInterstitial("stage_clear", 40, 80, 10, "BOTTOM", GAME, "OnPosInterstitial");
        // The previous interstitial was closed, so the first InterstitialView found here is the
        // positioned one, once it has a loaded URL.
        await(() -> find(InterstitialView.class) != null && shadowOf(find(InterstitialView.class)).getLastLoadedUrl() != null);
        InterstitialView positioned = find(InterstitialView.class);
        GameHost.finishPage(positioned);
        events("openRecommendPosInterstitial", "OnPosInterstitial", 2);
        // A tap on the transparent area around the page.
        ((View) positioned.getParent().getParent()).performClick();
        // The tap on the grandparent view is expected to produce exactly one OnPosInterstitial
        // message.
        events("  tap outside", "OnPosInterstitial", 1);

        plugin.openRecommendInterstitialMovie("movie_spot", GAME, "OnMovie");
        Activity movie = started(game, VideoActivity.class);
        // The video is not played here, so the prepared and completion listeners that the activity
        // set on the VideoView are called by hand.
        VideoView video = GameHost.find(movie.getWindow().getDecorView(), VideoView.class);
        ShadowVideoView player = shadowOf(video);
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        // The AN4 report with status=1 follows onPrepared and is awaited before completion is
        // simulated, so the report order matches real playback.
        await(() -> server.values("AN4", "status").contains("1"));
        player.getOnCompletionListener().onCompletion(new MediaPlayer());
        // Three OnMovie messages in all are expected from the open, prepare and complete steps.
        events("openRecommendInterstitialMovie", "OnMovie", 3);
        plugin.closeRecommendInterstitial();
        events("closeRecommendInterstitial", "OnMovie", 1);

        try {
            plugin.openRewardList("reward_top", GAME, "OnRewardList");
        } catch (NullPointerException e) {
            // The reward login URL is signed with a secret that LoginSession decrypts; it does
            // not decrypt with the key in the code, so the list cannot open here.
            System.out.println("openRewardList -> stopped while signing the reward login: " + e.getMessage());
        }

        System.out.println("ad server stand-in record:");
        // Lines starting with FILE record file downloads, which CacheManagerTest counts by their v
        // value; they are left out of the printout.
        for (String line : server.getRecord()) {
            if (!line.startsWith("FILE")) {
                System.out.println("  " + line);
            }
        }
    }

    /**
     * Runs the call, waits for the reply to function and prints it. printed then jumps to the
     * whole message count, so the reply and anything sent meanwhile is not printed again by
     * events.
     */
    private void call(String method, Runnable call, String function) {
        call.run();
        System.out.println(method + " -> " + awaitReply(function));
        printed = UnityPlayer.getMessages().size();
    }

    /**
     * Waits for this many more messages to the function and prints them.
     */
    private void events(String method, String function, int count) {
        // Waits until at least count messages have arrived after printed. For example, with
        // printed 5 and count 2 it waits for size 7, then prints messages 5 onward, whatever
        // function they went to, each as its element 1 followed by element 2 in parentheses.
        await(() -> UnityPlayer.getMessages().size() >= printed + count);
        StringBuilder texts = new StringBuilder();
        for (String[] message : UnityPlayer.getMessages().subList(printed, UnityPlayer.getMessages().size())) {
            texts.append(" ").append(message[1]).append("(").append(message[2]).append(")");
        }
        printed = UnityPlayer.getMessages().size();
        System.out.println(method + " ->" + texts);
    }

    /**
     * Returns the first overlay in OverlayStack.getAll() order that is of the given type, or null
     * when there is none; callers poll it with await until it is non-null.
     */
    private static <T extends AdViewCore> T find(Class<T> type) {
        for (AdViewCore view : OverlayStack.getAll()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    /**
     * Plays the system's part: starts the activity the SDK asked for.
     */
    private static Activity started(Activity from, Class<? extends Activity> type) {
        Intent intent = GameHost.startedIntent(from);
        System.out.println("  started " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
        // setup() takes the activity through create, start and resume, so its window views exist
        // for GameHost.find and GameHost.pages.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
