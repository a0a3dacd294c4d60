/*
 * Builds a banner in the app's layout. attachToViewGroup checks readiness and the activity, then
 * hands the work to the UI thread. There createBannerLayout adds a full-size RelativeLayout to the
 * container, and the inherited layoutAdArea places the ad inside it.
 */
package jp.valdelix.sdk.common.banner;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.AdCallback;
import jp.valdelix.sdk.common.AdConfig.AdAreaType;
import jp.valdelix.sdk.common.AdConfig.AdPosition;
import jp.valdelix.sdk.common.error.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.SdkModule;
import jp.valdelix.sdk.common.adid.SdkUtils;

/**
 * バナー広告の表示を担当するクラス.
 */
public class BannerView extends AdViewCore {
    /**
     * コンストラクタ.
     * 
     * BackKeyでは閉じず，フルスクリーン表示も行わない.
     * 
     * @param activity 表示先のアクティビティ
     * @param sdkType 広告タイプ
     * @param callback コールバック処理のメソッドを含むインスタンス
     */
    public BannerView(Activity activity, SdkModule.AdType sdkType, AdCallback callback) {
        // The activity and callback passed here are the activity and listenerContainer fields that
        // the methods below read.
        super(activity, sdkType, callback);

        // A banner is part of the page, so the back key goes to the app rather than closing the
        // ad.
        setCloseOnBackKey(false);
        setIsFullScreen(false);
    }

    /**
     * アプリから渡ってきたコンテナ上にバナーレイアウトを作成する.
     */
    private void createBannerLayout(ViewGroup container, Rect rect, AdAreaType areaType, String adLocation,
            AdPosition adPosition, String url) {
        // With no container given, the banner is added to the activity's root content view, so it
        // covers the whole screen area.
        if (container == null) {
            container = (ViewGroup) activity.findViewById(android.R.id.content);
        }

        RelativeLayout relativeLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The wrapper fills the container so the rect and position given to layoutAdArea are
        // measured against the container's full size.
        container.addView(relativeLayout, relativeLayoutParams);
        layoutAdArea(relativeLayout, rect, areaType, adLocation, adPosition, url);
    }

    /**
     * クロスプロモーションをアプリにひとつ展開する.
     * 
     */
    public void attachToViewGroup(ViewGroup container, final Rect rectView, final AdAreaType areaType,
            final String adLocation, final AdPosition adPosition, final String url) {
        // If the check fails, the handler is told and no layout is made.
        if (SdkUtils.checkReadyWithHandler(listenerContainer)) {

            // Without an activity there is no UI thread or view to use, so failure is reported as
            // a parameter error.
            if (activity == null) {
                notifyFailedOpen(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
            } else {
                // レイアウトの作成はUIスレッドで行う
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs later on the UI thread, since views may only be added there; the
                        // caller returns before the banner exists.
                        createBannerLayout(container, rectView, areaType, adLocation, adPosition, url);
                    }
                });

            }
        }
    }
}
