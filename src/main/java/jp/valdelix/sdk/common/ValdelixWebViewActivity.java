package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.banner.AdViewCore;
import jp.valdelix.sdk.common.banner.FullScreenView;

/**
 * Shows the "url" extra full screen in an ad view of the "sdktype" extra. The view's events go to
 * the callback registered under the "requestCode" extra, and the activity ends when the view is
 * closed.
 */
public class ValdelixWebViewActivity extends Activity {
    private AdViewCore adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives -1. Because take removes the callback, a recreated activity gets
        // null and its events are dropped.
        AdCallback callback = ActivityRequestRegistry.take(intent.getIntExtra("requestCode", -1));
        // Installed before the view is added. Adding does nothing, and any later removal under the
        // content view finishes the activity.
        finishWithContent(this);
        adView = createView(this, SdkUtils.getAdType(intent.getStringExtra("sdktype")), callback);
        adView.setWebViewClient(new AdWebViewClient(this, callback));
        adView.getSettings().setJavaScriptEnabled(true);
        adView.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back closes the view instead of finishing directly; the finish follows when the view is
        // removed.
        adView.close();
    }

    /**
     * A full-screen ad view, wrapped in a layout of its own on the activity's content, so that
     * closing the view removes it.
     */
    public static AdViewCore createView(Activity activity, SdkModule.AdType type, AdCallback callback) {
        AdViewCore view = new FullScreenView(activity, type, callback);
        RelativeLayout layout = new RelativeLayout(activity);
        layout.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(layout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * An ad view that is not attached yet and leaves the back key to its parent.
     */
    public static AdViewCore createWebView(Activity activity, SdkModule.AdType type, AdCallback callback) {
        // Not added to any layout, so finishWithContent does not react to it.
        return new AdViewCore(activity, type, callback);
    }

    /**
     * Finishes the activity once a view is removed from its content, which is how the ad views
     * close.
     */
    static void finishWithContent(final Activity activity) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                        activity.finish();
                    }
                });
    }
}
