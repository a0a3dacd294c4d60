package jp.valdelix.sdk.reward;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import jp.valdelix.sdk.common.AdCallback;
import jp.valdelix.sdk.common.AdConfig.AdAreaType;
import jp.valdelix.sdk.common.AdConfig.AdPosition;
import jp.valdelix.sdk.common.AdListener;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.banner.FullScreenView;
import jp.valdelix.sdk.common.http.ResultListener;

/**
 * Reward ads: a list of apps whose install earns the user a reward. Rewards are tied to the user
 * id.
 */
public class Reward {

    /**
     * Reports Integer 1 when the reward list has something to offer this user: a user id is set
     * and some listed app is not installed yet; 0 otherwise.
     */
    public static void showRewardAd(final ResultListener listener) {
        // When the check fails, this method reports nothing further.
        if (!SdkUtils.checkReady(listener)) {
            return;
        }
        // Without a user id, 0 is reported without asking the server.
        if (TextUtils.isEmpty(AppSettings.getUserId())) {
            listener.onSuccess(Integer.valueOf(0));
            return;
        }
        new RewardClient().loadInstalledApps(new ResultListener() {
            @Override
            public void onSuccess(Object allInstalled) {
                // Anything but Boolean.TRUE, including null, counts as some app still installable,
                // so 1 is reported.
                listener.onSuccess(Integer.valueOf(Boolean.TRUE.equals(allInstalled) ? 0 : 1));
            }

            @Override
            public void onError(Throwable error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Opens the reward list full screen, as AdFacade.showPlacementAd does for recommend ads.
     */
    public static void showRewardView(Activity activity, ViewGroup container, String adId, AdListener adListener) {
        AdCallback callback = new AdCallback(null, AdAreaType.REWARDVIEW, adId, adListener);
        // The view opens only when the check passes.
        if (SdkUtils.checkReadyAndNotify(null, callback)) {
            new FullScreenView(activity, RewardConfig.sdkType, callback).open(container, null, AdAreaType.REWARDVIEW, adId, AdPosition.MIDDLE);
        }
    }

    /**
     * Reports "1" when every app of the reward list is installed, "0" while some can still be.
     */
    public static void requestAllInstallFlag(final ResultListener listener) {
        if (!SdkUtils.checkReady(listener)) {
            return;
        }
        new RewardClient().loadInstalledApps(new ResultListener() {
            @Override
            public void onSuccess(Object allInstalled) {
                // Reports a String, unlike showRewardAd's Integer, and the other way round: here
                // "1" means nothing is left to install.
                listener.onSuccess(Boolean.TRUE.equals(allInstalled) ? "1" : "0");
            }

            @Override
            public void onError(Throwable error) {
                listener.onError(error);
            }
        });
    }
}
