/*
 * Starts the game activity under Robolectric and checks which deep links reach Adjust's recorded
 * URLs. Links with the jp.obririx.aww scheme are handed over, both at creation and on a new
 * intent. Other links and intents without data are dropped. A link that arrives while Adjust is
 * disabled is delivered by a later retry. That retry must not hold up the AsyncTask serial
 * executor, and it must stop once the activity is destroyed.
 */
package jp.obririx.android.plugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.adjust.sdk.Adjust;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.obririx.unity.valdelix.plugin.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 21: deep links starting with jp.obririx.aww reach Adjust; other links are dropped. */
@RunWith(RobolectricTestRunner.class)
public class KonamiUnityPlayerActivityTest {

    @Before
    public void setUp() {
        // Starts the ad server once and sets the SDK's base URL before any activity uses the SDK.
        GameHost.server();
        Adjust.setEnabled(true);
        // Each test sees only the URLs it caused.
        Adjust.clearOpenedUrls();
    }

    @After
    public void tearDown() {
        // Re-enables Adjust so a test that disabled it does not affect the next one.
        Adjust.setEnabled(true);
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void adjustLinkOnCreateAndOnNewIntentReachesAdjustOtherSchemesAreDropped() {
        ActivityController<KonamiUnityPlayerActivity> game = Robolectric
                .buildActivity(KonamiUnityPlayerActivity.class, view("jp.obririx.aww://campaign?id=create"))
                .setup();
        assertEquals(Collections.singletonList(Uri.parse("jp.obririx.aww://campaign?id=create")), Adjust.getOpenedUrls());

        // The scheme text appears only in the path here; this https link must be dropped.
        game.newIntent(view("https://example.com/jp.obririx.aww"));
        // An intent without data is also dropped.
        game.newIntent(new Intent(Intent.ACTION_MAIN));
        game.newIntent(view("jp.obririx.aww://campaign?id=new"));
        // URLs accumulate in arrival order: the creation link first, then the later one.
        assertEquals(Arrays.asList(Uri.parse("jp.obririx.aww://campaign?id=create"),
                Uri.parse("jp.obririx.aww://campaign?id=new")), Adjust.getOpenedUrls());
    }

    @Test
    public void linkArrivingBeforeAdjustIsEnabledIsDeliveredByTheRetry() throws InterruptedException {
        Adjust.setEnabled(false);
        Robolectric.buildActivity(KonamiUnityPlayerActivity.class, view("jp.obririx.aww://campaign?id=late")).setup();
        // Gives any retry 500 ms in which it must not hand the link over while Adjust is disabled.
        Thread.sleep(500);
        assertTrue("handed over while Adjust was disabled", Adjust.getOpenedUrls().isEmpty());

        Adjust.setEnabled(true);
        // After enabling, the retry has up to 10 s to deliver.
        long deadline = System.currentTimeMillis() + 10000;
        while (Adjust.getOpenedUrls().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(Collections.singletonList(Uri.parse("jp.obririx.aww://campaign?id=late")), Adjust.getOpenedUrls());
    }

    @Test
    public void retryLeavesTheSerialExecutorFreeAndEndsWithTheActivity() throws InterruptedException {
        Adjust.setEnabled(false);
        ActivityController<KonamiUnityPlayerActivity> game = Robolectric
                .buildActivity(KonamiUnityPlayerActivity.class, view("jp.obririx.aww://campaign?id=gone")).setup();
        Thread.sleep(100);
        CountDownLatch other = new CountDownLatch(1);
        // AsyncTask.execute(Runnable) uses the serial executor, so this runs within 1 s only if
        // the retry is not occupying it.
        AsyncTask.execute(other::countDown);
        assertTrue("another background task waits behind the retry", other.await(1, TimeUnit.SECONDS));

        game.pause().stop().destroy();
        Adjust.setEnabled(true);
        // 3.5 s after enabling, long enough for a retry still running to have delivered.
        Thread.sleep(3500);
        assertTrue("handed over after the activity was destroyed", Adjust.getOpenedUrls().isEmpty());
    }
}
