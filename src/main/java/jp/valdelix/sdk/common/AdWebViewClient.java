/*
 * A WebViewClient for ad pages that reports page results to the ad's AdCallback. A finished page
 * reveals an AdViewCore and reports it loaded and opened, while load errors become open failures.
 * A template send link is rewritten into the target URL, reported as a click, and handed to
 * another activity instead of loading in the view.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.valdelix.sdk.analysis.AnalysisTracker;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.banner.AdViewCore;

/**
 * Shows an ad view once its page has loaded, reports load errors, and follows the templates' ad
 * links.
 */
public class AdWebViewClient extends WebViewClient {
    /**
     * Ad link of the templates: valdelix://ext-app:80/send?url=URLENC(target)&suburl=URLENC(click
     * report URL)URLENC(&tracking parameters).
     */
    private static final String SEND_LINK = "valdelix://ext-app:80/send";

    protected Activity activity;
    /**
     * May be null; every report to it is then skipped.
     */
    protected AdCallback callback;

    public AdWebViewClient(Activity activity, AdCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Ad views stay hidden behind their spinner until the first page has loaded.
        if (view instanceof AdViewCore) {
            AdViewCore adView = (AdViewCore) view;
            // The load flag is set before visibility is restored, so the view knows its content is
            // ready when it becomes visible.
            adView.setLoadComplete(true);
            adView.restoreVisibility();
            adView.hideProgressBar();
        }
        if (callback != null) {
            // Both events fire on each finished page, so a later navigation inside the view
            // reports loaded and opened again.
            callback.onLoaded();
            callback.onOpened();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        AppLog.logWithPrefix("### AdWebViewClient: " + errorCode + " " + description + " " + failingUrl);
        // Wrapping the description in ValdelixException(String) gives the failure code 1, whatever
        // the WebView error code was.
        onFailedOpen(new ValdelixException(description));
    }

    protected void onFailedOpen(Throwable error) {
        if (callback != null) {
            callback.onFailedOpen(error);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith(SEND_LINK)) {
            Uri link = Uri.parse(url);
            // Uri.getQueryParameter decodes the value, so the tracking parameters appear here as
            // plain text after the first "&".
            String subUrl = link.getQueryParameter("suburl");
            // The tracking parameters hang off the click report URL after its first "&"; the
            // target page gets them as its query.
            String query = subUrl.indexOf('&') < 0 ? "" : subUrl.substring(subUrl.indexOf('&') + 1);
            Uri target = Uri.parse(link.getQueryParameter("url") + "?" + query);
            // The click is reported before the launch, so it is counted even when no activity can
            // open the target.
            reportClick(target);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, target);
                // The new-task flag lets the target open in its own task alongside the ad's
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                onFailedOpen(e);
            }
            // Returning true keeps the WebView from loading the send link itself.
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    private void reportClick(Uri link) {
        try {
            // All parameters are read from the rebuilt target. A missing or non-numeric integer
            // parameter makes Integer.parseInt throw NumberFormatException, and the whole click
            // report is skipped.
            AnalysisTracker.touchOwnAd(SdkModule.AdType.SDK_RECOMMEND, link.getQueryParameter("system"),
                    Integer.parseInt(link.getQueryParameter("ad_type")), link.getQueryParameter("impression_id"),
                    Integer.parseInt(link.getQueryParameter("ad_model")), link.getQueryParameter("ad_location"),
                    Integer.parseInt(link.getQueryParameter("appli_id_to")), link.getQueryParameter("creative_id"),
                    Integer.parseInt(link.getQueryParameter("display_number")), link.getQueryParameter("incentive_type"),
                    Integer.parseInt(link.getQueryParameter("install_flg")), null);
        } catch (NumberFormatException e) {
            AppLog.logException(e);
        }
    }
}
