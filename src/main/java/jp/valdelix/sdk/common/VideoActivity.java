package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.banner.VideoAdView;

/**
 * Plays the movie ad of the "videoQuery" extra in a VideoAdView, reporting to the callback
 * registered under the "requestCode" extra. The activity ends when the video view closes.
 */
public class VideoActivity extends Activity {
    /**
     * Static, so closeVideo reaches the view of the most recently created activity, which is kept
     * until replaced.
     */
    private static VideoAdView current = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The callback is handed over once, as in ValdelixWebViewActivity.
        AdCallback callback = ActivityRequestRegistry.take(intent.getIntExtra("requestCode", -1));
        ValdelixWebViewActivity.finishWithContent(this);
        current = new VideoAdView(this, callback, SdkUtils.getAdType(intent.getStringExtra("sdktype")),
                intent.getStringExtra("videoQuery"), intent.getBooleanExtra("autoPlay", false));
    }

    @Override
    public void onBackPressed() {
        // Closing removes the view from the content, which finishes the activity through
        // finishWithContent.
        current.close();
    }

    /**
     * Closes the movie ad on screen, if any.
     */
    public static void closeVideo() {
        if (current != null) {
            current.close();
        }
    }
}
