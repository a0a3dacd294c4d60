/*
 * Exposes Valdelix SDK calls to Unity through one shared instance: initialization, banner and list
 * areas, interstitials, reward views and status queries. String arguments from Unity are turned
 * into SDK enums by the To* helpers, which log and fall back to a default on unknown text. Calls
 * that create or change views are posted to the UI thread with runOnUiThread and report their
 * events through a UnityValdelixPluginListener built for that call. Query calls go straight to the
 * SDK with a ResultListener whose onSuccess maps the result to a fixed word and whose onError
 * sends an error code. All calls share mainActivity, parentView and verbose.
 */
package jp.obririx.unity.valdelix.plugin;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import jp.valdelix.sdk.ad.AdFacade;
import jp.valdelix.sdk.common.AdConfig;
import jp.valdelix.sdk.common.error.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.http.ResultListener;
import jp.valdelix.sdk.init.Initializer;
import jp.valdelix.sdk.reward.Reward;

/**
 * Bridge from Unity to the Valdelix SDK. Results go back through UnitySendMessage to the game
 * object and function named by each caller, as "success", "on"/"off", "true"/"false", "yes"/"no",
 * "failed" or a numeric error code.
 */
public class UnityValdelixPlugin
//=================================================================================================================
{
    //-------------------------------------------------------------------------------------------------------------
    //  System (Singleton)
    //-------------------------------------------------------------------------------------------------------------
    private static UnityValdelixPlugin instance = null;

    /**
     * Only the first caller's activity is kept; later calls ignore their argument and return the
     * same instance.
     */
    public static UnityValdelixPlugin getInstance(final Activity mainActivity)
    {
        if (instance == null)
        {
            instance = new UnityValdelixPlugin(mainActivity);
        }
        return instance;
    }

    private Activity          mainActivity = null;
    /**
     * Log level: 1 or more writes error logs, and anything below 1 silences them.
     */
    private int  verbose          = 1;
    private ViewGroup parentView     = null;

    /**
     * The branch body is empty, so debug messages are built here but are not written at any
     * verbose level.
     */
    private void logD(final String msg)
    {
        if (this.verbose >= 2) {
        }
    }

    private void logE(final String msg)
    {
        if (this.verbose >= 1) {
            // The activity's toString() is used as the log tag.
            Log.e(this.mainActivity.toString(), msg);
        }
    }

    private void unitySendMessage(final String gameObjectName, final String functionName, final String param)
    {
        this.logD("UnityCampaignNetwork.unitySendMessage to " + gameObjectName + "::" + functionName + "('" + param + "')");
        // The names are not checked here, whereas UnityValdelixPluginListener drops messages with
        // null or empty names.
        UnityPlayer.UnitySendMessage(gameObjectName, functionName, param);
    }


    public UnityValdelixPlugin(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Unityから来た文字列に対応するAdAreaTypeを返却する。
     * @param unityAdModel
     * @return adModel
     */
    private AdConfig.AdAreaType ToAdModel(final String unityAdModel)
    {
        // The match is case-sensitive and is made against string constants, so null or "square"
        // falls through to this default AREA_RECTANGLE and logs two error lines.
        AdConfig.AdAreaType result = AdConfig.AdAreaType.AREA_RECTANGLE;

        if ("RECTANGLE".equals(unityAdModel))
        {
            result = AdConfig.AdAreaType.AREA_RECTANGLE;
        }
        else if ("SQUARE".equals(unityAdModel))
        {
            result = AdConfig.AdAreaType.AREA_SQUARE;
        }
        else if ("LIST".equals(unityAdModel))
        {
            result = AdConfig.AdAreaType.LIST;
        }
        else if ("PERMANENT".equals(unityAdModel))
        {
            result = AdConfig.AdAreaType.PERMANENT;
        }
        else if ("REWARDVIEW".equals(unityAdModel)) {
            result = AdConfig.AdAreaType.REWARDVIEW;
        }
        else if ("INTERSTITIAL".equals(unityAdModel)) {
            result = AdConfig.AdAreaType.INTERSTITIAL;
        }
        else
        {
            logE("AdModel '" + unityAdModel + "' not found.");
            logE("Please check function parameter.");
        }

        return result;
    }

    /**
     * Unityから来た文字列に対応するAdVerticalAlignを返却する。
     * @param unityAdAlign
     * @return adAlign
     */
    private AdConfig.AdPosition ToAdVerticalAlign(final String unityAdAlign)
    {
        // An unknown, lower-case or null alignment keeps MIDDLE and logs two error lines.
        AdConfig.AdPosition result = AdConfig.AdPosition.MIDDLE;

        if ("TOP".equals(unityAdAlign))
        {
            result = AdConfig.AdPosition.TOP;
        }
        else if ("MIDDLE".equals(unityAdAlign))
        {
            result = AdConfig.AdPosition.MIDDLE;
        }
        else if ("BOTTOM".equals(unityAdAlign))
        {
            result = AdConfig.AdPosition.BOTTOM;
        }
        else
        {
            logE("AdVerticalAlign '" + unityAdAlign + "' not found.");
            logE("Please check function parameter.");
        }

        return result;
    }

    /**
     * Unityから来た文字列に対応するEnvironmantを返却する。
     * @param unityEnvironment
     * @return environment
     */
    private AdConfig.AdEnvironment ToEnvironment(final String unityEnvironment)
    {
        // Unity must send the environment as the decimal text of the enum's getValue(), not as its
        // name; any other text, such as "RELEASE", keeps SANDBOX and logs an error.
        AdConfig.AdEnvironment result = AdConfig.AdEnvironment.SANDBOX;

        if (Integer.toString(AdConfig.AdEnvironment.RELEASE.getValue()).equals(unityEnvironment))
        {
            result = AdConfig.AdEnvironment.RELEASE;
        }
        else if (Integer.toString(AdConfig.AdEnvironment.SANDBOX.getValue()).equals(unityEnvironment))
        {
            result = AdConfig.AdEnvironment.SANDBOX;
        }
        else
        {
            logE("Environment '" + unityEnvironment + "' not found.");
            logE("Please check function parameter.");
        }

        return result;
    }

    //-------------------------------------------------------------------------------------------------------------
    //  Valdelix
    //-------------------------------------------------------------------------------------------------------------
    public void initialize(
            final String valdelixId,
            final String environment,
            final String gameObjectName, final String functionName)
    //---------------------------------------------------------------------------------------------------------
    {
        final AdConfig.AdEnvironment env = ToEnvironment(environment);

        // The result arrives through the listener: "success" on success, or a decimal error code
        // on failure.
        Initializer.initialize(mainActivity, valdelixId, env, new ResultListener()
        {
            @Override
            public void onSuccess(final Object o)
            {
                unitySendMessage(gameObjectName, functionName, "success");
            }

            @Override
            public void onError(final Throwable throwable)
            {
                logE("Valdelix Initialize failed.");
                logE("### Exception = " + throwable.toString());

                // Errors that are not ValdelixException are reported with the SDK's generic
                // unexpected-error code, so Unity always receives an integer string.
                int errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR.getCode();
                if (throwable instanceof ValdelixException)
                {
                    ValdelixException ex = (ValdelixException)throwable;
                    errorCode = ex.getErrorCode();
                }
                unitySendMessage(gameObjectName, functionName, Integer.toString(errorCode));
            }
        });
    }

    public void setVerbose(final int value)
    //---------------------------------------------------------------------------------------------------------
    {
        logD("setVerbose: " + Integer.toString(value));
        // The new level applies to logging in this instance and to listeners built afterwards.
        // Each listener copies verbose when it is constructed, so listeners that already exist
        // keep their old level.
        this.verbose = value;
    }

    public void setUserId(final String userId)
    //---------------------------------------------------------------------------------------------------------
    {
        logD("setUserId: " + userId);
        // The call goes straight to the SDK on the caller's thread, with no result sent back to
        // Unity.
        Initializer.setUserId(userId);
    }

    public void resume()
    //---------------------------------------------------------------------------------------------------------
    {
        logD("resume");
        // Starts the SDK's services, with no callback to Unity.
        Initializer.startServices();
    }

    public void isEnableRecommendBanner(
        final String adModel,
        final String gameObjectName,
        final String functionName
    )
    //---------------------------------------------------------------------------------------------------------
    {
        // The area type is mapped on the caller's thread, because this query is not posted to the
        // UI thread.
        final AdConfig.AdAreaType model = ToAdModel(adModel);

        // The result is sent as "on" for Integer 1, "off" for Integer 0, "failed" otherwise, or a
        // decimal error code if the SDK reports an error.
        AdFacade.preloadAd(model, new ResultListener() {
            @Override
            public void onSuccess(final Object o)
            {
                // on/off を返す
                String retValue = "failed";
                // A non-Integer result skips the switch and sends "failed" without logging, while
                // an Integer such as 2 reaches the default branch, logs, and also sends "failed".
                if(o instanceof Integer){
                    int value = (Integer)o;
                    switch (value){
                        case 0:
                            retValue = "off";
                            break;
                        case 1:
                            retValue = "on";
                            break;
                        default:
                            logE("isEnableBannerAction result=default");
                            break;
                    }
                }

                unitySendMessage(gameObjectName, functionName, retValue);
            }

            @Override
            public void onError(final Throwable throwable) {
                logE("Is Enable Recommend Banner failed.");
                logE("### Exception = " + throwable.toString());

                int errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR.getCode();
                if (throwable instanceof ValdelixException)
                {
                    ValdelixException ex = (ValdelixException)throwable;
                    errorCode = ex.getErrorCode();
                }
                unitySendMessage(gameObjectName, functionName, Integer.toString(errorCode));
            }
        });
    }

    public void isEnableRewardBanner(
            final String gameObjectName,
            final String functionName
    )
    //---------------------------------------------------------------------------------------------------------
    {
                // The reward ad call is used here as a query, with the same 1 → "on", 0 → "off",
                // otherwise "failed" mapping as isEnableRecommendBanner. Unlike the view calls, it
                // is not posted to the UI thread.
                Reward.showRewardAd(new ResultListener() {
                    @Override
                    public void onSuccess(Object o) {
                        String retValue = "failed";
                        if(o instanceof Integer){
                            int value = (Integer)o;
                            switch (value){
                                case 0:
                                    retValue = "off";
                                    break;
                                case 1:
                                    retValue = "on";
                                    break;
                                default:
                                    logE("isEnableBannerAction result=default");
                                    break;
                            }
                        }

                        unitySendMessage(gameObjectName, functionName, retValue);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        logE("Is Enable Reward Banner failed.");
                        logE("### Exception = " + throwable.toString());

                        int errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR.getCode();
                        if (throwable instanceof ValdelixException)
                        {
                            ValdelixException ex = (ValdelixException)throwable;
                            errorCode = ex.getErrorCode();
                        }
                        unitySendMessage(gameObjectName, functionName, Integer.toString(errorCode));
                    }
                });
    }

    public void openRecommendAdArea(
            final String adModel,
            final String adId,
            final int left, final int top, final int right, final int bottom,
            final String adAlign,
            final String gameObjectName, final String functionName
    )
    //---------------------------------------------------------------------------------------------------------
    {
        // Everything inside the Runnable, including enum mapping and reading verbose, happens when
        // the UI thread runs it, not when Unity makes the call.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Passing true makes the listener forward "opened" events, as well as loaded,
                // closed and error events.
                final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
                // Android's Rect takes edge coordinates, not a size: left 0, top 100, right 320
                // and bottom 150 give an area 320 wide and 50 high.
                final Rect rect = new Rect(left, top, right, bottom);
                final AdConfig.AdAreaType model = ToAdModel(adModel);
                // An unknown alignment string falls back to MIDDLE.
                final AdConfig.AdPosition align = ToAdVerticalAlign(adAlign);

                AdFacade.showBanner(
                        mainActivity,
                        parentView,
                        null,
                        rect,
                        model,
                        adId,
                        align,
                        listener);
            }
        });
    }

    public void setRecommendAdAreaVisible(final int isVisible)
    //---------------------------------------------------------------------------------------------------------
    {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any value above 0 counts as visible, and the negation of that flag is what gets
                // passed on. For example, isVisible 1 gives visible true and passes false, while 0
                // or -1 passes true.
                final boolean visible = (isVisible > 0);
                AdFacade.setBannerVisible(mainActivity, parentView, !visible);
            }
        });
    }

    public void closeRecommendAdArea()
    //---------------------------------------------------------------------------------------------------------
    {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the banner held for mainActivity and parentView; nothing is reported back
                // to Unity.
                AdFacade.closeBanner(mainActivity, parentView);
            }
        });
    }

    public void openRecommendList(
        final String adModel,
        final String adId,
        final String gameObjectName,
        final String functionName
    )
    //---------------------------------------------------------------------------------------------------------
    {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
                final AdConfig.AdAreaType model = ToAdModel(adModel);

                // The list is shown with the mapped area type and ad id. Its events go to the
                // given GameObject and function through the listener.
                AdFacade.showPlacementAd(mainActivity, null, model, adId, listener);
            }
        });
    }

    public void showOwnAd(final String adMode, final String adCategory, final String adLabel)
    //---------------------------------------------------------------------------------------------------------
    {
        logD("showOwnAd");
        // The three strings go to the SDK's event tracking unchanged, on the caller's thread and
        // without a callback.
        AdFacade.trackEvent(adMode, adCategory, adLabel);
    }

    public void touchOwnAd(
        final String titleStr, final String messageStr, final String okBtnStr,
        final String gameObjectName, final String functionName
    )
    //---------------------------------------------------------------------------------------------------------
    {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                logD("touchOwnAd");
                final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
                // The message ad is built from the three texts given by Unity: title, message and
                // button label. The listener reports its events, including "opened".
                AdFacade.showMessageAd(mainActivity, titleStr, messageStr, okBtnStr, listener);
            }
        });
    }

    public void getExternalAdStatus(
        final String gameObjectName,
        final String functionName
    )
    //---------------------------------------------------------------------------------------------------------
    {
        // The status is sent as "true" for Integer 1, "false" for Integer 0, "failed" for anything
        // else, or a decimal error code on error.
        AdFacade.refreshAds(new ResultListener() {
            @Override
            public void onSuccess(final Object o)
            {
                String retValue = "failed";
                if(o instanceof Integer){
                    int value = (Integer)o;
                    switch (value){
                        case 0:
                            retValue = "false";
                            break;
                        case 1:
                            retValue = "true";
                            break;
                        default:
                            logE("getExternalAdStatus result=failed");
                            break;
                    }
                }

                unitySendMessage(gameObjectName, functionName, retValue);
            }

            @Override
            public void onError(final Throwable throwable) {
                logE("Get getExternalAdStatus failed.");
                logE("### Exception = " + throwable.toString());

                int errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR.getCode();
                if (throwable instanceof ValdelixException)
                {
                    ValdelixException ex = (ValdelixException)throwable;
                    errorCode = ex.getErrorCode();
                }
                unitySendMessage(gameObjectName, functionName, Integer.toString(errorCode));
            }
        });
    }

    public void getRecommendUnreadCount(
        final String adModel,
        final String adId,
        final String gameObjectName,
        final String functionName
    )
    //---------------------------------------------------------------------------------------------------------
    {
        AdConfig.AdAreaType model = ToAdModel(adModel);
        // On success the reply is "success=" followed by the count, so a result of 3 sends
        // "success=3". A non-Integer result is logged and sent as "success=0". On error the reply
        // is a bare decimal code, so Unity can tell the two cases apart by the "success=" prefix.
        AdFacade.loadAd(model, adId, new ResultListener()
        {
            @Override
            public void onSuccess(final Object o) {
                logD("onSuccess");
                if (o instanceof Integer)
                {
                    int count = (Integer)o;
                    final String param = "success=" + Integer.toString(count);
                    unitySendMessage(gameObjectName, functionName, param);
                }
                else
                {
                    logE("Unread Count is not Integer!");
                    unitySendMessage(gameObjectName, functionName, "success=0");
                }
            }

            @Override
            public void onError(final Throwable throwable) {
                logE("Unread Count get failed.");
                logE("### Exception = " + throwable.toString());

                int errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR.getCode();
                if (throwable instanceof ValdelixException)
                {
                    ValdelixException ex = (ValdelixException)throwable;
                    errorCode = ex.getErrorCode();
                }
                unitySendMessage(gameObjectName, functionName, Integer.toString(errorCode));
            }
        });

    }

    public void openRecommendInterstitial(
        final String adId,
        final String gameObjectName,
        final String functionName
    )
    //---------------------------------------------------------------------------------------------------------
    {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
                // Shows the interstitial for adId at the SDK's default placement. Events come back
                // through the listener.
                AdFacade.showInterstitialAd(mainActivity, adId, listener);
            }
        });
    }

    public void openRecommendPosInterstitial(
            final String adId,
            final int posX, final int posY, final int effect,
            final String align,
            final String gameObjectName,
            final String functionName
    )
    //---------------------------------------------------------------------------------------------------------
    {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The point is passed as given in pixels, without any conversion.
                final Point point = new Point(posX, posY);
                final AdConfig.AdPosition adPosition = ToAdVerticalAlign(align);
                final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
                // The effect value is passed straight through to the SDK. The alignment goes
                // through ToAdVerticalAlign, so unknown text means MIDDLE.
                AdFacade.showInterstitialAt(mainActivity, adId, point, effect, adPosition, listener);
            }
        });
    }

    public void openRecommendInterstitialMovie(
            final String adId,
            final String gameObjectName,
            final String functionName
    )
    //---------------------------------------------------------------------------------------------------------
    {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
                // Shows the movie interstitial as an overlay on mainActivity. Its events,
                // including "movieFinished", come back through the listener.
                AdFacade.showOverlay(mainActivity, adId, listener);
            }
        });
    }

    public void closeRecommendInterstitial()
    //---------------------------------------------------------------------------------------------------------
    {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the interstitial without any callback to Unity.
                AdFacade.closeInterstitial(mainActivity);
            }
        });
    }

    public void openRewardList(
        final String adId,
        final String gameObjectName, final String functionName
    )
    //---------------------------------------------------------------------------------------------------------
    {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
                // Opens the reward view for adId with no parent view. Its events go to Unity
                // through the listener.
                Reward.showRewardView(mainActivity, null, adId, listener);
            }
        });
    }

    public void getRewardInstallableFlag(
            final String gameObjectName, final String functionName
    )
    //---------------------------------------------------------------------------------------------------------
    {
        // This result arrives as a String, not an Integer. The text "0" maps to "yes" and "1" maps
        // to "no", which is the reverse of the 1-means-on pattern used by the other queries.
        Reward.requestAllInstallFlag(new ResultListener() {
            @Override
            public void onSuccess(Object o) {
                String retValue = "failed";
                // A result that is not a String skips parsing and sends "failed"; another number
                // such as "2" logs an error and also sends "failed".
                if(o instanceof String){
                    int value = Integer.valueOf((String)o);
                    switch (value){
                        case 0:
                            retValue = "yes";
                            break;
                        case 1:
                            retValue = "no";
                            break;
                        default:
                            logE("getRewardInstallableFlag result=failed");
                            break;
                    }
                }

                unitySendMessage(gameObjectName, functionName, retValue);
            }

            @Override
            public void onError(final Throwable throwable) {
                logE("Get Reward Installbale Flag failed.");
                logE("### Exception = " + throwable.toString());

                int errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR.getCode();
                if (throwable instanceof ValdelixException)
                {
                    ValdelixException ex = (ValdelixException)throwable;
                    errorCode = ex.getErrorCode();
                }
                unitySendMessage(gameObjectName, functionName, Integer.toString(errorCode));
            }
        });

    }
}
