/*
 * Checks the two AdFacade calls the bridge does not use, on a game whose plugin is initialized
 * once per process. With AdManager's cache keys cleared, fetchAds must make the server count new
 * L14 and L15 requests without reporting an error. showCloseable must start VideoActivity with the
 * placement as videoQuery and autoPlay false. Started by hand with that intent, the activity must
 * show AdManager.commErrorMessage.
 */
package jp.obririx.unity.valdelix.plugin;

import static jp.obririx.unity.valdelix.plugin.GameHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;
import jp.valdelix.sdk.ad.AdFacade;
import jp.valdelix.sdk.common.VideoActivity;
import jp.valdelix.sdk.common.banner.AdManager;
import jp.valdelix.sdk.common.http.ResultListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The two AdFacade calls the bridge does not use (job 22).
 */
@RunWith(RobolectricTestRunner.class)
public class AdFacadeTest {
    private AdServer server;
    private Activity game;

    @Before
    public void startGame() {
        // The server and the plugin's ad data persist across tests; only the activity is new each
        // time.
        server = GameHost.server();
        game = GameHost.startGame(null);
        GameHost.initializedPlugin(game);
    }

    @Test
    public void fetchAdsRequestsTheAdDataAgainOnceItsCacheIsGone() {
        // Without cache keys, fetchAds has to ask the server again.
        AdManager.clearCacheKeys();
        // The server counts requests for the whole process, so only growth above these baselines
        // shows this call's requests.
        int l14 = server.count("L14");
        int l15 = server.count("L15");
        List<Throwable> errors = new ArrayList<Throwable>();
        AdFacade.fetchAds(new ResultListener() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onError(Throwable error) {
                errors.add(error);
            }
        });
        // Both request counts must rise above their baselines within await's 15 s.
        assertTrue(await(() -> server.count("L14") > l14 && server.count("L15") > l15));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void showCloseableStartsTheVideoActivityWithThePlacementAsQuery() {
        AdFacade.showCloseable(game, "closeable_spot", null);
        // Takes the intent off the activity's queue of started activities.
        Intent intent = GameHost.startedIntent(game);
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("closeable_spot", intent.getStringExtra("videoQuery"));
        // getBooleanExtra below defaults to true, so the assertFalse passes only when the extra is
        // present and false; hasExtra makes its absence fail here.
        assertTrue(intent.hasExtra("autoPlay"));
        assertFalse(intent.getBooleanExtra("autoPlay", true));

        // The placement holds no movie_url: the activity shows the error message instead.
        Activity movie = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // The message appears only after the main looper runs, hence the wait.
        assertTrue(await(() -> errorMessageShown(movie.getWindow().getDecorView())));
    }

    private static boolean errorMessageShown(View view) {
        // Matches by text and requires the view to be on screen; a TextView with the message that
        // is hidden returns false.
        if (view instanceof TextView && AdManager.commErrorMessage.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        // Depth-first over the children; a view that is not a ViewGroup skips the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (errorMessageShown(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }
}
