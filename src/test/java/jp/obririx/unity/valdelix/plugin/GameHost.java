package jp.obririx.unity.valdelix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import jp.obririx.android.plugin.adjust.KonamiUnityPlayerActivity;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.adid.CacheManager;
import jp.valdelix.sdk.common.banner.AdManager;

import org.robolectric.Robolectric;

/**
 * Plays the host's part for the tests and the start example: the ad server stand-in, the game's
 * activity, the main looper and the WebView renderer that Robolectric does not run.
 */
public final class GameHost {
    public static final String GAME = "GameManager";
    private static AdServer server;
    private static UnityValdelixPlugin plugin;

    /**
     * Starts the ad server stand-in once and points the SDK's base URL setting at it; call it
     * before the SDK is first used.
     */
    public static synchronized AdServer server() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port.
                server = AdServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only on the first start. Later calls return the same server, so the URL never
            // changes within the process.
            System.setProperty("valdelix.baseUrl", server.getBaseUrl());
        }
        return server;
    }

    public static Activity startGame(String deepLink) {
        server();
        // With no deep link, the VIEW intent carries null data.
        Intent intent = new Intent(Intent.ACTION_VIEW, deepLink == null ? null : Uri.parse(deepLink));
        return Robolectric.buildActivity(KonamiUnityPlayerActivity.class, intent).setup().get();
    }

    /**
     * The SDK keeps its state for the whole process, as in a game: it is initialized and its ad
     * data loaded once, by the first caller.
     */
    public static synchronized UnityValdelixPlugin initializedPlugin(Activity activity) {
        if (plugin == null) {
            plugin = new UnityValdelixPlugin(activity);
            plugin.initialize("1000", "2", GAME, "OnInitialize");
            // Any reply ends the wait, success or error. The text is not checked.
            await(() -> !replies("OnInitialize").isEmpty());
            plugin.setUserId("player-1");
            // Returns after 15 s even if the ad data never becomes ready.
            await(GameHost::adsReady);
        }
        // Every caller gets a new plugin bound to its own activity. The first one is kept only to
        // mark initialization as done.
        return new UnityValdelixPlugin(activity);
    }

    /**
     * Ad data parsed and the downloads it starts finished (templates and player parts).
     */
    public static boolean adsReady() {
        // These three files stand for the downloads the ad data starts.
        return AdManager.isInitialized()
                && new File(CacheManager.getCacheDir(), "template_2.html").exists()
                && new File(CacheManager.getCacheDir(), "template_5.html").exists()
                && new File(CacheManager.getCacheDir(), "media_player/sound_off.png").exists();
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds; false
     * after 15 seconds.
     */
    public static boolean await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // The looper clock moves 20 ms, then the thread sleeps 20 ms, keeping the clock
            // roughly in step with real time while background threads work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after idling, so posted work runs first. A condition already true still
            // costs one round.
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false. Its flag was cleared when the exception
                // was thrown.
                return false;
            }
        }
        return false;
    }

    /**
     * Texts Unity received for one function, in order.
     */
    public static List<String> replies(String function) {
        List<String> texts = new ArrayList<String>();
        for (String[] message : UnityPlayer.getMessages()) {
            // Index 1 holds the function and index 2 the text.
            if (message[1].equals(function)) {
                texts.add(message[2]);
            }
        }
        return texts;
    }

    public static String awaitReply(String function) {
        await(() -> !replies(function).isEmpty());
        List<String> texts = replies(function);
        // The latest text, or null if none arrives within 15 s.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    /**
     * Waits until the function has received this many texts; all its texts, in order.
     */
    public static List<String> awaitReplies(String function, int count) {
        // Can return more texts than count, or fewer after the 15 s timeout.
        await(() -> replies(function).size() >= count);
        return replies(function);
    }

    /**
     * The recorded requests of one protocol name (see AdServer.getRecord), in arrival order.
     */
    public static List<String> requests(String id) {
        List<String> lines = new ArrayList<String>();
        for (String line : server().getRecord()) {
            // The space keeps "AN3" from matching a line of "AN30".
            if (line.startsWith(id + " ")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Plays the system's part: the next activity the given one asked to start (null after 15 s).
     */
    public static Intent startedIntent(Activity from) {
        // Peek only waits. getNextStartedActivity removes the intent, so each is returned once.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Installs (or removes) a package on the device the SDK checks: its first application's.
     */
    public static void installApp(String packageName, boolean installed) {
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            // Both the package and its application get the name.
            shadowOf(AppSettings.getContext().getPackageManager()).installPackage(info);
        } else {
            shadowOf(AppSettings.getContext().getPackageManager()).removePackage(packageName);
        }
    }

    /**
     * The first view of this class under the root, given a page or not.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root is checked before its children, so the first match in depth-first order wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The WebViews of this class under the view that were given a page to load.
     */
    public static <T extends WebView> List<T> pages(View root, Class<T> type) {
        List<T> views = new ArrayList<T>();
        collect(root, type, views);
        return views;
    }

    /**
     * Plays the renderer's part: the view's page has finished loading.
     */
    public static void finishPage(WebView view) {
        // Uses the last loaded URL. A view without a WebViewClient throws NullPointerException
        // here.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    private static <T extends WebView> void collect(View view, Class<T> type, List<T> found) {
        // A view of the type without a page is skipped, but its children are still searched.
        if (type.isInstance(view) && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
