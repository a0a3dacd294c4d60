/*
 * Sets up the SDK in a fixed chain of async steps. Activity registration comes first, then the
 * Valdelix availability check, then the Analysis, Recommend and Reward connections. Each step
 * starts the next only from its success callback. A static flag marks an initialize run in
 * progress, and a new call waits until that flag clears. When the chain succeeds, the SDK is
 * marked ready and startServices runs. It fetches the UDID and then starts the per-session
 * reporting and ad loading. setUserId runs the same services again once a non-empty user ID is
 * set.
 */
package jp.valdelix.sdk.init;

import android.content.Context;
import android.text.TextUtils;

import jp.valdelix.sdk.ad.RecommendNetworkCore;
import jp.valdelix.sdk.analysis.AnalysisClient;
import jp.valdelix.sdk.common.ActivityRequestRegistry;
import jp.valdelix.sdk.common.AdConfig.AdEnvironment;
import jp.valdelix.sdk.common.error.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.InitCallback;
import jp.valdelix.sdk.common.MutexWaiter;
import jp.valdelix.sdk.common.SdkModule;
import jp.valdelix.sdk.common.adid.AdvertisingIdHolder;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.adid.UdidFetcher;
import jp.valdelix.sdk.common.banner.OverlayStack;
import jp.valdelix.sdk.common.http.ResultListener;
import jp.valdelix.sdk.reward.RewardClient;

/**
 * SDK の初期化・セットアップを担当するクラス.
 */
public class Initializer {
    /**
     * True from the start of registration until a step succeeds or fails. Each end path of the
     * chain sets it back to false, so the next waiting call can go ahead.
     */
    private static Boolean initializing = false;

    /**
     * Initialize all services
     */
    public static void startServices() {
        // Does nothing until the SDK is ready, so calls made before initialize succeeds are
        // skipped.
        if (SdkUtils.checkReadyDefault()) {
            // initialize application tracking
            AdvertisingIdHolder.initializeFromApp();

            // udid取得後に以下の処理をセットアップする
            UdidFetcher.fetchUdid(new ResultListener() {
                @Override
                public void onSuccess(Object result) {
                    // These steps run only after the UDID fetch succeeds, because the clients
                    // below may need it.
                    RewardClient rewardClient = new RewardClient();
                    rewardClient.loadInstalledApps();
                    // インストールApp情報リストの更新
                    RecommendNetworkCore core = new RecommendNetworkCore();
                    core.updateInstalledPackages();
                    AnalysisClient analysisClient = new AnalysisClient();
                    // 初回起動有無のログ取得
                    analysisClient.reportFirstBoot();
                    // 日別アクティブユーザのログ取得
                    analysisClient.reportDailyActive();
                    // 最上位Overlay削除
                    OverlayStack.focusFullScreenView();

                    // Ad data loads last, after the installed-package list is updated and the
                    // overlay is cleared.
                    core.loadAllAdData();
                }

                @Override
                public void onError(Throwable throwable) {
                }
            });
        }
    }

    /**
     * ########## SDK初期化処理 ##########. SDK初期化
     * 
     * @param context アプリから渡されてきたコンテキスト
     * @param appId Activity登録に渡される識別子
     * @param adEnvironment The target server environment of service.
     * @param listener メイン処理完了後に呼ばれる．何か問題があった場合には，ValdelixException が返される．
     */
    public static void initialize(final Context context, final String appId,
            final AdEnvironment adEnvironment, final ResultListener listener) {

        // On an unsupported OS version, the only effect is the error given to the listener; the
        // lock flag is never touched.
        if (!SdkUtils.isVersionSupported()) {
            if (listener != null) {
                listener.onError(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
        } else {
            // 6. Callback for post process
            final ResultListener afterReward = new ResultListener() {
                @Override
                public void onSuccess(Object result) {
                    // Marked ready before the listener runs, so the app sees a ready SDK when it
                    // is told of success. startServices also checks this state.
                    AppSettings.setSdkReady(true); // 初期化済
                    if (listener != null)
                        listener.onSuccess(AppSettings.getInitResult());
                    initializing = false;
                    // Applilinkは初期化成功後に各機能をセットアップする
                    AppLog.logWithPrefix("########## initialize finished. ##########");
                    // Runs only after the lock is cleared. A call to initialize waiting on the
                    // lock can start while these services run.
                    startServices();
                }

                @Override
                public void onError(Throwable throwable) {
                    if (listener != null)
                        listener.onError(new ValdelixException("Reward: " + throwable.getMessage()));
                    initializing = false;
                    AppLog.logWithPrefix("########## initialize failed (Reward). ##########");
                }
            };

            // 5. Reward connect
            final ResultListener afterRecommend = new ResultListener() {
                @Override
                public void onSuccess(Object result) {
                    // The last connection step; its result goes to afterReward.
                    new RewardClient().initialize(afterReward);
                }

                @Override
                public void onError(Throwable throwable) {
                    if (listener != null)
                        listener.onError(new ValdelixException("Recommend: " + throwable.getMessage()));
                    initializing = false;
                    AppLog.logWithPrefix("########## initialize failed (Recommend). ##########");
                }
            };

            // 4. RecommendNW connect
            final ResultListener afterAnalysis = new ResultListener() {
                @Override
                public void onSuccess(Object result) {
                    // A new RecommendNetworkCore is used here, not the one AdFacade holds.
                    new RecommendNetworkCore().initialize(afterRecommend);

                }

                @Override
                public void onError(Throwable throwable) {
                    if (listener != null)
                        listener.onError(new ValdelixException("Analysis: " + throwable.getMessage()));
                    initializing = false;
                    AppLog.logWithPrefix("########## initialize failed (Analysis). ##########");
                }
            };

            // 3. Analysis connect
            final ResultListener afterCore = new ResultListener() {
                @Override
                public void onSuccess(Object result) {
                    // check applicable for Valdelix
                    String valdelixStatus = SdkUtils.getString(
                            SdkModule.AdType.SDK_VALDELIX, SdkModule.getSettingsKey());
                    // A missing setting counts as available. Only "1" or null continue; any other
                    // value, such as "0", ends the chain with an error and clears the lock.
                    if (valdelixStatus == null || valdelixStatus.equals("1")) {
                        new AnalysisClient().initialize(afterAnalysis);
                    } else {
                        if (listener != null)
                            listener.onError(new ValdelixException("Valdelix Not available. "));
                        initializing = false;
                        AppLog.logWithPrefix("########## Valdelix Not available (ValdelixCore). ##########");
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    if (listener != null)
                        listener.onError(new ValdelixException("Valdelix: " + throwable.getMessage()));
                    initializing = false;
                    AppLog.logWithPrefix("########## initialize failed (ValdelixCore). ##########");
                }
            };

            // The callbacks above are built from last to first, so each can refer to the next. The
            // run starts at step 1 below.
            AppLog.logWithPrefix("########## initialize requested. ##########");
            // 1. 非同期排他ロックしつつ
            MutexWaiter.waitFor(initializing, new InitCallback() {
                // ロック中待機条件
                @Override
                public boolean isReady() {
                    // Polled by MutexWaiter; a waiting call may go ahead once the current run has
                    // cleared the flag.
                    return !initializing;
                }

                @Override
                public void onReady(boolean isDone) {
                    // isDone false means the wait ended without the lock being freed. The flag is
                    // left as it is, since this call never set it.
                    if (isDone) {
                        AppLog.logWithPrefix("########## initialize started. ##########");
                        // 次フェーズ移行条件（ロックする）
                        initializing = true;
                        // 2. Activity登録を行う
                        ActivityRequestRegistry.register(context, appId, adEnvironment, afterCore);
                    } else {
                        // A timed-out call gets an unexpected-error report, and registration does
                        // not run.
                        if (listener != null)
                            listener.onError(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        AppLog.logWithPrefix("########## initialize failed (timeout). ##########");
                    }
                }
            });
            // 非同期排他ロック－END
        }
    }

    /**
     * ########## ユーザーID設定処理 ##########
     * 空でないユーザーIDが設定された場合は各サービスを開始する.
     * 
     * @param userId 設定するユーザーID
     */
    public static void setUserId(final String userId) {
        // Before the SDK is ready the ID is not stored at all, so it must be set again after
        // initialize succeeds.
        if (SdkUtils.checkReadyDefault()) {
            AppLog.logWithPrefix("##### set userid = " + userId);
            AppSettings.setUserId(userId);
            AnalysisClient analysisClient = new AnalysisClient();
            analysisClient.setUserId(null);
            // An empty or null ID stores the value but starts no services; any non-empty ID runs
            // all of startServices again.
            if (!TextUtils.isEmpty(userId)) {
                startServices();
            }
        }
    }
}
