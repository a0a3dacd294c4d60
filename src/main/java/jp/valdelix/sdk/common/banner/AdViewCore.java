/*
 * Shows an ad inside a WebView in one of two ways. The first way lays the view out in a container
 * and waits for SDK initialization. It then starts a login session and loads the page on the UI
 * thread (openOnUiThread, layoutAdArea, openWithCallback, loadPage). The second way, open, builds
 * a return URL, wraps it in a login URL and starts a separate web-view activity for a result. Both
 * paths share the closed flag, so once closeWithoutCallback runs, any later step stops quietly.
 * Requested visibility is held back until setLoadComplete(true), and the back key closes the ad
 * when closeOnBackKey is set.
 */
package jp.valdelix.sdk.common.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.ad.RecommendNetworkCore;
import jp.valdelix.sdk.common.ActivityRequestRegistry;
import jp.valdelix.sdk.common.AdCallback;
import jp.valdelix.sdk.common.AdConfig;
import jp.valdelix.sdk.common.ApiEndpoint.ApiEndpointType;
import jp.valdelix.sdk.common.error.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.AdWebViewClient;
import jp.valdelix.sdk.common.InitCallback;
import jp.valdelix.sdk.common.LocalStore;
import jp.valdelix.sdk.common.MutexWaiter;
import jp.valdelix.sdk.common.SdkModule.AdType;
import jp.valdelix.sdk.common.adid.AesCrypto;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.http.LoginSession;
import jp.valdelix.sdk.common.http.ResultListener;
import jp.valdelix.sdk.common.http.UrlBuilder;
import jp.valdelix.sdk.reward.RewardClient;

import org.apache.http.message.BasicNameValuePair;

/**
 * This class is manages AdView.
 *
 */
public class AdViewCore extends WebView {
	/**
	 * Used to create child views, run work on the UI thread, start the web-view activity and
	 * restore orientation.
	 */
	protected Activity activity;
	/**
	 * May be null; notifyClosed and notifyFailedOpen check it before calling.
	 */
	protected AdCallback listenerContainer;
	protected PopupWindow popupWindow;
	protected AdViewCore self;
	protected AdType sdkType;

	/**
	 * Last visibility passed to setVisibility; restoreVisibility re-applies it once loading is
	 * complete.
	 */
	private int pendingVisibility = View.VISIBLE;
	/**
	 * Gates setVisibility: while false, requests are only remembered in pendingVisibility.
	 */
	private boolean loadComplete = false;
	protected boolean closeOnBackKey = false;
	protected boolean fullScreen = false;
	protected boolean interstitial = false;

	/**
	 * Null means closeWithoutCallback leaves the activity's orientation unchanged.
	 */
	protected Integer requestedOrientation = null;
	private ProgressBar progressBar = null;

	/**
	 * Set by closeWithoutCallback and never cleared in this class; open and each asynchronous
	 * callback check it and return without notifying.
	 */
	private boolean closed = false;

	/**
	 * Constructor.
	 *
	 * @param activity
	 * @param sdkType
	 * @param listenerContainer
	 */
	public AdViewCore(Activity activity, AdType sdkType, AdCallback listenerContainer) {
		super(activity);
		this.sdkType = sdkType;
		this.activity = activity;
		this.listenerContainer = listenerContainer;

		this.self = this;

		// Calls super directly to bypass the overridden setVisibility, so the view starts GONE
		// even though loadComplete is false. pendingVisibility stays VISIBLE, so a later
		// restoreVisibility shows it.
		super.setVisibility(View.GONE);
	}

	/**
	 * Attaches to ViewGroup.
	 *
	 * @param container
	 * @param margins
	 * @param adAreaType
	 * @param adLocation
	 * @param position
	 * @param url
	 */
	protected void layoutAdArea(ViewGroup container, Rect margins, AdConfig.AdAreaType adAreaType, String adLocation, AdConfig.AdPosition position, String url) {
		// A null margin rectangle means no margins at all.
		if (margins == null) {
			margins = new Rect(0, 0, 0, 0);
		}

		int left = margins.left;
		int top = margins.top;
		int right = margins.right;
		int bottom = margins.bottom;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins(left, top, right, bottom);

		// The WebView goes in first, then a RelativeLayout with the same params on top of it. The
		// progress bar is centered in that overlay, so it is drawn above the page while it loads.
		container.addView(this, params);
		container.bringToFront();

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		// Falls back to touch-mode focus when a normal focus request is refused, so key events
		// such as back reach this view.
		if (!this.requestFocus()) {
			this.requestFocusFromTouch();
		}

		RelativeLayout layout = new RelativeLayout(activity);
		container.addView(layout, params);

		ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
		bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		barParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layout.addView(bar, barParams);
		bar.bringToFront();

		// Stored so hideProgressBar can hide it later; it is shown at once.
		this.setProgressBar(bar);
		this.showProgressBar();

		// The interstitial flag is read once by loadPage to drop the vertical scroll bar, and
		// loadPage then resets it.
		if (adAreaType == AdConfig.AdAreaType.INTERSTITIAL) {
			this.setIsInterstital(true);
		} else {
			this.setIsInterstital(false);
		}

		// Starts the asynchronous part: wait for init, log in, then load the page.
		this.openWithCallback(adAreaType, adLocation, position, url);
	}

	/**
	 *
	 * @return List<BasicNameValuePair>
	 */
	public static List<BasicNameValuePair> buildRecommendParams() {
		// Joins non-empty package names with ';' and splits them back. For example, ["a.b", "",
		// "c.d"] gives "a.b;c.d;", which splits to two install_ad_id_list[] entries (split drops
		// the trailing empty piece). is_sdk=1 and a url entry holding the endpoint follow; callers
		// take that url entry out before building a query.
		String idList = "";
		List<String> packages = RecommendNetworkCore.getInstalledPackages();
		for (String package_name : packages) {
			if (package_name != null && !package_name.equals("")){
				idList += package_name;
				idList += ";";
			}
		}

		String url = ApiEndpointType.RECOMMEND_L2_APP_INDEX.getUrl();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if (!TextUtils.isEmpty(idList)) {
			String[] ids = idList.split(";");
			for (String id : ids) {
				if (id != null && !id.equals("")) {
					params.add(new BasicNameValuePair("install_ad_id_list[]", id));
				}
			}
		}

		params.add(new BasicNameValuePair("is_sdk", "1"));
		params.add(new BasicNameValuePair("url", url));
		return params;
	}

	/**
	 *
	 * @return List<BasicNameValuePair>
	 */
	public static List<BasicNameValuePair> buildRewardParams() {
		// Same shape as buildRecommendParams but for reward ids. For example, ids ["10", "20"]
		// give "10;20;", then two appli_id_list[] entries. Only a url entry follows, with no
		// is_sdk.
		String idList = "";
		List<String> package_ids = RewardClient.getInstalledAppliIds();
		for (int i = 0; i < package_ids.size(); i++) {
			idList += package_ids.get(i) + ";";
		}
		String url = ApiEndpointType.REWARD_R3_APP_INDEX.getUrl();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if (!TextUtils.isEmpty(idList)) {
			String[] ids = idList.split(";");
			for (String id : ids) {
				if (id != null && !id.equals("")) {
					params.add(new BasicNameValuePair("appli_id_list[]", id));
				}
			}
		}

		params.add(new BasicNameValuePair("url", url));
		return params;
	}


	/**
	 * Ignores the call while no progress bar has been set.
	 */
	private void setProgressBarVisibility(int visible) {
		if (progressBar != null) {
			progressBar.setVisibility(visible);
		}
	}

	protected void notifyClosed() {
		if (listenerContainer != null) {
			AppLog.logWithPrefix("### ValdelixAdViewCore: call OnClosed()");
			listenerContainer.onClosed();
		}
	}

	/**
	 * Activity path: builds the request, registers the listener under a fresh request code, and
	 * starts the web-view activity for a result instead of loading in this view.
	 */
	public void open(ViewGroup container, Rect margins, AdConfig.AdAreaType adAreaType, String adLocation, AdConfig.AdPosition position) {

		// A closed view returns with no callback at all.
		if (closed) {
			AppLog.logWithPrefix("ValdelixAdViewCore: already closed");
			return;
		}

		Intent intent = new Intent(activity, ValdelixWebViewActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The same code goes into the intent extras and to startActivityForResult, so the result
		// can be matched back to the listener registered below.
		int requestCode = LocalStore.nextRequestCode();
		intent.putExtra("requestCode", requestCode);

		// Clears a stored preference whose key is derived from this request code before the
		// activity starts.
		SdkUtils.removePreference(AesCrypto.encrypt("opened0519", "opened" + requestCode));
		ActivityRequestRegistry.reserve(requestCode);
		ActivityRequestRegistry.register(requestCode, listenerContainer);

		intent.putExtra("sdktype", sdkType.getValue());

		String url = null;
		List<BasicNameValuePair> params = null;

		// Only the recommend and reward types produce parameters; any other type leaves params
		// null, so url stays null and the open fails below.
		if (sdkType == AdType.SDK_RECOMMEND) {
			params = buildRecommendParams();
		}

		if (sdkType == AdType.SDK_REWARD) {
			params = buildRewardParams();
			// Reward requests never send ad_model.
			adAreaType = null;
		}

		// The "url" entry carries the endpoint, not a query value, so it is taken out before the
		// list becomes the query string. The loop breaks right after remove(i) because later
		// indices shift. Other ad types have no parameters and so no url.
		for (int i = 0; params != null && i < params.size(); i++) {
			BasicNameValuePair param = params.get(i);
			if (param.getName().equals("url")) {
				url = param.getValue();
				params.remove(i);
				break;
			}
		}

		// Reports the failure to the listener, then closes without onClosed.
		if (url == null) {
			AppLog.logWithPrefix("ValdelixAdViewCore: unset url");
			notifyFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
			closeWithoutCallback();
			return;
		}

		if (!TextUtils.isEmpty(adLocation)) {
			params.add(new BasicNameValuePair("ad_location", adLocation));
		}
		if (adAreaType != null) {
			params.add(new BasicNameValuePair("ad_model", adAreaType.getModelName()));
		}
		if (position != null) {
			params.add(new BasicNameValuePair("vertical_align", String.valueOf(position.getValue())));
		}

		// Checked again before the URL is built and the activity launched; a close in the meantime
		// ends the call silently.
		if (closed) {
			AppLog.logWithPrefix("ValdelixAdViewCore: already closed");
			return;
		}

		AppLog.logWithPrefix("-- ValdelixAdViewCore call API --");
		AppLog.logWithPrefix("url      :" + url);
		AppLog.logWithPrefix("params   :" + params.toString());

		// Expands a semicolon-separated install_ad_id_list entry into array parameters.
		BasicNameValuePair installAdIdList = null;

		if (params != null) {
			for (BasicNameValuePair p : params) {
				if (p.getName() == "install_ad_id_list") {
					installAdIdList = p;
				}
			}
			params.remove(installAdIdList);
		}

		if (installAdIdList != null) {
			String[] ids = installAdIdList.getValue().split(";");
			for (String id : ids) {
				if (id != null && !id.equals("")) {
					if (params != null) params.add(new BasicNameValuePair("install_ad_id_list[]", id));
				}
			}
		}

		// Builds url?name=value&..., encoding only values, then drops the last character. For
		// example, endpoint E with ad_location=top gives "E?ad_location=top&", which becomes
		// "E?ad_location=top". With no params, "E?" becomes "E".
		StringBuilder rturl_raw = new StringBuilder(url);
		rturl_raw.append("?");
		for (BasicNameValuePair p : params) {
			rturl_raw.append(p.getName());
			rturl_raw.append("=");
			rturl_raw.append(Uri.encode(p.getValue()));
			rturl_raw.append("&");
		}
		rturl_raw.deleteCharAt(rturl_raw.length() - 1);

		AppLog.logWithPrefix("rturl    :" + rturl_raw);

		String rturl = "";
		try {
			// The whole return URL is percent-encoded again so it travels as the single value of
			// rturl. If encoding throws, rturl stays the empty string.
			rturl = URLEncoder.encode(rturl_raw.toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			AppLog.logException(e);
		}

		AppLog.logWithPrefix("rturl-enc:" + rturl);

		// The login endpoint depends on the SDK type; any other type is reported as failed and
		// closed without onClosed.
		String apiUrl;
		if (sdkType == AdType.SDK_REWARD) {
			apiUrl = ApiEndpointType.REWARD_RA1_LOGIN.getUrl();
		} else if (sdkType == AdType.SDK_RECOMMEND) {
			apiUrl = ApiEndpointType.RECOMMEND_LA1_LOGIN.getUrl();
		} else {
			AppLog.logWithPrefix("ValdelixAdViewCore: Unknown SDK");
			notifyFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
			closeWithoutCallback();
			return;
		}

		String appId = AppSettings.getAppId();
		String appHash = AppSettings.getAppHash();
		// rturl is added after LoginSession builds the session parameters.
		List<BasicNameValuePair> sessionParams = LoginSession.buildParams(sdkType, appId, appHash, rturl);
		sessionParams.add(new BasicNameValuePair("rturl", rturl));
		StringBuilder loginUrl = UrlBuilder.buildUrl(apiUrl, false, sessionParams);
		intent.putExtra("url", new String(loginUrl));

		AppLog.logWithPrefix("##### Start WebView Activity : " + new String(loginUrl));
		// The result comes back to the activity's onActivityResult under requestCode.
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Restored on the activity by closeWithoutCallback.
	 */
	protected void setRequestedOrientation(Integer orientation) {
		this.requestedOrientation = orientation;
	}

	@SuppressLint({"NewApi", "InlinedApi", "SetJavaScriptEnabled"})
	protected void loadPage(String url, List<BasicNameValuePair> params) {

		AdWebViewClient client = new AdWebViewClient(activity, listenerContainer);
		this.setWebViewClient(client);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.setVerticalScrollbarOverlay(true);

		this.setHorizontalScrollBarEnabled(false);
		// Consumes the flag set by layoutAdArea, so the scroll-bar change applies to one load
		// only.
		if (this.isInterstitial()) {
			this.setVerticalScrollBarEnabled(false);
			this.setIsInterstital(false);
		}

		// Software rendering for the ad WebView.
		if (android.os.Build.VERSION_CODES.HONEYCOMB <= android.os.Build.VERSION.SDK_INT) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		WebSettings settings = this.getSettings();
		// JavaScript, DOM storage, databases and script-opened windows are enabled for the ad
		// page.
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		// Expands a semicolon-separated install_ad_id_list entry into array parameters.
		BasicNameValuePair installAdIdList = null;

		if (params != null) {
			for (BasicNameValuePair p : params) {
				if (p.getName() == "install_ad_id_list") {
					installAdIdList = p;
				}
			}
			params.remove(installAdIdList);
		}

		if (installAdIdList != null) {
			String[] ids = installAdIdList.getValue().split(";");
			for (String id : ids) {
				if (id != null && !id.equals("") && params != null) {
					params.add(new BasicNameValuePair("install_ad_id_list[]", id));
				}
			}
		}

		// The final address is whatever UrlBuilder produces from url and the remaining params.
		StringBuilder pageUrl = UrlBuilder.buildUrl(url, false, params);

		AppLog.logWithPrefix("webview: " + new String(pageUrl));

		this.loadUrl(new String(pageUrl));
	}

	/**
	 * Null-safe; callers follow it with closeWithoutCallback, so the listener gets onFailedOpen
	 * but not onClosed.
	 */
	protected void notifyFailedOpen(Throwable e) {
		if (listenerContainer != null) {
			AppLog.logWithPrefix("### ValdelixAdViewCore: call OnFailedOpen()");
			listenerContainer.onFailedOpen(e);
		}
	}

	/**
	 * In-view path. It pushes this view onto OverlayStack, then hands initCallback to MutexWaiter.
	 * When onReady reports success, a LoginSession starts, and its onSuccess builds the parameters
	 * and loads the page. Each failure reports onFailedOpen and closes without onClosed.
	 */
	public void openWithCallback(final AdConfig.AdAreaType adAreaType,
			final String adLocation, final AdConfig.AdPosition position, final String url) {

		final ResultListener resultListener = new ResultListener() {
			@Override
			public void onSuccess(Object obj) {

				if (closed) {
					AppLog.logWithPrefix("ValdelixAdViewCore: already closed");
					return;
				}

				// The result object is ignored; the page address is always the url the caller
				// passed in.
				String apiUrl = url;

				if (apiUrl == null) {
					AppLog.logWithPrefix("ValdelixAdViewCore: unset url");
					notifyFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					closeWithoutCallback();
					return;
				}

				// Starts from an empty list, so an open with no location, area type or position
				// sends no query parameters.
				List<BasicNameValuePair> params = null;

				if (params == null)
					params = new ArrayList<BasicNameValuePair>();

				if (!TextUtils.isEmpty(adLocation)) {
					params.add(new BasicNameValuePair("ad_location", adLocation));
				}
				if (adAreaType != null) {
					params.add(new BasicNameValuePair("ad_model", adAreaType.getModelName()));
				}
				if (position != null) {
					params.add(new BasicNameValuePair("vertical_align", String.valueOf(position.getValue())));
				}

				// Rechecked because close may have run while the parameters were built.
				if (closed) {
					AppLog.logWithPrefix("ValdelixAdViewCore: already closed");
					return;
				}

				AppLog.logWithPrefix("-- ValdelixAdViewCore call API --");
				AppLog.logWithPrefix("url   :" + apiUrl);
				AppLog.logWithPrefix("params:" + params.toString());

				final String targetUrl = apiUrl;
				final List<BasicNameValuePair> targetParams = params;

				// loadPage changes the WebView, so it is posted to the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						loadPage(targetUrl, targetParams);
					}
				});

			}

			@Override
			public void onError(Throwable error) {
				notifyFailedOpen(error);
				closeWithoutCallback();
				return;
			}
		};

		InitCallback initCallback = new InitCallback() {
			@Override
			public void onReady(boolean isSuccess) {
				// An unsuccessful init is reported as VALDELIX_NEED_TO_INITIALIZE.
				if (isSuccess) {
					if (closed) {
						AppLog.logWithPrefix("ValdelixAdViewCore: already closed");
						return;
					}
					LoginSession session = new LoginSession(sdkType);
					session.startSession(resultListener);
				} else {
					notifyFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
					closeWithoutCallback();
				}
			}

			@Override
			public boolean isReady() {
				// Reports whether the SDK has finished initializing.
				return SdkUtils.isSdkInitialized();
			}
		};

		// Pushed before waiting; closeWithoutCallback removes it from the same stack under the
		// same sdkType.
		OverlayStack.push(sdkType, this);
		MutexWaiter.waitFor(null, initCallback);
	}

	/**
	 * Entry point usable from any thread; all the work is posted to the activity's UI thread.
	 */
	public void openOnUiThread(final ViewGroup container, final Rect margins, final AdConfig.AdAreaType adAreaType, final String adLocation, final AdConfig.AdPosition position, final String url ) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// layoutAdArea() adds views and requests focus, so it must run on the UI
				// thread.
				AdViewCore.this.layoutAdArea(container, margins, adAreaType, adLocation, position, url);
			}
		});
	}

	/**
	 *
	 * @return true if full screen.
	 */
	public boolean isFullScreen() {
		return this.fullScreen;
	}

	/**
	 *
	 * @return true if interstitial.
	 */
	public boolean isInterstitial() {
		return this.interstitial;
	}

	/**
	 *
	 * @return 0.
	 */
	@Override
	protected int computeHorizontalScrollRange() {
		// Reports no horizontal scroll extent, matching the disabled horizontal scroll bar.
		return 0;
	}

	public void restoreVisibility() {
		// Goes through the overridden setVisibility, so it has an effect only after
		// setLoadComplete(true).
		this.setVisibility(this.pendingVisibility);
	}

	public void showProgressBar() {
		this.setProgressBarVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		// INVISIBLE keeps the bar's layout space, unlike GONE.
		this.setProgressBarVisibility(View.INVISIBLE);
	}

	public void bringToFrontAndFocus() {
		// Only full-screen views are raised; the parent container comes forward first, then this
		// view, which then takes focus.
		if (this.isFullScreen()) {
			((ViewGroup) this.getParent()).bringToFront();
			this.bringToFront();
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
			if (!this.requestFocus()) {
				this.requestFocusFromTouch();
			}
		}
	}

	public AdCallback getValdelixListenerContainer() {
		return listenerContainer;
	}

	protected boolean getCloseOnBackKey() {
		return closeOnBackKey;
	}

	/**
	 * Same teardown as closeWithoutCallback, followed by onClosed to the listener.
	 */
	public void close() {
		AppLog.logWithPrefix("### ValdelixAdViewCore: close called");
		closeWithoutCallback();
		notifyClosed();
	}

	public void closeWithoutCallback() {
		// Set first so any pending init, login or load callback stops at its closed check.
		closed = true;
		OverlayStack.remove(sdkType, this);
		AppLog.logWithPrefix("### ValdelixAdViewCore: closeWithoutCallback called");

		if (requestedOrientation != null) {
			activity.setRequestedOrientation(requestedOrientation);
		}

		// Removes this view's parent from the grandparent. After layoutAdArea, that parent holds
		// both the WebView and the progress overlay, so both go at once. runOnUiThread runs the
		// block at once on the UI thread and posts it from other threads.
		final View self = this;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ViewGroup parent = (ViewGroup) self.getParent();
				if (parent != null) {
					ViewGroup layout = (ViewGroup) parent.getParent();
					if (layout != null) {
						layout.removeView(parent);
					}
				}

				// A dismiss that throws IllegalArgumentException is ignored; the reference is
				// cleared either way.
				if (popupWindow != null) {
					try {
						popupWindow.dismiss();
					} catch (IllegalArgumentException e) {
					}
					popupWindow = null;
				}
			}
		});

		// Runs after the removal is requested; from a non-UI thread the removal may still be
		// pending at this point.
		OverlayStack.focusFullScreenView();
	}

	@Override
	protected void onFocusChanged(boolean hasWindowFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(hasWindowFocus, direction, previouslyFocusedRect);
		// Takes focus back whenever it is lost, so the back key keeps reaching onKeyDown and
		// onKeyUp.
		if (!hasWindowFocus) {
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
			if (!this.requestFocus()) {
				this.requestFocusFromTouch();
			}
		}
	}

	/**
	 *When the hardware key is pressed.
	 *
	 * @param keyCode
	 * @param event
	 * @return true if in AdView.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here when its release closes the ad; otherwise it goes on to
		// the parent, as other keys go to the WebView. Handling happens only on key release.
		if (KeyEvent.KEYCODE_BACK == keyCode && getCloseOnBackKey()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 *When the hardware key is released.
	 *
	 * @param keyCode
	 * @param event
	 * @return true if close AdView.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returns false for every other key, and for back when closing is off, without calling
		// super, so the key goes on to the parent.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			AppLog.logWithPrefix("### ValdelixAdViewCore: backkey up");
			if (getCloseOnBackKey()) {
				AppLog.logWithPrefix("### ValdelixAdViewCore: closed by backkey up");
				close();
				return true;
			}
			AppLog.logWithPrefix("### ValdelixAdViewCore: backkey up to parent");
		}

		return false;
	}

	/**
	 * Read by both key handlers on each back-key event.
	 */
	protected void setCloseOnBackKey(boolean closeOnBackKey) {
		this.closeOnBackKey = closeOnBackKey;
	}

	/**
	 * Read by bringToFrontAndFocus; views that are not full screen are never raised there.
	 */
	protected void setIsFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	protected void setIsInterstital(boolean interstitial) {
		this.interstitial = interstitial;
	}

	/**
	 * Does not apply the remembered visibility itself; call restoreVisibility afterwards.
	 */
	public void setLoadComplete(boolean loadComplete) {
		this.loadComplete = loadComplete;
	}

	/**
	 * setter.
	 *
	 * @param progressBar
	 */
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Applies the visibility only once loading is complete; always remembers it.
	 *
	 * @param visibility
	 */
	@Override
	public void setVisibility(int visibility) {
		// For example, setVisibility(VISIBLE) before loading leaves the view GONE and stores
		// VISIBLE. After setLoadComplete(true), restoreVisibility shows it.
		if (this.loadComplete) {
			super.setVisibility(visibility);
		}
		this.pendingVisibility = visibility;
	}
}
