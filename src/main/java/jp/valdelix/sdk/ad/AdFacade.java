package jp.valdelix.sdk.ad;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.valdelix.sdk.common.AdCallback;
import jp.valdelix.sdk.common.AdConfig.AdAreaType;
import jp.valdelix.sdk.common.AdConfig.AdPosition;
import jp.valdelix.sdk.common.AdListener;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.http.ResultListener;

/**
 * <p><code>AdFacade</code>は、アプリ内の広告の表示・制御を行うクラスです。<br>
 * </p>
 * 利用できるAPIは以下の種類があります。<br>
 * <ul>
 * <li>{@link AdFacade#fetchAds(ResultListener)}:広告データ取得 </li>
 * <li>{@link AdFacade#loadAd(jp.valdelix.sdk.common.AdConfig.AdAreaType, String, ResultListener)}:広告データ取得 </li>
 * <li>{@link AdFacade#refreshAds(ResultListener)}:広告データ更新 </li>
 * <li><br/>----- 以下は広告表示系のメソッドです ----- </li>
 * <li>{@link AdFacade#showBanner(Activity, ViewGroup, String, Rect, AdAreaType, String, AdPosition, AdListener)}:バナー広告表示 </li>
 * <li>{@link AdFacade#showInterstitialAd(Activity, String, AdListener)}:インタースティシャル広告表示 </li>
 * <li>{@link AdFacade#showOverlay(Activity, String, AdListener)}:オーバーレイ広告(挿入ムービー) </li>
 * <li>{@link AdFacade#showCloseable(Activity, String, AdListener)}:クローザブル広告 </li>
 * <li>{@link AdFacade#showMessageAd(Activity, String, String, String, AdListener)}:メッセージボックス広告表示 </li>
 * <li>{@link AdFacade#trackEvent(String, String, String)}:トラッキング情報の送信 </li>
 * <li>{@link AdFacade#showPlacementAd(Activity, String, AdAreaType, String, AdListener)}:広告エリア表示 </li>
 * </ul>
 */
public class AdFacade implements Serializable {
    /**
     * The constructor is private and every API is static, so this instance is never handed out by
     * the shown code.
     */
    private final static AdFacade instance = new AdFacade();
    /**
     * All facade calls share this one core created at class load.
     */
    private static RecommendNetworkCore delegate = new RecommendNetworkCore();

    private AdFacade() {
    }

    // =============== Cross Promotion Area ===============

    /**
     * アプリ内の構成に従ってクロスプロモーションエリアを表示します。<br>
     * <br>
     * 
     * @param activity アプリのActivity
     * @param container クロスプロモーションエリアを表示するContainer
     * @param placement クロスプロモーションエリア表示位置
     * @param rectView クロスプロモーションエリアを表示するエリアの座標
     * @param areaType 表示エリアの種類
     * @param imageName 広告名
     * @param adPosition 広告表示位置
     * @param adListener エラー発生時のアクション (nullの場合エラーを無視)
     */
    public static void showBanner(Activity activity, ViewGroup container, String placement, Rect rectView, AdAreaType areaType,
            String imageName, AdPosition adPosition, AdListener adListener) {
        // The callback is built before the checks, so the readiness check can report a failure
        // through it.
        AdCallback callback = new AdCallback(placement, areaType, imageName, adListener);

        // On an unsupported version these show methods return silently; the listener is not
        // called.
        if (SdkUtils.isVersionSupported()) {
            if (SdkUtils.checkReadyWithHandler(callback)) {
                delegate.openAdArea(activity, container, rectView, areaType, imageName, adPosition, callback);
            }
        }
    }

    /**
     * クロスプロモーションエリアの表示／非表示を指定します。<br>
     * <br>
     * 
     * @param activity アプリのActivity
     * @param container クロスプロモーションエリアを表示するContainer
     * @param isClose true の場合、クロスプロモーションを閉じます。false の場合、クロスプロモーションを開きます
     */
    public static void setBannerVisible(Activity activity, ViewGroup container, boolean isClose) {
        if (SdkUtils.checkReadyDefault()) {
            delegate.setBannerVisible(activity, container, isClose);
        }
    }

    /**
     * クロスプロモーションエリアを閉じます。
     * 
     * @param activity アプリのActivity
     * @param container クロスプロモーションエリアを表示しているContainer
     */
    public static void closeBanner(Activity activity, ViewGroup container) {
        if (SdkUtils.checkReadyDefault()) {
            delegate.closeAdArea(activity, container);
            delegate.releaseAdArea(activity, container);
        }
    }

    // =============== Interstitial Area ===============

    /**
     * 指定した座標にインタースティシャル広告を表示します。<br>
     * <br>
     * 
     * @param activity アプリのActivity
     * @param placement 広告表示位置
     * @param position 表示位置の座標
     * @param fixMargin 広告表示のパラメータ
     * @param adPosition 画面上の広告表示位置
     * @param adListener エラー発生時のアクション (nullの場合エラーを無視)
     */
    public static void showInterstitialAt(Activity activity, String placement, Point position, int fixMargin,
            AdPosition adPosition, AdListener adListener) {
        // Only placement is passed to the callback; the placement and area-type slots stay null.
        AdCallback callback = new AdCallback(null, null, placement, adListener);

        if (SdkUtils.isVersionSupported()) {
            if (SdkUtils.checkReadyWithHandler(callback)) {
                // The same fixed value 50 is passed in all three interstitial and overlay calls.
                delegate.openInterstitial(activity, placement, 50, position, fixMargin, adPosition, callback);
            }
        }
    }

    /**
     * 表示中のインタースティシャル広告を閉じます。
     * 
     * @param activity アプリのActivity
     */
    public static void closeInterstitial(Activity activity) {
        AppLog.logWithPrefix("### closeInterstitial");
        if (SdkUtils.checkReadyDefault()) {
            delegate.closeInterstitial(activity);
            delegate.closeInterstitialMovie(activity);
        }
    }

    // =============== Movie Area ===============

    /**
     * メッセージボックスを画面上に表示します。<br>
     * <br>
     * 
     * @param activity アプリのActivity
     * @param placement 広告表示場所を表すIDタグ
     * @param title メッセージボックスの表示タイトル
     * @param message メッセージボックスに表示されるメッセージ
     * @param adListener エラー発生時のアクション (nullの場合エラーを無視)
     */
    public static void showMessageAd(final Activity activity, String placement, String title, String message,
            AdListener adListener) {

        AdCallback callback = new AdCallback(null, null, placement, adListener);

        if (SdkUtils.isVersionSupported()) {
            if (SdkUtils.checkReadyWithHandler(callback)) {
                delegate.openRectangleAdArea(activity, placement, title, message, callback);
            }
        }
    }

    /**
     * トラッキング情報を送信します。
     */
    public static void trackEvent(String category, String action, String label) {

        // Sends without a readiness or version check, unlike the other methods here.
        delegate.recordRectangleAdView(category, action, label);
    }

    /**
     * Reports not-ready through resultListener; the load itself takes no listener, so success is
     * not signalled.
     */
    public static void fetchAds(ResultListener resultListener) {

        if (SdkUtils.checkReady(resultListener)) {
            delegate.loadAllAdData();
        }
    }

    /**
     * 広告エリアを表示します。
     * 
     * @param activity アプリのActivity
     * @param placement 広告表示場所を表すIDタグ
     * @param areaType 広告取得タイプ
     * @param imageName 広告名
     * @param adListener エラー発生時のアクション (nullの場合エラーを無視)
     */
    public static void showPlacementAd(Activity activity, String placement, AdAreaType areaType, String imageName,
            AdListener adListener) {
        AdCallback callback = new AdCallback(placement, areaType, imageName, adListener);

        // Checks readiness only, with no version check, unlike the other show methods.
        if (SdkUtils.checkReadyAndNotify(null, callback)) {
            // 表示位置は常に中央
            delegate.openDefaultAdArea(activity, areaType, imageName, AdPosition.MIDDLE, callback);
        }
    }

    /**
     * 全画面型広告を画面上に表示します。<br>
     * <br>
     * 
     * @param activity アプリのActivity
     * @param placement 広告表示場所を表すIDタグ
     * @param adListener エラー発生時のアクション (nullの場合エラーを無視)
     */
    public static void showInterstitialAd(Activity activity, String placement, AdListener adListener) {

        AdCallback callback = new AdCallback(null, null, placement, adListener);

        if (SdkUtils.isVersionSupported()) {
            if (SdkUtils.checkReadyWithHandler(callback)) {
                // Default interstitial: no position, zero fixMargin, and no screen position.
                delegate.openInterstitial(activity, placement, 50, null, 0, null, callback);
            }
        }

    }

    /**
     * 指定したエリア種別の広告データを取得します。
     * 
     * @param areaType
     * @param placement
     * @param resultListener
     */
    public static void loadAd(AdAreaType areaType, String placement, ResultListener resultListener) {
        if (SdkUtils.checkReady(resultListener)) {
            // Despite the name, loadAd asks the core for the unread count.
            delegate.fetchUnreadCount(areaType, placement, resultListener);
        }
    }

    public static void preloadAd(AdAreaType areaType, ResultListener resultListener) {
        if (SdkUtils.checkReady(resultListener)) {
            delegate.preloadAd(areaType, resultListener);
        }
    }

    /**
     * オーバーレイ広告を表示します。<br>
     * <br>
     * 
     * @param activity アプリのActivity
     * @param placement 広告表示場所を表すIDタグ
     * @param adListener エラー発生時のアクション (nullの場合エラーを無視)
     */
    public static void showOverlay(Activity activity, String placement, AdListener adListener) {
        AdCallback callback = new AdCallback(null, null, placement, adListener);

        if (SdkUtils.isVersionSupported()) {
            if (SdkUtils.checkReadyWithHandler(callback)) {
                delegate.openInterstitialMovie(activity, placement, 50, callback);
            }
        }
    }

    public static void refreshAds(ResultListener listener) {
        if (SdkUtils.checkReady(listener)) {
            // Refresh asks the core for the ad count.
            delegate.getAdCount(listener);
        }
    }

    /**
     * クローザブル広告を表示します。
     * 
     * @param activity アプリのActivity
     * @param placement 広告表示場所を表すIDタグ
     * @param adListener エラー発生時のアクション (nullの場合エラーを無視)
     */
    public static void showCloseable(Activity activity, String placement, AdListener adListener) {
        // No placement reaches the callback; it only goes to openVideo.
        AdCallback callback = new AdCallback(null, null, null, adListener);

        if (SdkUtils.isVersionSupported()) {
            if (SdkUtils.checkReadyWithHandler(callback)) {
                // false is passed as the third argument of openVideo.
                delegate.openVideo(activity, placement, false, callback);
            }
        }
    }

}
