/*
 * Calls UnityValdelixPlugin on a fresh game activity and checks the ad views it opens. These are
 * the banner, the list via ValdelixWebViewActivity, the own-ad page, the interstitial popups and
 * the movie in VideoActivity. Robolectric neither renders pages nor plays media. The tests
 * therefore call onPageFinished and the player's prepared and completion listeners themselves,
 * then check the ordered replies Unity receives, such as loaded, opened, closed. Pages are checked
 * by reading the filled template file they point at. Requests recorded by the ad server check the
 * click and the movie status reports.
 */
package jp.obririx.unity.valdelix.plugin;

import static java.util.Arrays.asList;
import static jp.obririx.unity.valdelix.plugin.GameHost.GAME;
import static jp.obririx.unity.valdelix.plugin.GameHost.await;
import static jp.obririx.unity.valdelix.plugin.GameHost.awaitReplies;
import static jp.obririx.unity.valdelix.plugin.GameHost.pages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import adserver.AdServer;
import jp.valdelix.sdk.common.AdCallback;
import jp.valdelix.sdk.common.SdkModule.AdType;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.VideoActivity;
import jp.valdelix.sdk.common.banner.AdViewCore;
import jp.valdelix.sdk.common.banner.BannerView;
import jp.valdelix.sdk.common.banner.FullScreenView;
import jp.valdelix.sdk.common.banner.InterstitialView;
import jp.valdelix.sdk.common.banner.OverlayStack;
import jp.valdelix.sdk.common.banner.VideoAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The ad views the bridge opens: banner, list, own-ad page, interstitials and the movie.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {
    private AdServer server;
    private Activity game;
    private UnityValdelixPlugin plugin;

    @Before
    public void startGame() {
        // The server and the plugin's ad data live for the whole process; the game activity is new
        // for each test.
        server = GameHost.server();
        game = GameHost.startGame(null);
        // Returns a new plugin bound to this test's activity, even though initialization ran only
        // once.
        plugin = GameHost.initializedPlugin(game);
    }

    private View content() {
        // Views the plugin adds to the game are searched from here.
        return game.findViewById(android.R.id.content);
    }

    /** Opens the banner and plays the renderer's part once its page is set. */
    private BannerView openBanner(String function) {
        plugin.openRecommendAdArea("RECTANGLE", "home_banner", 0, 0, 0, 600, "TOP", GAME, function);
        // pages lists only WebViews already given a URL, so this waits for the load to start.
        await(() -> !pages(content(), BannerView.class).isEmpty());
        BannerView banner = pages(content(), BannerView.class).get(0);
        // The banner stays hidden until its page has finished loading.
        assertEquals(View.GONE, banner.getVisibility());
        // Only after onPageFinished do the replies loaded and opened arrive.
        GameHost.finishPage(banner);
        assertEquals(asList("loaded", "opened"), awaitReplies(function, 2));
        return banner;
    }

    private static String read(Uri file) throws Exception {
        // The page URL is a local file path, so its filled HTML can be read directly.
        return new String(Files.readAllBytes(Paths.get(file.getPath())), StandardCharsets.UTF_8);
    }

    /** The interstitial popup of this game, with its page set. */
    private InterstitialView popup() {
        // A one-element array lets the lambda hand out the view it found.
        InterstitialView[] found = new InterstitialView[1];
        await(() -> {
            for (AdViewCore view : OverlayStack.getAll()) {
                // OverlayStack is read through a static call, so popups of earlier tests'
                // activities are skipped by the context check, and ones not yet given a page are
                // skipped too.
                if (view instanceof InterstitialView && view.getContext() == game && shadowOf(view).getLastLoadedUrl() != null) {
                    found[0] = (InterstitialView) view;
                    return true;
                }
            }
            return false;
        });
        // Null when no popup appears within 15 s; assertInterstitialShown then fails on it first.
        return found[0];
    }

    /** Checks the popup's page is the filled interstitial template, then plays the renderer. */
    private void assertInterstitialShown(InterstitialView popup, String function) throws Exception {
        assertNotNull(popup);
        // The popup lives in its own window, not in the game's view tree.
        assertNotSame(game.getWindow().getDecorView(), popup.getRootView());
        Uri page = Uri.parse(shadowOf(popup).getLastLoadedUrl());
        assertTrue(page.getPath().endsWith("/_template_5.html"));
        assertEquals("stage_clear", page.getQueryParameter("ad_location"));
        String html = read(page);
        // The apps placeholder must have been replaced by the ad data.
        assertFalse(html.contains("[[SDK_APPS]]"));
        // The banner URL in the page data points to a local file, with its slashes escaped.
        assertTrue(html.contains("\"interstitial_banner_url\":\"file:\\/\\/"));
        GameHost.finishPage(popup);
        assertEquals(asList("loaded", "opened"), awaitReplies(function, 2));
        // The popup becomes visible only once its page has finished.
        assertEquals(View.VISIBLE, popup.getVisibility());
    }

    /** A parameter of the movie query handed to VideoActivity. */
    private static String param(String query, String name) {
        return Uri.parse("http://query/?" + query).getQueryParameter(name);
    }

    private boolean movieReported(String impression, String status) {
        return GameHost.requests("AN4").stream()
                .anyMatch(r -> r.contains("&impression_id=" + impression + "&") && r.contains("&status=" + status + "&"));
    }

    @Test
    public void recommendAdAreaShowsTheFilledTemplate() throws Exception {
        BannerView banner = openBanner("OnAreaOpen");
        assertEquals(View.VISIBLE, banner.getVisibility());
        Uri page = Uri.parse(shadowOf(banner).getLastLoadedUrl());
        // The banner shows a local file, not a server URL.
        assertEquals("file", page.getScheme());
        assertTrue(page.getPath().endsWith("/_template_2.html"));
        assertEquals("home_banner", page.getQueryParameter("ad_location"));
        String html = read(page);
        assertFalse(html.contains("[[SDK_APPS]]"));
        // The filled data carries the app title.
        assertTrue(html.contains("\"title\":\"Sample Game\""));
    }

    @Test
    public void recommendAdAreaVisibleZeroHidesAndOneShows() {
        BannerView banner = openBanner("OnAreaVisible");
        plugin.setRecommendAdAreaVisible(0);
        // Visibility changes on the main looper, so the test waits before asserting.
        await(() -> banner.getVisibility() == View.GONE);
        assertEquals(View.GONE, banner.getVisibility());
        plugin.setRecommendAdAreaVisible(1);
        await(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void closeRecommendAdAreaRemovesTheBanner() {
        BannerView banner = openBanner("OnAreaClose");
        plugin.closeRecommendAdArea();
        assertEquals(asList("loaded", "opened", "closed"), awaitReplies("OnAreaClose", 3));
        // The closed banner is no longer in the game's content.
        assertFalse(pages(content(), BannerView.class).contains(banner));
    }

    @Test
    public void recommendListOpensTheLoginPageThatLeadsToTheList() {
        plugin.openRecommendList("LIST", "home_list", GAME, "OnList");
        Intent intent = GameHost.startedIntent(game);
        assertEquals(ValdelixWebViewActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        // The list opens through a login page whose rturl parameter leads to the list.
        assertTrue(url.startsWith(server.getBaseUrl() + "/recommend/login?"));
        Uri list = Uri.parse(Uri.parse(url).getQueryParameter("rturl"));
        // Clearing the query compares only the list's address; ad_location is checked separately.
        assertEquals(server.getBaseUrl() + "/recommend/app/index", list.buildUpon().clearQuery().build().toString());
        assertEquals("home_list", list.getQueryParameter("ad_location"));

        // Robolectric does not start the activity itself, so the test builds it from the intent.
        Activity activity = Robolectric.buildActivity(ValdelixWebViewActivity.class, intent).setup().get();
        AdViewCore view = pages(activity.getWindow().getDecorView(), AdViewCore.class).get(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        GameHost.finishPage(view);
        assertEquals(asList("loaded", "opened"), awaitReplies("OnList", 2));
        // The back key closes the list: a third reply, and the activity finishes.
        activity.onBackPressed();
        assertEquals(asList("loaded", "opened", "closed"), awaitReplies("OnList", 3));
        assertTrue(await(activity::isFinishing));
    }

    @Test
    public void touchOwnAdShowsTheTargetPageAndReportsTheClick() {
        // The target page is /store/<id> for the given app id 3002, and the click goes to the
        // server as an AN3 request.
        plugin.touchOwnAd("own_touch", "3002", "label_t", GAME, "OnTouch");
        await(() -> !pages(content(), FullScreenView.class).isEmpty());
        List<FullScreenView> views = pages(content(), FullScreenView.class);
        // Exactly one full-screen view must be opened for a single touch.
        assertEquals(1, views.size());
        assertEquals(server.getBaseUrl() + "/store/3002", shadowOf(views.get(0)).getLastLoadedUrl());
        assertTrue(await(() -> GameHost.requests("AN3").stream()
                .anyMatch(r -> r.contains("&ad_location=own_touch&") && r.contains("&appli_id_to=3002&"))));
    }

    @Test
    public void interstitialClosesOnTheBackKey() throws Exception {
        plugin.openRecommendInterstitial("stage_clear", GAME, "OnInterstitial");
        InterstitialView popup = popup();
        assertInterstitialShown(popup, "OnInterstitial");
        // Without a fix point the page is fitted to the screen at the ad's aspect (608 x 844 upright).
        Point screen = new Point();
        game.getWindowManager().getDefaultDisplay().getRealSize(screen);
        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) popup.getLayoutParams();
        // The fitted area is the screen minus the margins; 608 / 844 ≈ 0.720, with 0.01 of
        // tolerance.
        double aspect = (screen.x - m.leftMargin - m.rightMargin) / (double) (screen.y - m.topMargin - m.bottomMargin);
        assertEquals(608.0 / 844.0, aspect, 0.01);
        // The system's part: the back key reaches the focused ad view.
        popup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(asList("loaded", "opened", "closed"), awaitReplies("OnInterstitial", 3));
        // Closing also removes the popup from OverlayStack.
        assertFalse(OverlayStack.getAll().contains(popup));
    }

    @Test
    public void positionedInterstitialClosesOnATapOutside() throws Exception {
        plugin.openRecommendPosInterstitial("stage_clear", 40, 80, 10, "BOTTOM", GAME, "OnPosInterstitial");
        InterstitialView popup = popup();
        assertInterstitialShown(popup, "OnPosInterstitial");
        // The popup's transparent area around the page.
        ((View) popup.getParent().getParent()).performClick();
        assertEquals(asList("loaded", "opened", "closed"), awaitReplies("OnPosInterstitial", 3));
        assertFalse(OverlayStack.getAll().contains(popup));
    }

    @Test
    public void interstitialMoviePlaysReportsAndShowsTheEndPage() {
        plugin.openRecommendInterstitialMovie("movie_spot", GAME, "OnMovie");
        Intent intent = GameHost.startedIntent(game);
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // The interstitial movie starts with autoplay on.
        assertTrue(intent.getBooleanExtra("autoPlay", false));
        String query = intent.getStringExtra("videoQuery");
        // movie_url comes first in the query, URL-encoded.
        assertTrue(query.startsWith("movie_url=" + Uri.encode(server.getBaseUrl() + "/movie/m")));
        assertTrue(query.contains("&ad_location=movie_spot&"));
        // The impression id links the status reports and the end page to this display.
        String impression = param(query, "impression_id");

        Activity movie = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        VideoAdView video = GameHost.find(movie.getWindow().getDecorView(), VideoAdView.class);
        assertNotNull(video);
        ShadowVideoView player = shadowOf(video);
        // Media is not prepared under Robolectric, so the prepared callback is fired by hand.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // autoplay's delay
        // Status 1 is reported once playback starts; at that point the replies are only loaded and
        // opened.
        assertTrue(await(() -> movieReported(impression, "1")));
        assertEquals(asList("loaded", "opened"), GameHost.replies("OnMovie"));

        // Completion is also fired by hand; it must bring status 2, movieFinished and the end
        // page.
        player.getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(await(() -> movieReported(impression, "2")));
        assertEquals(asList("loaded", "opened", "movieFinished"), awaitReplies("OnMovie", 3));
        await(() -> !pages(movie.getWindow().getDecorView(), AdViewCore.class).isEmpty());
        String end = shadowOf(pages(movie.getWindow().getDecorView(), AdViewCore.class).get(0)).getLastLoadedUrl();
        assertTrue(end.startsWith(server.getBaseUrl() + "/recommend/app/movie_end?"));
        // The end page carries the same impression id as the reports.
        assertEquals(impression, Uri.parse(end).getQueryParameter("impression_id"));
    }

    @Test
    public void movieWithoutItsPosterStillShowsItsControls() {
        plugin.openRecommendInterstitialMovie("movie_spot", GAME, "OnMovieNoPoster");
        Intent intent = GameHost.startedIntent(game);
        // With autoplay off, only the controls' setup is exercised.
        intent.putExtra("autoPlay", false);
        // Points both possible poster paths, p401.png and p402.png, at a file the server does not
        // have.
        intent.putExtra("videoQuery", intent.getStringExtra("videoQuery").replaceAll("/p40[12]\\.png", "/missing.png"));
        Activity movie = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // The controls must appear even though the poster fails to load.
        assertTrue(await(() -> GameHost.find(movie.getWindow().getDecorView(), ProgressBar.class) != null));
    }

    @Test
    public void openOfAnotherSdkTypeFailsToOpen() {
        Throwable[] failed = new Throwable[1];
        // A view opened with another SDK type must report onFailedOpen instead of opening.
        new FullScreenView(game, AdType.SDK_VALDELIX, new AdCallback(null, null, null, null) {
            @Override
            public void onFailedOpen(Throwable error) {
                failed[0] = error;
            }
        }).open(null, null, null, "any", null);
        // Checked right after open without waiting, so the failure must be reported before open
        // returns.
        assertNotNull(failed[0]);
    }

    @Test
    public void closeRecommendInterstitialEndsTheMovie() {
        plugin.openRecommendInterstitialMovie("movie_spot", GAME, "OnMovieClose");
        Activity movie = Robolectric.buildActivity(VideoActivity.class, GameHost.startedIntent(game)).setup().get();
        // Only loaded arrives, because the player is never prepared here.
        assertEquals(asList("loaded"), awaitReplies("OnMovieClose", 1));
        plugin.closeRecommendInterstitial();
        // Closing the interstitial must end the movie: a closed reply and the activity finishing.
        assertEquals(asList("loaded", "closed"), awaitReplies("OnMovieClose", 2));
        assertTrue(await(movie::isFinishing));
    }

    @Test
    public void moviePlayedIsTheAdReportedAsRead() {
        // Two movie ads (401, 402) of equal priority: each display must play the ad it reports.
        for (int i = 0; i < 8; i++) {
            // Baseline, so each pass checks only the read reported by its own display.
            int reads = server.values("L12", "ad_id_list[]").size();
            plugin.openRecommendInterstitialMovie("movie_spot", GAME, "OnMovieRead");
            String query = GameHost.startedIntent(game).getStringExtra("videoQuery");
            assertTrue(await(() -> server.values("L12", "ad_id_list[]").size() > reads));
            // The first L12 entry after the baseline is the ad this display reported as read.
            String read = server.values("L12", "ad_id_list[]").get(reads);
            assertEquals(read, param(query, "ad_id_to"));
            // The movie file must be m<id>.mp4 for that same id.
            assertTrue(query.startsWith("movie_url=" + Uri.encode(server.getBaseUrl() + "/movie/m" + read + ".mp4")));
        }
    }
}
