/*
 * Shows a full-screen video ad on top of the activity, built on VideoView. The constructor splits
 * the query string into fields and tracking pairs, and prepare() then adds a black layout to the
 * activity's content view, fetches the button images in the background and sets the video source.
 * Playback start, completion and store taps each post the tracking pairs plus a status code to one
 * analysis endpoint, and all of them share registerCallback. When the clip ends, or fails after
 * 90% of it, an end page loads into a WebView whose client sends the movie, repeat, store and
 * close paths back to this view. close() notifies the listener and then destroy() releases the
 * player, timer and receiver and removes the layout, each at most once.
 */
package jp.valdelix.sdk.common.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.valdelix.sdk.common.ApiEndpoint.ApiEndpointType;
import jp.valdelix.sdk.common.AdCallback;
import jp.valdelix.sdk.common.AdWebViewClient;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.SdkModule;
import jp.valdelix.sdk.common.adid.AdidStorage;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CacheManager;
import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.http.ApiClient;
import jp.valdelix.sdk.common.http.JsonResponseHandler;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 動画広告を表示するView
 * ユーザーの操作等によるコールバックの呼び出しにも対応する
 */
public class VideoAdView extends VideoView{
    // 広告イベントのリスナー
    protected AdCallback adListener = null;
    // SDKの種類
    protected SdkModule.AdType sdkKind = null;
    // レコメンド広告表示時、動画を自動再生させるかどうか
    protected boolean autoPlay = false;
    // クエリ文字列
    private String queryString = null;
    // 動画URL
    private String movieUrl = null;
    // 動画ポスター画像URL
    private String posterUrl = null;
    // ストアURL
    private String storeUrl = null;
    // ad_id_to
    private String adIdTo = null;
    // ad_id_from
    private String adIdFrom = null;
    // 動画音声フラグ
    private String movieVoiceFlag = null;
    // レコメンド対象アプリケーション ID
    private String appliIdTo = null;
    // ad_type
    private String adType = null;
    // country_code
    private String countryCode = null;
    // category_id
    private String categoryId = null;
    // Receiver
    private BroadcastReceiver noisyReceiver = null;
    // 音を使用開始したかどうかの状態を保持するフラグ
    private boolean soundStarted = false;
    // 動画終了を通知したかどうかの状態を保持するフラグ
    private boolean movieFinished = false;

    // 動画再生の解析データを送信したかどうかのフラグ
    private boolean analysisSucceeded = false;

    /**
     * Name/value pairs sent with every analysis post and used to build the end-page query.
     * parseParams() fills them once, and only when a query string was given. destroy() clears
     * them.
     */
    private final List<BasicNameValuePair> trackingParams = new ArrayList<BasicNameValuePair>();
    /**
     * レスポンスデータ処理クラス
     */
    private final JsonResponseHandler registerCallback = new JsonResponseHandler() {
        @Override
        protected void onSuccess(final JSONObject response) {
            // Only the error_code string 100000000 counts as success. It sets analysisSucceeded,
            // so later play() calls, such as resuming after a pause, skip the status 1 post until
            // replay() resets the flag. Because every post shares this handler, a successful
            // status 2, 3 or 4 post sets the flag as well.
            try {
                if ("100000000".equals(response.getString("error_code"))) {
                    analysisSucceeded = true;
                    AppLog.logWithPrefix("########## Success : AN-4 Success. ##########");
                    AppLog.logWithPrefix(response.toString(4));
                } else {
                    AppLog.logWithPrefix("########## Error 1 : AN-4 Error. ##########");
                    AppLog.logWithPrefix(response.toString(4));
                }
            } catch (JSONException e) {
                // A response that lacks error_code ends up here and is logged under its own error
                // label.
                AppLog.logWithPrefix("########## Error 2 : AN-4 Error. ##########");
                AppLog.logException(e);
            }
        }

        @Override
        protected void onFailure(final Throwable e, final JSONObject response) {
            AppLog.logWithPrefix("########## Error 3 : AN-4 Error. ##########");
            // The exception is logged only when a response body came with the failure. A failure
            // with a null response logs just the header line.
            if (response != null) {
                AppLog.logWithPrefix(response.toString());
                AppLog.logException(e);
            }
        }
    };

    // オーバーレイレイアウト
    private RelativeLayout overlayLayout = null;
    // ポスター画像表示用
    private ImageView posterView = null;
    // 再生ボタン
    private ImageView playButton = null;
    // 停止ボタン
    private ImageView stopButton = null;
    // 画面の閉じるボタン
    private ImageView closeButton = null;
    // ダウンロードボタン（下部画像）
    private ImageView bottomButton = null;
    // 音ボタン
    private ImageView soundButton = null;
    // プログレスバー
    private ProgressBar progressBar = null;
    // 残り時間を表示するテキスト
    private TextView timeText = null;
    // エラーメッセージ表示用
    private TextView messageText = null;
    // コントローラの高さ
    private int controlHeight = 0;

    // タッチした時刻
    private long lastTouchTime = 0;

    // 動画終了後に表示するWebView
    private AdViewCore webView = null;

    /**
     * Single-thread scheduler that prepare() uses to refresh the remaining-time display once a
     * second. destroy() shuts it down.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    
    // 2重にclose() が呼ばれないようにするためのフラグ
    private boolean closed = false;
    // 2重にdestroy() が呼ばれないようにするためのフラグ
    private boolean destroyed = false;
    // Activity
    protected Activity activity;

    /**
     * parseParams() must run before prepare(), because prepare() reads posterUrl, movieVoiceFlag
     * and movieUrl to choose the poster, the sound icon and the video source. prepare() adds views
     * directly to the activity's content view, so the constructor has to run on the UI thread.
     */
    public VideoAdView(Activity activity, AdCallback listener, SdkModule.AdType sdkKind,
                       String queryString,  boolean autoPlay) {
        super(activity);
        this.activity = activity;
        this.adListener = listener;
        this.sdkKind = sdkKind;
        this.queryString = queryString;
        this.autoPlay = autoPlay;
        parseParams();
        prepare();
    }

    /**
     * ストアURL、広告IDなどのパラメータを切り出す
     */
    private void parseParams() {
        // 広告IDを切り出す
        String impression_id = null;
        // These values go only into trackingParams. Unlike the fields above, they are not kept
        // after parsing.
        String ad_model = null;
        String ad_location = null;
        String creative_id = null;
        String display_number = null;
        String incentive_type = null;
        String install_flg = null;
        // A null query leaves every field null and trackingParams empty. The completion handler
        // then closes the view instead of showing the end page.
        if (queryString != null) {
            // A pair matches a key when its text contains the key anywhere, and the value is
            // everything after the key plus '='. For example, 'ad_type=2' sets adType to '2'.
            String[] params = queryString.split("&");
            if (params != null) {
                for (String param : params) {
                    AppLog.logWithPrefix("### webview client: param : " + param);
                    if (param.indexOf("movie_url") >= 0) {
                        movieUrl = param.substring(param
                                .indexOf("movie_url") + "movie_url=".length());
                        // Only movie_url is URL-decoded. The other values, including the store and
                        // poster URLs, are kept exactly as received.
                        try {
                            // URLデコードする
                            movieUrl = URLDecoder.decode(movieUrl, "utf-8");
                            AppLog.logWithPrefix("movie_url = " + movieUrl);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    if (param.indexOf("poster_url_rect") >= 0) {
                        posterUrl = param.substring(param
                                .indexOf("poster_url_rect") + "poster_url_rect=".length());
                    }
                    if (param.indexOf("store_url") >= 0) {
                        storeUrl = param.substring(param
                                .indexOf("store_url") + "store_url=".length());
                    }
                    if (param.indexOf("impression_id") >= 0) {
                        impression_id = param.substring(param
                                .indexOf("impression_id") + "impression_id=".length());
                    }
                    if (param.indexOf("ad_model") >= 0) {
                        ad_model = param.substring(param
                                .indexOf("ad_model") + "ad_model=".length());
                    }
                    if (param.indexOf("ad_type") >= 0) {
                        adType = param.substring(param
                                .indexOf("ad_type") + "ad_type=".length());
                    }
                    if (param.indexOf("ad_location") >= 0) {
                        ad_location = param.substring(param
                                .indexOf("ad_location") + "ad_location=".length());
                    }
                    if (param.indexOf("appli_id_to") >= 0) {
                        appliIdTo = param.substring(param
                                .indexOf("appli_id_to") + "appli_id_to=".length());
                    }
                    if (param.indexOf("creative_id") >= 0) {
                        creative_id = param.substring(param
                                .indexOf("creative_id") + "creative_id=".length());
                    }
                    if (param.indexOf("display_number") >= 0) {
                        display_number = param.substring(param
                                .indexOf("display_number") + "display_number=".length());
                    }
                    if (param.indexOf("incentive_type") >= 0) {
                        incentive_type = param.substring(param
                                .indexOf("incentive_type") + "incentive_type=".length());
                    }
                    if (param.indexOf("install_flg") >= 0) {
                        install_flg = param.substring(param
                                .indexOf("install_flg") + "install_flg=".length());
                    }
                    if (param.indexOf("ad_id_to") >= 0) {
                        adIdTo = param.substring(param
                                .indexOf("ad_id_to") + "ad_id_to=".length());
                    }
                    if (param.indexOf("ad_id_from") >= 0) {
                        adIdFrom = param.substring(param
                                .indexOf("ad_id_from") + "ad_id_from=".length());
                    }
                    if (param.indexOf("movie_voice_flg") >= 0) {
                        movieVoiceFlag = param.substring(param
                                .indexOf("movie_voice_flg") + "movie_voice_flg=".length());
                    }
                    if (param.indexOf("country_code") >= 0) {
                        countryCode = param.substring(param
                                .indexOf("country_code") + "country_code=".length());
                    }
                    if (param.indexOf("category_id") >= 0) {
                        categoryId = param.substring(param
                                .indexOf("category_id") + "category_id=".length());
                    }

                }

                if (!TextUtils.isEmpty(storeUrl)) {
                    storeUrl += (storeUrl.indexOf("?") > 0 ? "&" : "?") + "is_sdk=1";
                    if (!TextUtils.isEmpty(adIdTo)) {
                        storeUrl += "&ad_id_to=" + adIdTo;
                    }
                    if (!TextUtils.isEmpty(adType)) {
                        storeUrl += "&ad_type=" + adType;
                    }
                    if (!TextUtils.isEmpty(ad_model)) {
                        storeUrl += "&ad_model=" + ad_model;
                    }
                }
                AppLog.logWithPrefix("### webview client: ext-app/movie URL : " + movieUrl);
                // All ten pairs are always added in this fixed order, even when a value is null.
                // So trackingParams is either empty or holds exactly ten entries.
                trackingParams.add(new BasicNameValuePair("system", "ad"));
                trackingParams.add(new BasicNameValuePair("impression_id", impression_id));
                trackingParams.add(new BasicNameValuePair("ad_model", ad_model));
                trackingParams.add(new BasicNameValuePair("ad_type", adType));
                trackingParams.add(new BasicNameValuePair("ad_location", ad_location));
                trackingParams.add(new BasicNameValuePair("appli_id_to", appliIdTo));
                trackingParams.add(new BasicNameValuePair("creative_id", creative_id));
                trackingParams.add(new BasicNameValuePair("display_number", display_number));
                trackingParams.add(new BasicNameValuePair("incentive_type", incentive_type));
                trackingParams.add(new BasicNameValuePair("install_flg", install_flg));
            }
        }
    }

    /**
     * WebView client for the end page. It holds the video view through a weak reference and maps
     * page results and special link paths back onto it.
     */
    private static class VideoWebViewClient extends AdWebViewClient {
        private WeakReference<VideoAdView> viewRef = null;
        /**
         * Set by onReceivedError and never cleared. From then on, every onPageFinished on this
         * client closes the web view instead of reporting the page as shown.
         */
        private boolean errorOccurred = false;

        public VideoWebViewClient(Activity activity, AdCallback listener, VideoAdView videoView) {
            super(activity, listener);

            this.viewRef = new WeakReference<VideoAdView>(videoView);
        }

        @Override
        protected void onFailedOpen(Throwable error) {
            AppLog.logWithPrefix("### WebViewClientForAdViewVideo: call OnFailedOpen()");
            // viewRef.get() returns null once the view is collected; the page callbacks then skip it.
            VideoAdView videoView = viewRef.get();
            if (videoView != null) videoView.stopMovie();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (errorOccurred) {
                AppLog.logWithPrefix("### onPageFinished: View を閉じます");
                // 読み込みエラーが発生していた場合のみクローズ
                if (view instanceof AdViewCore) {
                    ((AdViewCore) view).closeWithoutCallback();
                }
            } else {
                AppLog.logWithPrefix("### WebViewClientForAdViewVideo: call onPageFinished()");
                VideoAdView videoView = viewRef.get();
                if (videoView != null) videoView.onWebPageShown();
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            VideoAdView videoView = viewRef.get();
            if (videoView != null) videoView.stopMovie();
            errorOccurred = true;
            // The video is stopped before the base client handles the error, so it does not keep
            // playing behind a failed end page.
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            URI uri;

            // An unparsable URL returns false, which leaves the WebView to load it itself.
            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                AppLog.logException(e);
                return false;
            }

            String part = uri.getPath();
            if (part == null) {
                // パスのないURL（tel: など）は通常のリンクとして扱う
                return super.shouldOverrideUrlLoading(view, url);
            }
            if (part.startsWith("/")) {
                part = part.substring(1, part.length());
            }

            // A matched path returns true, so the WebView does not navigate to it and only this
            // view's method runs.
            if (part.equals("movie") || part.equals("repeat")) {
                // 繰り返し再生（パス: movie または repeat）
                viewRef.get().replay();
                handled = true;
            } else if (part.equals("store")) {
                // ストアを開く（パス: store）
                viewRef.get().reportAndOpen(true);
                handled = true;
            } else if (part.equals("close")) {
                // 画面を閉じる（パス: close）
                viewRef.get().close();
                handled = true;
            } else {
                // 上記以外のリンク
                handled = super.shouldOverrideUrlLoading(view, url);
            }

            return handled;
        }

    }

    /**
     * プログレスを消す
     */
    private void hideProgress() {
        setViewVisibility(progressBar, View.INVISIBLE);
    }

    /**
     * プログレスを表示
     */
    private void showProgress() {
        setViewVisibility(progressBar, View.VISIBLE);
    }

    /**
     * オーバーレイレイアウトを隠す
     */
    private void hideOverlay() {
        setViewVisibility(overlayLayout, View.INVISIBLE);
    }

    /**
     * オーバーレイレイアウトを表示
     */
    private void showOverlay() {
        setViewVisibility(overlayLayout, View.VISIBLE);
    }

    /**
     * エラーメッセージを隠す
     */
    private void hideMessageText() {
        setViewVisibility(messageText, View.INVISIBLE);
    }

    /**
     * エラーメッセージを表示する
     */
    private void showMessage() {
        setViewVisibility(messageText, View.VISIBLE);
    }

    /**
     * ポスター画像を隠す
     */
    private void hidePoster() {
        setViewVisibility(posterView, View.INVISIBLE);
    }

    /**
     * 再生ボタンを表示
     */
    private void showPlayButton() {
        setViewVisibility(playButton, View.VISIBLE);
    }

    /**
     * 再生ボタンを非表示
     */
    private void hidePlayButton() {
        setViewVisibility(playButton, View.INVISIBLE);
    }

    /**
     * 停止ボタンを表示
     */
    private void showStopButton() {
        setViewVisibility(stopButton, View.VISIBLE);
    }

    /**
     * 停止ボタン非表示
     */
    private void hideStopButton() {
        setViewVisibility(stopButton, View.INVISIBLE);
    }

    /**
     * WebViewを表示
     */
    private void showWebView() {
        setViewVisibility(webView, View.VISIBLE);
    }

    /**
     * WebViewを隠す
     */
    private void hideWebView() {
        setViewVisibility(webView, View.INVISIBLE);
    }

    /**
     * 指定したViewを引数の状態にして最前面に出す
     */
    private void setViewVisibility(View view, int visibility) {
        // Every show and hide helper goes through here. A view that does not exist yet, such as a
        // button whose image is still downloading, is skipped. bringToFront also lifts the view
        // above its siblings on every call.
        if (view != null) {
            view.setVisibility(visibility);
            view.bringToFront();
        }
    }

    /**
     * 動画を再生開始し、解析データを送信する
     */
    public void play() {
        // super.start() begins the media. The overlay is hidden so the video is not covered, and
        // the stop button is made visible for when a tap brings the overlay back.
        super.start();
        hidePoster();
        hidePlayButton();
        showStopButton();
        hideOverlay();

        // 動画再生の解析データを送信する(まだ送信してない場合のみ)
        if (!analysisSucceeded) {
            // Status 1 marks the start of playback. Because only a successful response sets
            // analysisSucceeded, this post repeats on each play() until one succeeds.
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.addAll(trackingParams);
            params.add(new BasicNameValuePair("status", "1")); // 再生開始
            ApiClient.create(SdkModule.AdType.SDK_RECOMMEND).post(ApiEndpointType.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), params,
                    registerCallback);
        }
    }

    /**
     * 一時停止
     */
    public void pausePlayback() {
        // Called by the stop button and by the noisy-audio receiver. It shows the overlay so the
        // play button can be reached.
        super.pause();
        hideStopButton();
        showPlayButton();
        showOverlay();

    }

    /**
     * 再生を停止し、先頭に戻す
     */
    public void stopMovie() {
        // Called by the web view client when the end page fails to load. Unlike pausePlayback(),
        // it hides both the play and stop buttons and rewinds to the start.
        AppLog.logWithPrefix("### stopEnd ");
        super.pause();
        hideStopButton();
        hidePlayButton();
        showOverlay();
        super.seekTo(0);
    }

    /**
     * リプレイ処理
     */
    public void replay() {
        // The end page is hidden rather than removed. A later completion finds it still attached
        // and reuses it.
        if (webView != null) {
            hideWebView();
        }
        //状態をリセットする. 最後まで見ていた場合もイベントが飛ぶようにする
        analysisSucceeded=false;
        // Clearing the flag first lets the play() below post a fresh status 1 for the repeat
        // viewing.
        super.seekTo(0);
        play();
    }

    /**
     * Called by the web view client after the end page loads without an error. It only logs.
     */
    public void onWebPageShown() {
        AppLog.logWithPrefix("### showWebView ");
    }

    /**
     * Each notify method forwards to the listener only when one was given. A null listener
     * therefore silences every callback.
     */
    protected void notifyOpened() {
    	if ( this.adListener != null ) {
    		AppLog.logWithPrefix("### ValdelixAdViewVideo: call OnOpened()");
    	    this.adListener.onOpened();
    	}
    }

    protected void notifyClosed() {
    	if ( this.adListener != null ) {
    		AppLog.logWithPrefix("### ValdelixAdViewVideo: call OnClosed()");
    	    this.adListener.onClosed();
    	}
    }

    protected void notifyLoaded() {
    	if ( this.adListener != null ) {
    		AppLog.logWithPrefix("### ValdelixAdViewVideo: call OnLoaded()");
    	    this.adListener.onLoaded();
    	}
    }

    /**
     * soundStarted is set only when a listener exists, so without one notifySoundFinished never
     * fires. It also clears movieFinished, which lets a new sound session report completion again.
     */
    protected void notifySoundStarted() {
    	if ( this.adListener != null ) {
    		AppLog.logWithPrefix("### ValdelixAdViewVideo: call OnSoundUseStarted()");
    	    this.adListener.onSoundUseStarted();
    	    soundStarted = true;
    	    movieFinished = false;
    	}
    }

    protected void notifySoundFinished() {
    	// 音が使用開始されていない場合、通知を上げない
    	if ( this.adListener != null && soundStarted  ) {
    		AppLog.logWithPrefix("### ValdelixAdViewVideo: call OnSoundUseFinished()");
    	    this.adListener.onSoundUseFinished();
    	}
    }

    /**
     * Once movieFinished is set, only notifySoundStarted clears it. Completions after a replay,
     * and the near-end error path that also calls this, are therefore not reported a second time.
     */
    protected void notifyMovieFinished() {
    	// 既に通知済みの場合、通知を上げない
    	if ( this.adListener != null && !movieFinished ) {
    		AppLog.logWithPrefix("### ValdelixAdViewVideo: call OnMovieFinished()");
    	    this.adListener.onMovieFinished();
    	    movieFinished = true;
    	}
    }

    /**
     * Entry point for every user exit: the close button, the back key, a tap on the error message
     * and the end page's close link. Failed control-image fetches also call it. The flag makes
     * later calls do nothing, and the listener hears onSoundUseFinished before onClosed.
     */
    public void close() {
        AppLog.logWithPrefix("### close:" + closed);
        if ( !closed ) {
        	closed = true;
	        notifySoundFinished();
	        notifyClosed();
	        destroy();
        }
    }

    /**
     * destroy() is public and can run without close(). In that case the listener gets no
     * sound-finished or closed callback.
     */
    public void destroy() {
        AppLog.logWithPrefix("### destroy:" + destroyed);
        if ( !destroyed ) {
        	destroyed = true;
	        // stopPlayback releases the media player, and shutting down the scheduler stops any
	        // further timer ticks.
	        stopPlayback();
	        if ( this.scheduler != null )  this.scheduler.shutdown();
	        // The receiver is only registered when movie_voice_flg is '1', which is why it is
	        // checked for null.
	        if ( activity != null && noisyReceiver != null ) {
	        	activity.unregisterReceiver(noisyReceiver);
	        	AppLog.logWithPrefix("### unregisterReceiver");
	        }
	        final VideoAdView videoView = this;
	        // Removal goes through runOnUiThread, so it happens on the UI thread whichever thread
	        // called destroy().
	        activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	// The video's parent is the root layout built in prepare(). Removing it from
	            	// the content view takes the poster, overlay, message and end page with it.
	            	ViewGroup parent = (ViewGroup) videoView.getParent();
	            	if ( parent != null ) {
	            		ViewGroup grandParent = (ViewGroup) parent.getParent();
	            		if ( grandParent != null ) grandParent.removeView(parent);
	            	}
	             }
	        });
	        // Clearing the pairs means any completion path that runs later sees an empty list.
	        trackingParams.clear();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean eventConsumed = false;
        // Only the back key is consumed, and it closes the ad.
        if ( KeyEvent.KEYCODE_BACK == keyCode ) {
            AppLog.logWithPrefix("### VideoView: closed by back-key");
            close();
            eventConsumed = true;
        }
        return eventConsumed;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // This override only logs when the layout changed.
        if (changed) {
            AppLog.logWithPrefix("### VideoView: onLayout changed");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached both directly and through the root layout's touch listener. Lifting a finger
        // while the video plays toggles the overlay and records lastTouchTime, which the
        // once-a-second tick uses to hide it again. It returns true for every event, so all
        // touches are consumed, including while paused.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                    if (overlayLayout != null && isPlaying()) {
                        if (overlayLayout.getVisibility() == View.VISIBLE) {
                            hideOverlay();
                        } else {
                            showOverlay();
                        }
                        lastTouchTime = System.currentTimeMillis();
                    }
                break;
        }

        return true;
    }

    /**
     * 動画再生を準備する<br>
     * ただし再生を開始させずに、先にプログレスを表示させたい場合には再生開始を別途呼ぶ<br>
     */
    @SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	public void prepare() {
        AppLog.logWithPrefix("### ValdelixAdViewVideo: prepare() start");
        final ViewGroup rootView;
        // The content view is the activity's android.R.id.content frame. The black RelativeLayout
        // added to it covers the screen and becomes the root that destroy() later removes.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);

        rootView = new RelativeLayout(activity);
        rootView.setBackgroundColor(Color.BLACK);
        content.addView(rootView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        rootView.setVisibility(View.VISIBLE);

        // リスナーでonTouch()をイベントからこのclassへ担当を変更する
        rootView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the root that no child button handles feed the same overlay toggle as
                // touches on the video.
                return onTouchEvent(event);
            }
        });


        final RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // This view fills the root and is centered in it. The poster later reuses these params, so
        // it covers the same area.
        rootView.addView(this, videoParams);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // Focus is requested so that onKeyUp receives the back key. The touch-mode request is
        // tried only if the plain request fails.
        if (!this.requestFocus()) {
            this.requestFocusFromTouch();
        }

        // 画面幅に応じた画像の拡大率（幅480pxを基準とする）
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Asset images are scaled against a 480 px wide screen. On a 1080 px display imageScale is
        // 2.25, so a 100x40 image is laid out at 225x90.
        final float imageScale = dm.widthPixels / 480.0f;

        // オーバーレイレイアウトを作成
        // プログレスバーなど重なるものはこのレイアウトに追加する
        overlayLayout = new RelativeLayout(activity);
        // The overlay is added to the root only later, on the UI thread, after the poster step
        // below, so it stacks above the poster.
        overlayLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // プログレスの作成
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLargeInverse);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        overlayLayout.addView(progressBar, lp);

        // メッセージ表示領域の作成
        messageText = new TextView(activity);
        // The text is the shared communication-error message. It covers the whole screen when
        // shown, and tapping it closes the ad.
        messageText.setText(AdManager.commErrorMessage);
        messageText.setTextColor(Color.LTGRAY);
        messageText.setBackgroundColor(Color.argb(0xaa, 0x00, 0x00, 0x00));
        messageText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        		ViewGroup.LayoutParams.FILL_PARENT));
        messageText.setGravity(Gravity.CENTER);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        messageText.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		close();
        	}
        });

        // The message starts hidden and the spinner visible. The spinner stays until onPrepared
        // hides it.
        hideMessageText();
        showProgress();

        // WebViewの作成（ただし見えないように）してセットする
        webView = ValdelixWebViewActivity.createWebView(activity, this.sdkKind, this.adListener);
        webView.setWebViewClient(new VideoWebViewClient(activity, this.adListener, this));

        // JavaScript, DOM storage, database storage and automatic window opening are enabled for
        // the end page.
        WebSettings settings = webView.getSettings();
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // The poster is fetched only when autoPlay is off. In that path overlayLayout and
        // messageText are attached once the poster fetch ends, with or without the poster.
        if ( posterUrl != null && posterUrl.length() > 1 && !this.autoPlay ) {
            CacheManager.fetchInBackground(posterUrl, "res/" + posterUrl.substring(posterUrl.lastIndexOf("/") + 1), new CacheManager.CacheCallback() {
                @Override
                public void onSuccess (String key, String filePath) {
                    // 取得した画像からImageViewを作成
                    posterView = new ImageView(activity);
                    // The image is decoded in the fetch callback. Only the steps that attach views
                    // are posted to the UI thread, in the order poster, overlay, message.
                    posterView.setImageBitmap(BitmapFactory.decodeFile(filePath));
                    activity.runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
		                    // 再生前の画像としてポスター画像を画面に埋め込む
		                    rootView.addView(posterView, videoParams);
		                    rootView.addView(overlayLayout);
		            	    rootView.addView(messageText);
		                }
                    });
                }

                @Override
                public void onError (String key, Exception e) {
                    // A failed poster fetch still attaches the overlay and message, so the player
                    // works without a poster.
                    AppLog.logException(e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rootView.addView(overlayLayout);
                            rootView.addView(messageText);
                        }
                    });
                }
            });
        } else {
		    // With autoPlay on, or with no usable poster URL, the overlay and message are attached
		    // at once through the UI thread.
		    activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
		            rootView.addView(overlayLayout);
		            rootView.addView(messageText);
	                }
		    });
        }

        // 再生ボタン
        CacheManager.fetchInBackground(AdManager.assetBaseUrl + "media_player/play.png", "media_player/play.png", new CacheManager.CacheCallback() {
            @Override
            public void onSuccess (String key, String filePath) {
                // 取得した画像からImageViewを作成
                playButton = new ImageView(activity);
                // The play button is scaled by imageScale and centered in the overlay. The stop
                // button below takes the same spot.
                Bitmap bmp = BitmapFactory.decodeFile(filePath);
                playButton.setImageBitmap(bmp);
                RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
                        (int) (bmp.getWidth() * imageScale), (int) (bmp.getHeight() * imageScale));
                blp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                playButton.setLayoutParams(blp);
                playButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                play();
                            }
                        });
                // The button starts hidden and appears when onPrepared calls showPlayButton. If
                // the image arrives after onPrepared, the button stays hidden until the next pause
                // shows it.
                hidePlayButton();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // オーバーレイ用のレイアウトに追加
                        overlayLayout.addView(playButton);
                    }
                });
            }

            @Override
            public void onError (String key, Exception e) {
                // A missing control image closes the whole ad. Failures of the poster and sound
                // icon are only logged.
                AppLog.logException(e);
        		close();
            }
        });

        // 停止ボタン
        CacheManager.fetchInBackground(AdManager.assetBaseUrl + "media_player/stop.png", "media_player/stop.png", new CacheManager.CacheCallback() {
            @Override
            public void onSuccess (String key, String filePath) {
                // 取得した画像からImageViewを作成
                stopButton = new ImageView(activity);
                // Laid out the same way as the play button. It starts hidden and is shown by
                // play().
                Bitmap bmp = BitmapFactory.decodeFile(filePath);
                stopButton.setImageBitmap(bmp);
                RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
                        (int) (bmp.getWidth() * imageScale), (int) (bmp.getHeight() * imageScale));
                blp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                stopButton.setLayoutParams(blp);
                stopButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pausePlayback();
                            }
                        });
                hideStopButton();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // オーバーレイ用のレイアウトに追加
                        overlayLayout.addView(stopButton);
                    }
                });

            }

            @Override
            public void onError (String key, Exception e) {
                AppLog.logException(e);
                close();
            }
        });

        // 閉じるボタン（左上）
        CacheManager.fetchInBackground(AdManager.assetBaseUrl + AdManager.backImagePath, AdManager.backImagePath, new CacheManager.CacheCallback() {
            @Override
            public void onSuccess(String key, String filePath) {
                closeButton = new ImageView(activity);
                Bitmap bmp = BitmapFactory.decodeFile(filePath);
                closeButton.setImageBitmap(bmp);

                // The close button height sets controlHeight, which the sound/time box uses. If
                // that box is built first, it wraps its content instead.
                controlHeight = (int) (bmp.getHeight() * imageScale);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        (int) (bmp.getWidth() * imageScale), controlHeight);
                // Pinned to the overlay's top-left corner, so it can only be tapped while the
                // overlay is visible.
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                closeButton.setLayoutParams(lp);
                closeButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                close();
                            }
                        });
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // オーバーレイ用のレイアウトに追加
                        overlayLayout.addView(closeButton);
                    }
                });
            }

            @Override
            public void onError(String key, Exception e) {
                AppLog.logException(e);
                close();
            }
        });

        // ダウンロードボタン（下部中央）
        CacheManager.fetchInBackground(AdManager.assetBaseUrl + AdManager.downloadImagePath, AdManager.downloadImagePath, new CacheManager.CacheCallback() {
            @Override
            public void onSuccess(String key, String filePath) {
                // 取得した画像からImageViewを作成
                bottomButton = new ImageView(activity);
                Bitmap bmp = BitmapFactory.decodeFile(filePath);
                bottomButton.setImageBitmap(bmp);
                RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
                        (int) (bmp.getWidth() * imageScale), (int) (bmp.getHeight() * imageScale));
                // Centered along the bottom edge of the overlay.
                blp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                blp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                bottomButton.setLayoutParams(blp);
                bottomButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Passing false selects status 3, which sets this button apart
                                // from the end page's store link, which passes true for status 4.
                                reportAndOpen(false);
                            }
                        });
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // オーバーレイ用のレイアウトに追加
                        overlayLayout.addView(bottomButton);
                    }
                });
            }

            @Override
            public void onError(String key, Exception e) {
                AppLog.logException(e);
                close();
            }
        });


        // 触っても標準の音が出ないようにする
		setSoundEffectsEnabled(false);

        String soundImageName = null;
        // Only the exact string '1' turns sound on. Any other value, or a missing flag, plays
        // muted, and onPrepared sets the volume by the same test.
        if ("1".equals(movieVoiceFlag)) {
        	// 音ON
            soundImageName = "media_player/sound_on.png";
       	    // Sound use is announced during prepare(), before playback starts. The matching
       	    // finished callback comes from close().
       	    notifySoundStarted();
            // イヤホン等が外れたときに一時停止する
            this.noisyReceiver = new BroadcastReceiver() {
                 @Override
                 public void onReceive(Context context, Intent intent) {
            	    if ( isPlaying() ) {
            		    pausePlayback();
            	    }
                 }
            };
            // Registered only in the sound-on path. destroy() unregisters it whenever
            // noisyReceiver is non-null.
            activity.registerReceiver(this.noisyReceiver,
            	     new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } else {
        	// 音OFF
            soundImageName = "media_player/sound_off.png";
        }

        // 音アイコンと残り時間のエリア
        CacheManager.fetchInBackground(AdManager.assetBaseUrl + soundImageName, soundImageName, new CacheManager.CacheCallback() {
            @Override
            public void onSuccess(String key, String filePath) {
                soundButton = new ImageView(activity);
                Bitmap bmp = BitmapFactory.decodeFile(filePath);
                soundButton.setImageBitmap(bmp);
                RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
                        (int) (bmp.getWidth() * imageScale), (int) (bmp.getHeight() * imageScale));
                soundButton.setLayoutParams(blp);

                // 残り時間のテキスト
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The gap between the icon and the time is 16 scaled pixels, for example 36 px on
                // a 1080 px wide screen.
                lp.leftMargin = (int)(imageScale * 16);
                lp.topMargin = 0;
                timeText = new TextView(activity);
                timeText.setLayoutParams(lp);
                timeText.setText("-00:00");
                timeText.setGravity(Gravity.CENTER_VERTICAL);
                timeText.setTextColor(Color.LTGRAY);
                timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 右上のボックス
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, controlHeight > 0 ? controlHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        // The icon and the time sit in one horizontal row pinned to the top-right
                        // corner, opposite the close button.
                        LinearLayout ll = new LinearLayout(activity);
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                        ll.setLayoutParams(rlp);
                        ll.setGravity(Gravity.CENTER_VERTICAL);

                        ll.addView(soundButton);
                        ll.addView(timeText);
                        // オーバーレイ用のレイアウトに追加
                        overlayLayout.addView(ll);
                    }
                });
            }
            @Override
            public void onError(String key, Exception e) {
                // A failed sound icon is only logged. The time text is then never created, and the
                // timer skips it while timeText is null.
                AppLog.logException(e);
            }
        });


        // Runs once the source is ready. It applies the volume, swaps the spinner for the play
        // button and reports onOpened.
        this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                AppLog.logWithPrefix("### VideoView: onPrepared");
                // Volume follows the same '1' test as the sound icon, so a muted clip plays at
                // zero on both channels.
                if ( "1".equals(movieVoiceFlag) ) {
                	mp.setVolume(1, 1);
                } else {
                	mp.setVolume(0, 0);
                }
                hideProgress();
                showPlayButton();
                notifyOpened();

                // With autoPlay the play button is shown first, and play() hides it 200 ms later
                // when it starts playback.
                if ( autoPlay ) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            AppLog.logWithPrefix("■■■■■■■■■■■■ play");
                            play();
                        }
                        }, 200);
                }
            }
        });

        // Reports that the movie finished, posts status 2 and adds the end page to the root once.
        // It then builds the page query from six required tracking values plus both ad IDs, and
        // any missing value closes the ad instead of showing the page.
        this.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @SuppressLint("SetJavaScriptEnabled")
			@Override
            public void onCompletion(MediaPlayer mp) {
                AppLog.logWithPrefix("### VideoView: onCompletion");
				notifyMovieFinished();

            	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.addAll(trackingParams);
                params.add(new BasicNameValuePair("status", "2"));//最後まで再生
                ApiClient.create(SdkModule.AdType.SDK_RECOMMEND).post(ApiEndpointType.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), params,
                        registerCallback);

            	// WebViewを表示する処理
                AppLog.logWithPrefix("### 終了画面の表示");
                // Checking getParent stops a replay's second completion from adding the same
                // WebView again; Android throws if a view that already has a parent is added.
                if ( webView.getParent() == null ) {
                	rootView.addView(webView);
                    AppLog.logWithPrefix("### 終了画面を追加 parent.addView(webView)");
                }

                // An empty list means no query string was parsed, so there is nothing to build the
                // end page from.
                if (trackingParams.size() == 0) {
                    AppLog.logWithPrefix("### 必要なパラメタがないので終了1");
                    close();
                    return;
                }

                // 終了ページのクエリ文字列を組み立てる
                StringBuilder sb = new StringBuilder();
                // Only these six names go into the query, URL-encoded in list order. With
                // impression_id i9, ad_model m, ad_location 3, creative_id c5, display_number 1
                // and install_flg 0 the query is
                // '?impression_id=i9&ad_model=m&ad_location=3&creative_id=c5&display_number=1&install_flg=0'.
                for (BasicNameValuePair entry : trackingParams) {
                    if ("creative_id".equals(entry.getName())
                            || "ad_location".equals(entry.getName())
                            || "ad_model".equals(entry.getName())
                            || "impression_id".equals(entry.getName())
                            || "install_flg".equals(entry.getName())
                            || "display_number".equals(entry.getName())) {
                        // An empty or null value for any of the six closes the ad at once, even if
                        // some pairs were already appended.
                        if (TextUtils.isEmpty(entry.getValue())) {
                            AppLog.logWithPrefix("### 必要なパラメタがないので終了2");
                            close();
                            return;
                        }
                        try {
                            if (sb.length() == 0) {
                                sb.append("?");
                            } else {
                                sb.append("&");
                            }
                            sb.append(entry.getName()).append("=")
                                    .append(URLEncoder.encode(entry.getValue(), "utf-8"));
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }

                // The two ad IDs are appended after the six pairs without URL encoding. A null for
                // either one closes the ad.
                if (adIdTo == null) {
                    AppLog.logWithPrefix("### 必要なパラメタがないので終了3");
                    close();
                    return;
                }
                sb.append("&ad_id_to=").append(adIdTo);

                if (adIdFrom == null) {
                    AppLog.logWithPrefix("### 必要なパラメタがないので終了4");
                    close();
                    return;
                }
                sb.append("&ad_id_from=").append(adIdFrom);

                hideOverlay();
                AppLog.logWithPrefix("### 終了ページをロード");
                // The page URL is the movie-end endpoint plus this query. The overlay is hidden so
                // the page's own links take over.
                webView.loadUrl(ApiEndpointType.RECOMMEND_L16_APP_MOVIE_END.getUrl() + sb.toString());
                showWebView();
            }
        });

        this.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
            public boolean onError(MediaPlayer mp,  int what, int extra ) {
            	// Returning true tells MediaPlayer the error is handled, so no completion callback
            	// follows. That is why this branch repeats the completion steps itself.
            	boolean result = true;
                AppLog.logWithPrefix("### VideoView: onError");
                if ( mp != null ) {
	                int duration = mp.getDuration();
	                int position = mp.getCurrentPosition();
	                // An error at or past 90% of the clip counts as a finished viewing. At 27000
	                // ms of a 30000 ms clip, 2700000 / 30000 = 90 qualifies, while 26900 ms gives
	                // 89 and shows the error message.
	                if ( duration > 0 && position > 0  && (position * 100 ) / duration >= 90 ) {
	                    // 90%以上再生済みの場合は再生完了として扱う
	                	notifyMovieFinished();

	                    // 動画視聴完了の解析データを送信する
                	    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        // Same steps as onCompletion, but written as nested else branches instead
                        // of early returns, and every exit returns true.
                        params.addAll(trackingParams);
                        params.add(new BasicNameValuePair("status", "2"));//最後まで再生
                        ApiClient.create(SdkModule.AdType.SDK_RECOMMEND).post(ApiEndpointType.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), params, registerCallback);

	            	    // WebViewを表示する処理
	                    AppLog.logWithPrefix("### 終了画面の表示");
	                    if ( webView.getParent() == null ) {
	                    	rootView.addView(webView);
	                        AppLog.logWithPrefix("### 終了画面を追加 parent.addView(webView)");
	                    }
	    
	                    if (trackingParams.size() == 0) {
	                        AppLog.logWithPrefix("### 必要なパラメタがないので終了1");
	                        close();
	                    } else {
	            	        // 終了ページのクエリ文字列を組み立てる
	            	        StringBuilder sb = new StringBuilder();
	            	        for (BasicNameValuePair entry : trackingParams) {
	            	            if ("creative_id".equals(entry.getName())
	            	                    || "ad_location".equals(entry.getName())
	            	                    || "ad_model".equals(entry.getName())
	            	                    || "impression_id".equals(entry.getName())
	            	                    || "install_flg".equals(entry.getName())
	            	                    || "display_number".equals(entry.getName())) {
	            	                if (TextUtils.isEmpty(entry.getValue())) {
	            	                    AppLog.logWithPrefix("### 必要なパラメタがないので終了2");
	            	                    close();
	            	                    return result;
	            	                }
	            	                try {
	            	                    if (sb.length() == 0) {
	            	                        sb.append("?");
	            	                    } else {
	            	                        sb.append("&");
	            	                    }
	            	                    sb.append(entry.getName()).append("=")
	            	                            .append(URLEncoder.encode(entry.getValue(), "utf-8"));
	            	                } catch (UnsupportedEncodingException e) {
	            	                }
	            	            }
	            	        }
	
	                        if (adIdTo == null) {
	                            AppLog.logWithPrefix("### 必要なパラメタがないので終了3");
	                            close();
	                        } else {
	        	                sb.append("&ad_id_to=").append(adIdTo);
	
	            	            if (adIdFrom == null) {
	        	                    AppLog.logWithPrefix("### 必要なパラメタがないので終了4");
	        	                    close();
	        	                } else {
	        	                	sb.append("&ad_id_from=").append(adIdFrom);
	
		                            hideOverlay();
		                            AppLog.logWithPrefix("### 終了ページをロード");
		                            webView.loadUrl(ApiEndpointType.RECOMMEND_L16_APP_MOVIE_END.getUrl() + sb.toString());
        		    	            showWebView();
		                        }
	                        }
						}
	                } else {
	                	// エラーメッセージを表示する
	                	showEndMessage();
	                }

                } else {
                	// エラーメッセージを表示する
                	showEndMessage();
                }

                return result;
             }
        });

        // onLoaded is reported synchronously, before the video source is even set. onOpened waits
        // for onPrepared.
        this.notifyLoaded();

        AppLog.logWithPrefix("##################### VideoView: setVideo");
        // キャッシュファイルがあるかチェック
        String movieFile = movieUrl == null ? null : "/movie" + movieUrl.substring(movieUrl.lastIndexOf("/"));
        AppLog.logWithPrefix("##################### movie_file : " + movieFile);
        if ( movieUrl == null ) {
            // A query without movie_url has nothing to play: the error message is shown.
            showEndMessage();
        } else if ( CacheManager.hasCacheFile(movieFile) ) {
            AppLog.logWithPrefix("##################### setVideoPath : " + CacheManager.getCacheDir() + movieFile);
	        setVideoPath(CacheManager.getCacheDir() + movieFile);
        } else {
        	setVideoURI(Uri.parse(movieUrl));
        }

        // 秒単位で動画残り時間を描画する
        final Runnable progressUpdate = new Runnable() {
            @Override
            public void run() {
                    //毎秒ここが実行される
                if (timeText != null) {
                    // Remaining seconds are truncated. A duration of 95000 ms at position 12400 ms
                    // gives 82 s, shown as -01:22.
                    int remainingTimeInSec = (getDuration() - getCurrentPosition()) / 1000;
                    timeText.setText(String.format("-%02d:%02d", remainingTimeInSec / 60, remainingTimeInSec % 60));
                }
                if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE
                        && isPlaying()) {
                    // The overlay hides once the last tap is more than 2.9 s old, which with
                    // one-second ticks is about three seconds. Hiding needs the video to be
                    // playing, so an overlay shown by a pause stays until play() hides it.
                    if ((System.currentTimeMillis() - lastTouchTime) > 2900) {
                            hideOverlay();
                        }
                    }
            }

        };
        // The scheduler thread cannot touch views, so each tick hands progressUpdate to the UI
        // thread.
        final Runnable updater = new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(progressUpdate);
            }
        };

        // The first tick comes one second after prepare(), and ticks repeat until destroy() shuts
        // the scheduler down.
        scheduler.scheduleAtFixedRate(updater, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * オーバーレイを隠してエラーメッセージを表示する
     */
    private void showEndMessage() {
    	// Used when there is no video URL, or after a playback error before 90%. The message's tap
    	// listener then closes the ad.
    	hideOverlay();
        showMessage();
   }

	/**
	 * AN-4の解析データを送信後、アプリを起動する／ストアを開く
	 */
	private void reportAndOpen(final boolean isMallOnly) {
		// 解析送信
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.addAll(trackingParams);
        // Status 4 comes from the end page's store link and status 3 from the bottom button. The
        // post goes out before the app or store opens, without waiting for its response.
        params.add(new BasicNameValuePair("status", isMallOnly ? "4" : "3"));
        ApiClient.create(SdkModule.AdType.SDK_RECOMMEND).post(ApiEndpointType.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), params, registerCallback);

        // ストア or アプリ開く
        AdManager.AdItem primaryAdItem = AdManager.findPrimaryAd(appliIdTo);
        // The app is launched only when the primary ad for appliIdTo names both a package and a
        // launch class and that package is installed. Otherwise the ad IDs are saved and the store
        // URL is opened.
        if ( primaryAdItem != null && !TextUtils.isEmpty(primaryAdItem.getDefaultPackage()) && !TextUtils.isEmpty(primaryAdItem.getLaunchClass())
        		&& SdkUtils.isPackageInstalled(primaryAdItem.getDefaultPackage()) ) {
            launchApp(primaryAdItem.getDefaultPackage(), primaryAdItem.getLaunchClass());
		} else {
        	// 広告IDなどを保存する
        	(new AdidStorage(SdkModule.AdType.SDK_RECOMMEND)).saveAdid(adIdFrom, countryCode, categoryId, adType);
		    // アプリが入っていない場合はストアで開く
		    openStore();
		}
	}

	/**
	 * インストール済みのアプリを起動する
	 */
    private void launchApp(String packageName, String className) {
        try {
	 		AppLog.logWithPrefix("### video view: インストール済なので起動します : " + className);
	 		// すでにアプリが入っている状態ならアプリを起動する
	 		Intent activityIntent = new Intent(Intent.ACTION_MAIN); 
	 		activityIntent.setClassName(packageName, className); 
	 		// NEW_TASK starts the target in its own task. The ad closes only if startActivity
	 		// returns normally; if it throws, the error is logged and the ad stays open.
	 		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 		activity.startActivity(activityIntent);
	 		close();
        } catch (ActivityNotFoundException anfe) {
			AppLog.logException(anfe);
        } catch (Exception ex) {
    	    AppLog.logException(ex);
        }
    }

    /**
     * ストアを開く
     */
    private void openStore(){
        try {
	 		AppLog.logWithPrefix("### video view: ストアに移動します: " + storeUrl);
    	    hideWebView();

    	    // The store URL is loaded into the end-page WebView after it is hidden, and the ad
    	    // then closes. An exception on the way skips close() and is only logged.
    	    webView.loadUrl(storeUrl);
    	    
    	    close();
        } catch (Exception ex)  {
    	    AppLog.logException(ex);
        }
    }
}
