/*
 * Keeps the ad data of one server response in static lists, draws which ads to show, and turns the
 * winners into a local HTML page or a movie query for the host app to display. parseAdData and
 * parseTemplateData fill the shared lists from server JSON and also keep the raw responses in
 * CacheStore; the download methods fetch templates, images, movies and player images into the
 * CacheManager directory. displayBanner, showInterstitial and openInterstitialMovie check the
 * banner status (interstitials also check the location frequency) and run a draw that records its
 * winners in the selected* lists. They then write JSON into a copy of a template or build a query,
 * post to the L-12 endpoint, send analytics and save the display counts with saveLotteryData. The
 * impression id is shared state: toJson (through buildLinkUrl) or buildImpressionQuery renews it
 * before writeTemplate and the analytics calls read it, so those steps must keep that order.
 */
package jp.valdelix.sdk.common.banner;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;

import jp.valdelix.sdk.analysis.AnalysisTracker;
import jp.valdelix.sdk.ad.RecommendConfig;
import jp.valdelix.sdk.common.AdConfig.AdAreaType;
import jp.valdelix.sdk.common.AdConfig.AdEnvironment;
import jp.valdelix.sdk.common.AdConfig.AdFormat;
import jp.valdelix.sdk.common.AdConfig.AdPosition;
import jp.valdelix.sdk.common.AdConfig.ExternalDisplay;
import jp.valdelix.sdk.common.ApiEndpoint.ApiEndpointType;
import jp.valdelix.sdk.common.error.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.CacheStore;
import jp.valdelix.sdk.common.LocalStore;
import jp.valdelix.sdk.common.SdkModule.AdType;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CacheManager;
import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.http.ApiClient;
import jp.valdelix.sdk.common.http.JsonResponseHandler;
import jp.valdelix.sdk.common.http.ResultListener;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

    // 定数定義
    private static long cacheTermSeconds = 259200L; //LocalStore保存期間(3日：60 * 60 * 24 * 3)

    /** アセットダウンロードURL取得用ベースURL */
    public static final String assetBaseUrl = AppSettings.getEnvironment().getBaseUrl() + "/img/assets/";

    /** 戻るボタン画像名 */
    public static String backImagePath = "media_player/back_ja.png";

    /** ダウンロードボタン画像名 */
    public static String downloadImagePath = "media_player/dl_ja.png";

    /** 通信エラーメッセージ */
    public static String commErrorMessage = "通信エラーが発生しました。\n\n\n電波が良いところでお試しください。";

    // キャッシュデータ
    // ----------------------------------------------
    private static List<AdItem> adList = new ArrayList<AdItem>();
    /**
     * Together with adList, these lists are filled by parseAdData and read by the draw and
     * download methods. resetAll empties them but leaves the selected* lists, recommendInfo and
     * targetingInfo as they are.
     */
    private static List<AdModelSetting> adModelSettingList = new ArrayList<AdModelSetting>();
    private static List<BannerStatus> bannerStatusList = new ArrayList<BannerStatus>();
    private static List<InterstitialSpec> interstitialSpecList = new ArrayList<InterstitialSpec>();
    private static List<LocationSpec> locationSpecList = new ArrayList<LocationSpec>();
    /**
     * recommendInfo and targetingInfo are single objects. parseAdData parses into them and never
     * replaces the instances, so TargetingInfo's rating list grows with each parse.
     */
    private static RecommendInfo recommendInfo = new RecommendInfo();
    private static TargetingInfo targetingInfo = new TargetingInfo();
    /**
     * The selected* lists hold the result of the latest draw. sendAdDisplayData, the download
     * callbacks of showInterstitial and openInterstitialMovie read them afterwards, so a new draw
     * in between replaces what they report.
     */
    private static List<AdItem> selectedRecommendAds = new ArrayList<AdItem>();
    private static List<AdItem> selectedBannerAds = new ArrayList<AdItem>();
    private static List<AdItem> selectedInterstitialAds = new ArrayList<AdItem>();
    /**
     * Parallel to selectedInterstitialAds by position, with null where no spec has the ad's id.
     */
    private static List<InterstitialSpec> selectedInterstitialSpecs = new ArrayList<InterstitialSpec>();
    /**
     * Filled only by parseTemplateData; findTemplateFile and downloadAllTemplates walk it in
     * response order.
     */
    private static List<TemplateFile> templateFileList = new ArrayList<TemplateFile>();
    /**
     * Null until the first renewal. buildLinkUrl (for the first item of a display) and
     * buildImpressionQuery renew it; writeTemplate and both analytics senders read the current
     * value.
     */
    private static String impressionId = null;

    // 初期化フラグ
    private static boolean initialized = false;
    /**
     * Set at the start of parseAdData, so repeated calls answer success(null) without parsing;
     * only resetAll clears it.
     */
    private static boolean adDataParsed = false;
    /**
     * Same guard for parseTemplateData; it is also cleared again when parsing the template list
     * throws.
     */
    private static boolean templateDataParsed = false;

    // L-14
    private static String adId = "";
    /**
     * adId (above), ns, self and countryCode hold top-level values of the L-14 response and stay
     * "" when a key is missing. adId goes into link URLs as ad_id_from; the others are only
     * substituted into templates by writeTemplate.
     */
    private static String ns = "";
    private static String self = "";
    /**
     * Only writeTemplate reads this field; AdItem.toJson writes the item's own field of the same
     * name.
     */
    private static String countryCode = "";
    /**
     * Seconds as text. When non-empty it replaces cacheTermSeconds, which sets the CacheStore
     * expiry of both stored responses.
     */
    private static String updateTermFormat = "";

    private static final AdManager INSTANCE = new AdManager();

    /**
     * All members are static; the private constructor keeps INSTANCE the only object.
     */
    private AdManager() {
    }

    /**
     * get BannerDisplay Status
     */

    public static int getBannerStatus(int guestAdModel) {
        // Status 0 means no display. It is also the result when no entry has this model; when
        // several do, the last one in list order wins.
        int bannerStatus = 0;
        for (int i = 0; i < bannerStatusList.size(); i++) {
            if (bannerStatusList.get(i).getAdModel() == guestAdModel) {
                // getStatusForModel returns -1 only for another model, which the check above
                // already rules out.
                bannerStatus = bannerStatusList.get(i).getStatusForModel(guestAdModel);
            }
        }

        return bannerStatus;
    }

    /**
     * get ad_type
     */
    public static int getAdType(int guestAdModel, String guestAdLocation) {
        // 0 is the "no type" answer on which displayBanner and showInterstitial stop; when several
        // settings match the model and location, the last one wins.
        int adType = 0;

        for (int i = 0; i < adModelSettingList.size(); i++) {
            // Each setting answers -1 unless both its model and its location equal the arguments.
            int adTypeTemp = adModelSettingList.get(i).getAdType(guestAdModel, guestAdLocation);
            if (adTypeTemp != -1) {
                adType = adTypeTemp;
            }
        }

        return adType;
    }

    /**
     *
     * 重み付き抽選
     * @param list
     * @param rndNum
     * @param weightTotal
     * @return
     */
    private static int pickWeightedIndex(List<AdItem> list, Random rndNum, int weightTotal) {
        // nextInt needs a positive bound, so a zero or negative total returns -1 without drawing.
        if (weightTotal > 0) {
            // The draw is 0..weightTotal-1. When weightTotal was summed from this same list with
            // the same truncation, the running sum reaches weightTotal by the last item, so some
            // index is returned.
            int random = rndNum.nextInt(weightTotal);
            int weightStart = 0;

            for (int i = 0; i < list.size(); i++) {
                weightStart += (int) (list.get(i).getRate() * 100);
                AppLog.logWithPrefix("########## a" + weightStart);
                // A draw below the cumulative boundary picks the item. With rates 0.3 and 0.7 the
                // weights are 30 and 70 and the draw is 0..99, so 0..29 picks index 0 and 30..99
                // picks index 1; an item of weight 0 is never picked.
                if (weightStart > random) {
                    AppLog.logWithPrefix("########## b " + random);
                    return i;
                }
            }
        }

        // -1 means nothing was picked; drawWeightedAds retries up to 1000 times on it.
        return -1;
    }

    /**
     * 動画インタースティシャルの表示用クエリ文字列を生成する
     * @param guestAdLocation
     * @param guestAdModel
     * @return
     */
    public static String buildImpressionQuery(String guestAdLocation, int guestAdModel, int index) {
        // インプレッションID更新
        refreshImpressionId();

        // 動画リソース適用
        StringBuilder logServiceUrlBuilder = new StringBuilder();
        // index is the interstitial chosen by the caller's draw. getMovieQuery returns null when
        // movie_url has no "movie_url" marker, and the builder appends that as the text "null".
        logServiceUrlBuilder.append(selectedInterstitialAds.get(index).getMovieQuery());
        // The id was renewed just above, so the analytics call that openInterstitialMovie makes
        // after this query reports the same id.
        logServiceUrlBuilder.append("&impression_id=").append(impressionId);
        logServiceUrlBuilder.append("&ad_model=").append(String.valueOf(guestAdModel));
        logServiceUrlBuilder.append("&ad_location=").append(guestAdLocation);
        // getRandomInterstitialFileName draws a new random file name on every call.
        logServiceUrlBuilder.append("&creative_id=").append(selectedInterstitialAds.get(index).getRandomInterstitialFileName());
        // display_number is 1 because this query serves a single ad.
        logServiceUrlBuilder.append("&display_number=").append(String.valueOf(1));
        logServiceUrlBuilder.append("&install_flg=").append(String.valueOf(selectedInterstitialAds.get(index).isInstalled() ? 1 : 0));

        return logServiceUrlBuilder.toString();
    }

    /**
     * ネイティブリンクURLを生成する
     * @param item
     * @param guestAdModel
     * @param guestAdLocation
     * @param displayIndex
     * @param appStart
     * @return
     */
    public static String buildLinkUrl(AdItem item, int guestAdModel, String guestAdLocation, int displayIndex, boolean appStart) {
        // インプレッションID更新 (one id for all items of one display, renewed with its first item)
        if (displayIndex <= 1) {
            refreshImpressionId();
        }

        // Stays "" if URL encoding throws; toJson then writes target_url as JSON null, because
        // quote turns an empty string into null.
        String nativeUrl = "";
        try {

            // パッケージチェック
            boolean isInstall = SdkUtils.isPackageInstalled(item.defaultPackage);

            // メインアプリ→広告主アプリ起動URL
            String mainUrl = "";
            // The installed check picks the endpoint: an installed app gets the app-start URL,
            // otherwise the click-registration URL is used.
            if (isInstall) {
                // インストールされている場合は直接起動
                if (appStart) {
                    mainUrl = mainUrl + ApiEndpointType.RECOMMEND_L6_APP_START_APP.getUrl();
                } else {
                    mainUrl = mainUrl + ApiEndpointType.RECOMMEND_L6_APP_START_APP.getUrl();
                }
            } else {
                // インストールされてない場合はインストール用のリンクを生成
                mainUrl = mainUrl + ApiEndpointType.RECOMMEND_L5_APP_CLICK_REGIST.getUrl();
            }

            // アナリシス記録サブURL
            String subUrl = ApiEndpointType.ANALYSIS_AN3_CLICK_REGIST.getUrl();

            // 引数生成
            String param = "";
            // Each part begins with '&' and its value is appended unencoded; the whole string is
            // encoded once when the native URL is built. With adId "10", item 20 and type 2 the
            // start reads "&ad_id_from=10&ad_id_to=20&is_sdk=1&ad_type=2".
            param = param + "&ad_id_from=" + adId;
            param = param + "&ad_id_to=" + item.adId;
            param = param + "&is_sdk=" + 1;
            param = param + "&ad_type=" + item.adType;
            param = param + "&ad_model=" + guestAdModel;
            param = param + "&system=" + "ad";
            param = param + "&impression_id=" + impressionId;
            param = param + "&ad_location=" + guestAdLocation;
            param = param + "&appli_id_to=" + item.appliId;
            // creative_id is the banner file for type 2, the icon file for type 3 and the
            // interstitial file for any other type. These are the names the latest toJson call
            // chose for this item.
            param = param + "&creative_id=" + ((item.adType == 2) ? item.bannerFileName : ((item.adType == 3) ? item.iconFileName : item.interstitialFileName));
            // displayIndex is the 1-based position given by the caller's loop.
            param = param + "&display_number=" + displayIndex;
            param = param + "&incentive_type=" + item.incentiveType;
            if (isInstall) {
                param = param + "&install_flg=" + 1;
            }
            else {
                param = param + "&install_flg=" + 0;
            }

            // ネイティブURL生成
            nativeUrl = "valdelix://ext-app:80/send?url=" + URLEncoder.encode(mainUrl, "UTF-8") + "&suburl=" + URLEncoder.encode(subUrl, "UTF-8") + URLEncoder.encode(param, "UTF-8");

            // mainUrl and subUrl are encoded separately, but param is encoded and appended
            // directly after subUrl. Its ampersands therefore become %26, and the parameters
            // travel inside the suburl value rather than as separate parameters of the native URL.
            AppLog.logWithPrefix("Create Link URL : " + nativeUrl);
            AppLog.logWithPrefix("Create Link MAIN : " + mainUrl);
            AppLog.logWithPrefix("Create Link SUB : " + subUrl);
            AppLog.logWithPrefix("Create Link PARAM : " + param);

        } catch (UnsupportedEncodingException e) {
            AppLog.logWithPrefix("########## Error : URL Encord Error. ##########");
            AppLog.logException(e);
        }

        // Returns "" when encoding failed.
        return nativeUrl;
    }

    /**
     * 広告を抽選する(バナー、リコメンド)
     * @param adType
     * @param isMultiSelect
     * @return
     */
    public static List<AdItem> drawAds(int adType, boolean isMultiSelect) {
        // Returns null, not an empty list, on an unknown type, on no candidates and when fewer
        // than adNum ads were drawn; displayBanner treats null as nothing to show.
        List<AdItem> resultList = new ArrayList<AdItem>();
        List<AdItem> typeList = new ArrayList<AdItem>();

        // ad_type チェック
        if (adType != 2 && adType != 3 && adType != 5 && adType != 1 && adType != 4) {
            AppLog.logWithPrefix("########## Error : Not Match ad_type ");
            return null;
        }

        // ad_type のリスト作成
        for (int i = 0; i < adList.size(); i++) {
            // tryDisplayAtTime(true) lets installed apps through, so only the date window filters
            // here. With isMultiSelect false, only ads of the banner format with targetingDispFlg
            // 1 qualify, so any other type ends with no candidates and null.
            if (adList.get(i).tryDisplayAtTime(true) && adList.get(i).getAdType() == adType &&
                (isMultiSelect || (!isMultiSelect && adType == AdFormat.BANNER.getValue() && adList.get(i).targetingDispFlg == 1))) {
                typeList.add(adList.get(i));
            }
        }

        if (typeList.size() <= 0) {
            AppLog.logWithPrefix("########## Error : Not Match ad_type list num : ad_type = " + adType);
            AppLog.logWithPrefix("########## Error : Not Match ad_type list num : num = " + typeList.size());
            return null;
        }

        int adNum = 1;
        Random rnum = new Random();

        // Banner: one ad. Every candidate already has this type, so the first random draw succeeds
        // and the 1000-try loop ends at once. The pick is also kept in selectedRecommendAds for
        // sendAdDisplayData.
        if (adType == AdFormat.BANNER.getValue()) {
            adNum = 1;
            selectedRecommendAds.clear();
            for (int i = 0; i < 1000; i++) {
                int randomNum = rnum.nextInt(typeList.size());
                AppLog.logWithPrefix("########## idxcout:= " + randomNum);
                if (typeList.get(randomNum).getAdType() == adType) {
                    resultList.add(typeList.get(randomNum));
                    selectedRecommendAds.add(typeList.get(randomNum));
                    break;
                }
            }
        }
        else if (adType == 3) {
            // Type 3 takes up to four distinct ads: 6 candidates give adNum 4 and 2 candidates
            // give 2.
            adNum = (typeList.size() < 4) ? typeList.size() : 4;
            // Rebuilt on each call so that sendAdDisplayData reports exactly this result.
            selectedBannerAds.clear();

            int i = 0;
            for (i = 0; i < 1000; i++) {
                int randomNum = rnum.nextInt(typeList.size());
                if (typeList.get(randomNum).getAdType() == adType) {
                    // Ads are compared by ad id, so two entries with the same id count once.
                    boolean sameItem = false;
                    for (int k = 0; k < resultList.size(); k++) {
                        if (resultList.get(k).getAdId() == typeList.get(randomNum).getAdId()) {
                            sameItem = true;
                        }
                    }

                    if (!sameItem) {
                        resultList.add(typeList.get(randomNum));
                        selectedBannerAds.add(typeList.get(randomNum));
                    }

                    if (resultList.size() >= adNum) {
                        break;
                    }
                }
            }

            // Fallback after 1000 draws without reaching adNum: the first adNum candidates replace
            // whatever was drawn.
            if (i >= 1000) {
                // 念のため、排除
                resultList.clear();
                selectedBannerAds.clear();
                for (int k = 0; k < typeList.size(); k++) {
                    if (k < adNum) {
                        resultList.add(typeList.get(k));
                        selectedBannerAds.add(typeList.get(k));
                    }
                }
            }
        }
        else if (adType == AdFormat.INTERSTITIAL.getValue()) {
            adNum = 4;
        }
        else if (adType == 1) {
            adNum = 4;
        }
        else if (adType == 4) {
            adNum = 4;
        }

        if (resultList.size() < adNum) {
            AppLog.logWithPrefix("########## Error : Lottery Count Over ");
            return null;
        }

        return resultList;
    }

    /**
     * 初期化されたことを伝える
     */
    public static void setInitialized() {
        // Only sets the flag. While it is set, loadLotteryData restores nothing; resetAll clears
        // it.
        initialized = true;
    }

    /**
     * ネイティブAD：エリア表示用データ送信
     * @param adType
     * @param guestAdModel
     * @param guestAdLocation
     */
    public static void sendAdDisplayData(int adType, int guestAdModel, String guestAdLocation) {
        // データ準備
        List<String> lstAppliId = new ArrayList<String>();
        // The four lists are filled in step, one entry per selected ad, and passed together to
        // AnalysisTracker.showOwnAd.
        List<String> lstFileName = new ArrayList<String>();
        List<String> lstIncentiveType = new ArrayList<String>();
        List<String> lstInstallFlg = new ArrayList<String>();

        String fileName = "";
        // Only types 2 and 3 are reported, any other type is just logged. The ads reported are
        // those of the latest draw, not ones passed in.
        if (adType == 2 || adType == 3) {
            // アナリシス
            ResultListener listener = new ResultListener() {

                @Override
                public void onSuccess(Object result) {

                }

                @Override
                public void onError(Throwable e) {

                }
            };

            // The request carries ad_type once and one ad_id_list[] pair per selected ad; two ads
            // give ad_type plus two ad_id_list[] entries.
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("ad_type", String.valueOf(adType)));

            // The response only affects the log.
            JsonResponseHandler httpResponseHandler = new JsonResponseHandler() {
                @Override
                protected void onSuccess(JSONObject jsonObject) {
                    try {
                        // Only this exact error_code string counts as success; the body is
                        // pretty-printed to the log either way.
                        if ("100000000".equals(jsonObject.getString("error_code"))) {
                            AppLog.logWithPrefix("########## Success : L-12 Success. ##########");
                            AppLog.logWithPrefix("" + jsonObject.toString(4));
                        }
                        else {
                            AppLog.logWithPrefix("########## Error 1 : L-12 Error. ##########");
                            AppLog.logWithPrefix("" + jsonObject.toString(4));
                        }
                    } catch (JSONException e) {
                        AppLog.logWithPrefix("########## Error 2 : L-12 Error. ##########");
                        AppLog.logException(e);
                    }
                }

                @Override
                protected void onFailure(Throwable e, JSONObject errorResponse) {
                    AppLog.logWithPrefix("########## Error 3 : L-12 Error. ##########");
                    AppLog.logWithPrefix("" + errorResponse);
                    AppLog.logException(e);

                }
            };

            // The banner format reads selectedRecommendAds, set by the banner branch of drawAds or
            // drawWeightedAds, and reports each ad's banner file name.
            if (adType == AdFormat.BANNER.getValue()) {
                for (int i = 0; i < selectedRecommendAds.size(); i++) {
                    lstAppliId.add(String.valueOf(selectedRecommendAds.get(i).appliId));
                    try {
                        // File names are URL-encoded before they go to analytics.
                        fileName = URLEncoder.encode(selectedRecommendAds.get(i).bannerFileName, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    lstFileName.add(fileName);
                    lstIncentiveType.add(selectedRecommendAds.get(i).incentiveType);
                    lstInstallFlg.add(selectedRecommendAds.get(i).isInstalled() ? "1" : "0");

                    // L-12連携
                    params.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(selectedRecommendAds.get(i).adId)));
                }
            }
            else if (adType == 3) {
                // Type 3 reads selectedBannerAds and reports icon file names instead.
                for (int i = 0; i < selectedBannerAds.size(); i++) {
                    lstAppliId.add(String.valueOf(selectedBannerAds.get(i).appliId));
                    try {
                        fileName = URLEncoder.encode(selectedBannerAds.get(i).iconFileName, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    lstFileName.add(fileName);
                    lstIncentiveType.add(selectedBannerAds.get(i).incentiveType);
                    lstInstallFlg.add(selectedBannerAds.get(i).isInstalled() ? "1" : "0");

                    // L-12連携
                    params.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(selectedBannerAds.get(i).adId)));
                }
            }

            // L-12呼び出し
            ApiClient.create(AdType.SDK_RECOMMEND).post(ApiEndpointType.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), params, httpResponseHandler);

            // アナリシス発行
            AnalysisTracker.showOwnAd(AdType.SDK_RECOMMEND, "ad", adType, impressionId, guestAdModel, guestAdLocation, lstAppliId, lstFileName, lstIncentiveType, lstInstallFlg, listener);
        } else {
            AppLog.logWithPrefix("-- sendAdAreaDisplayData -- ad_type error : No macth type = " + adType);
        }
    }

    /**
     * バナー表示
     * @param guestAdModel
     * @param guestAdLocation
     * @param position
     * @param listener
     */
    public static void displayBanner(int guestAdModel, String guestAdLocation, AdPosition position, ResultListener listener) {
        // 表示ステータス確認
        int bannerStatus = AdManager.getBannerStatus(guestAdModel);

        // 表示不可
        if (bannerStatus == 0) {
            // No display is reported as success with an empty path, not as an error; the other
            // early exits below do the same.
            AppLog.logWithPrefix("########## Error : Not Match BannerDisplay Status. ad_model = " + guestAdModel);
            listener.onSuccess("");
            return;
        }

        // ad_typeを取得
        int adType = AdManager.getAdType(guestAdModel, guestAdLocation);

        if (adType == 0) {
            AppLog.logWithPrefix("########## Error : Not Match ad_type. ad_model = " + guestAdModel);
            listener.onSuccess("");
            return;
        }

        // Four paths fill itemList. Targeting off draws from all candidates. Targeting on with a
        // passed rate check draws all candidates plainly or by weight, per useRateFlg. A failed
        // rate check still draws, but only from banner ads with targetingDispFlg 1.
        List<AdItem> itemList = null;

        // 抽選ロジック
        if (targetingInfo.getTargetingFlg() == 0) {
            AppLog.logWithPrefix("########## Invalid Targeting Flg ");
            itemList = AdManager.drawAds(adType, true);
        } else {
            // passesRateCheck draws its own random number, so its answer can differ between calls.
            boolean passedRateCheck = AdManager.passesRateCheck(adType); // あたり判定
            if (passedRateCheck) {
                if (recommendInfo.getUseRateFlg() == 0) {
                    itemList = AdManager.drawAds(adType, passedRateCheck);
                } else {
                    itemList = AdManager.drawWeightedAds(adType); // 重み付け抽選へ
                }
            } else {
                itemList = AdManager.drawAds(adType, passedRateCheck);
            }
        }

        // null covers every failure of the draw methods.
        if (itemList == null) {
            AppLog.logWithPrefix("########## Error : Not Match ad_type to list. ad_model = " + guestAdModel);
            listener.onSuccess("");
            return;
        }

        // テンプレート選定
        String templateFilename = AdManager.findTemplateFile(adType);

        // Json文字列生成
        String json = "[";
        // Items are joined into a JSON array in draw order. Display index i + 1 makes the first
        // item renew the impression id inside toJson before the other items, the template and the
        // analytics use it.
        for (int i = 0; i < itemList.size(); i++) {
            if (i >= 1) {
                json = json + ",";
            }

            // toJson also picks this item's random creative and stores the file names that
            // sendAdDisplayData reports below.
            json = json + itemList.get(i).toJson(guestAdModel, guestAdLocation, (i + 1), true);
        }
        // After the array is closed, the template is written and the caller gets the file URL of
        // the written copy (prefixed "_"). Then display analytics are sent and the lottery state
        // is saved. writeTemplate must run before the path is handed out, because that path names
        // its output.
        json = json + "]";

        // テンプレートに広告データを書き込む
        AdManager.writeTemplate(templateFilename, json, position, guestAdModel, guestAdLocation);

        // 広告パスを代入
        String bannerPath = "file://" + CacheManager.getCacheDir() + "/_" + templateFilename;
        // WebView表示
        listener.onSuccess(bannerPath);

        // アナリシス発行
        AdManager.sendAdDisplayData(adType, guestAdModel, guestAdLocation);

        // LocalStore
        AdManager.saveLotteryData();
    }

    /**
     * テンプレートHTMLを生成する
     * @param templateFilename
     * @param json
     * @param position
     * @param guestAdModel
     * @param guestAdLocation
     */
    public static void writeTemplate(String templateFilename, String json, AdPosition position, int guestAdModel, String guestAdLocation) {
        // テンプレートとリソース取得
        String filePath = CacheManager.getCacheDir() + "/" + templateFilename;
        // With an empty templateFilename, which findTemplateFile returns when nothing matches, the
        // path names the cache directory itself and fails the html check below, so nothing is
        // written.
        File templateFile = new File(filePath);
        String html = "";

        // テンプレートが存在した場合
        if (templateFile != null && templateFile.exists()) {
            // テンプレート置き換え
            if (filePath.endsWith("html")) {
                // Reading and writing both use the platform default charset. Lines are rejoined
                // with \r\n whatever their original ending.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(templateFile)))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append("\r\n");
                    }

                    html = sb.toString();

                    // 置換ファイルパスを指定
                    html = html.replaceAll("\\[\\[SDK_PATH\\]\\]", "file://" + CacheManager.getCacheDir());
                    // This and the later replacements, except SDK_APPS, pass their values to
                    // replaceAll unquoted, so a '$' or backslash in a value is read as replacement
                    // syntax.
                    html = html.replaceAll("\\[\\[BASE_URL\\]\\]", AppSettings.getEnvironment().getBaseUrl());

                    // 広告データを代入
                    if (json != null) {
                        // JSON化
                        String jsonParam = "";
                        jsonParam = json;
                        // CRLF is folded to LF first so that each line break becomes one \n
                        // escape: "a\r\nb" ends as a, backslash, n, b rather than with two
                        // escapes.
                        jsonParam = jsonParam.replaceAll("\r\n", "\n");
                        // The four backslashes give one literal backslash followed by n after
                        // regex replacement.
                        jsonParam = jsonParam.replaceAll("[\n\r]", "\\\\n");

                        // スクリプトに書き込み
                        // The JSON goes in literally, backslashes and '$' included.
                        html = html.replaceAll("\\[\\[SDK_APPS\\]\\]", Matcher.quoteReplacement(jsonParam));
                    }

                    // A missing position falls back to 1.
                    if (position != null) {
                        html = html.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(position.getValue()));
                    } else {
                        html = html.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(1));
                    }

                    // applinkEnv
                    String applinkEnv = "release";
                    // RELEASE maps to release, DEVELOP to develop, STAGING to staging, and any
                    // other environment to sandbox.
                    if (AppSettings.getEnvironment() == AdEnvironment.RELEASE) {
                        applinkEnv = "release";
                    } else {
                        applinkEnv = "sandbox";
                    }
                    if (AppSettings.getEnvironment() == AdEnvironment.DEVELOP) {
                        applinkEnv = "develop";
                    }
                    if (AppSettings.getEnvironment() == AdEnvironment.STAGING) {
                        applinkEnv = "staging";
                    }
                    html = html.replaceAll("\\[\\[APPLILINK_ENV\\]\\]", applinkEnv);
                    html = html.replaceAll("\\[\\[COUNTRY_CODE\\]\\]", countryCode);

                    // This is the id that the first item's toJson renewed.
                    html = html.replaceAll("\\[\\[IMPRESSION_ID\\]\\]", impressionId); // インプレッションID
                    html = html.replaceAll("\\[\\[NS\\]\\]", ns);
                    html = html.replaceAll("\\[\\[AD_MODEL\\]\\]", String.valueOf(guestAdModel));
                    html = html.replaceAll("\\[\\[AD_LOCATION\\]\\]", guestAdLocation);
                    html = html.replaceAll("\\[\\[SELF\\]\\]", self);

                    // テンプレートファイル書き込み
                    try {
                        // Output goes to a copy with a leading "_", so banner.html becomes
                        // _banner.html and the template itself stays unchanged for the next
                        // display.
                        String replaceFilePath = CacheManager.getCacheDir() + "/_" + templateFilename;
                        File repFile = new File(replaceFilePath);

                        // Any older copy is deleted before the new one is written.
                        if (repFile.exists()) {
                            repFile.delete();
                        }

                        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(replaceFilePath))) {
                            writer.write(html);

                            // 書き込み完了
                            writer.flush();
                        }

                        // When CacheManager.isUnsupported() is true, the file is also passed to
                        // the media scanner, whose callback does nothing.
                        if (CacheManager.isUnsupported()) {
                            MediaScannerConnection.scanFile(AppSettings.getContext(), new String[]{replaceFilePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                        }

                        AppLog.logWithPrefix("Template size : " + html.length());
                        AppLog.logWithPrefix("Template Replace ok : " + replaceFilePath);
                    } catch (FileNotFoundException e) {
                        // Failures in this method are only logged; callers build and hand out the
                        // output path regardless.
                        AppLog.logWithPrefix("########## Replace Write Error : File Not Found. ##########");
                        AppLog.logException(e);
                    } catch (IOException e) {
                        AppLog.logWithPrefix("########## Replace Write Error : File IO Error. ##########");
                        AppLog.logException(e);
                    }
                } catch (FileNotFoundException e) {
                    AppLog.logWithPrefix("########## Replace Error : File Not Found. ##########");
                    AppLog.logException(e);
                } catch (IOException e) {
                    AppLog.logWithPrefix("########## Replace Error : File IO Error. ##########");
                    AppLog.logException(e);
                }
            }
        }
    }

    /**
     * ファイルダウンロード
     * @param keyUrl
     * @param fileKeyPath
     * @param callback
     */
    public static void downloadFile(String keyUrl, String fileKeyPath, CacheManager.CacheCallback callback) {
        // Cache Manager初期化
        CacheManager.initialize();
        // CacheManager.initialize() runs on every call. When no instance exists afterwards, the
        // callback gets an unexpected-error exception at once instead of a download.
        if (CacheManager.getInstance() != null) {
            CacheManager.fetchInBackground(keyUrl, fileKeyPath, callback);
        } else {
            AppLog.logWithPrefix("########## StorageFileManager not Initialize. ##########");
            callback.onError(keyUrl, new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
        }
    }

    /**
     * インタースティシャル：表示データ送信
     * @param guestAdLocation
     * @param adItem
     * @param interstitialSpec
     */
    public static void sendInterstitialDisplayData(String guestAdLocation, AdItem adItem, InterstitialSpec interstitialSpec) {
        // データ準備
        List<String> lstAppliId = new ArrayList<String>();
        List<String> lstFileName = new ArrayList<String>();
        List<String> lstIncentiveType = new ArrayList<String>();
        List<String> lstInstallFlg = new ArrayList<String>();

        // Nothing is sent unless a draw has filled the selected interstitial lists, even though
        // the ad and spec come in as arguments.
        if (selectedInterstitialAds.size() <= 0 || selectedInterstitialSpecs.size() <= 0) {
            AppLog.logWithPrefix("-- sendInterstitialDisplayData -- ad_type_5 error : List = "
                    + selectedInterstitialAds.size() + "spec = " + selectedInterstitialSpecs.size());
            return;
        }

        // A null ad or spec also ends without sending; a candidate with no matching spec reaches
        // this point with a null spec.
        if (adItem == null || interstitialSpec == null) {
            AppLog.logWithPrefix("-- sendInterstitialDisplayData -- ad_type_5 error");
            return;
        }

        lstAppliId.add(adItem.appliId);
        String fileName = "";
        try {
            // Movie ads report their poster URL, other ads their interstitial file name, both
            // URL-encoded.
            fileName = URLEncoder.encode(
                    ((adItem.isMovieAd()) ? adItem.posterUrlRect : adItem.interstitialFileName),
                    "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        lstFileName.add(fileName);
        lstIncentiveType.add(adItem.incentiveType);
        lstInstallFlg.add(adItem.isInstalled() ? "1" : "0");

        // The analytics result is ignored. Both the ad type and the ad model are sent as 5 in this
        // report.
        ResultListener listener = new ResultListener() {

            @Override
            public void onSuccess(Object result) {

            }

            @Override
            public void onError(Throwable e) {

            }
        };

        // アナリシス発行
        AnalysisTracker.showOwnAd(AdType.SDK_RECOMMEND, "ad", 5, impressionId, 5, guestAdLocation, lstAppliId, lstFileName, lstIncentiveType, lstInstallFlg, listener);
    }

    /**
     * インタースティシャル表示リソースダウンロード & HTMLテンプレート処理
     * @param guestAdLocation
     * @param guestResultListner
     * @param position
     */
    public static void showInterstitial(final String guestAdLocation, ResultListener guestResultListner, final AdPosition position) {
        // 表示ステータス確認
        int bannerStatus = AdManager.getBannerStatus(AdAreaType.INTERSTITIAL.getAdModel());

        // 表示不可
        if (bannerStatus == 0) {
            // Status 0, like the other non-display exits, returns an empty path through onSuccess;
            // frequency and missing-ad failures below use onError instead.
            AppLog.logWithPrefix("########## Error : Not Match ad_type. ad_model = " + 5);
            guestResultListner.onSuccess("");
            return;
        }

        // ad_typeを取得
        int adType = AdManager.getAdType(AdAreaType.INTERSTITIAL.getAdModel(), guestAdLocation);

        if (adType == 0) {
            AppLog.logWithPrefix("########## Error : Not Match ad_type. ad_model = " + 5);
            guestResultListner.onSuccess("");
            return;
        }

        // index is the winner's position in selectedInterstitialAds; every path that reaches the
        // downloads assigns it.
        List<AdItem> itemList = new ArrayList<AdItem>();
        final int index;

        // 抽選ロジック
        if (targetingInfo.getTargetingFlg() == 0) {
            // Targeting off: the location's frequency counter decides first, then selectAdIndex
            // draws by priority. A -1 leaves itemList empty and ends in a parameter error.
            AppLog.logWithPrefix("########## Invalid Targeting Flg ");
            if (AdManager.isLotteryAllowed(guestAdLocation)) {
                index = AdManager.selectAdIndex(adType);
                if (index >= 0) {
                    itemList.add(selectedInterstitialAds.get(index));
                }
            } else {
                // The frequency check has already advanced the location counters, so they are
                // saved even though nothing is shown.
                AppLog.logWithPrefix("########## Error : Lottery ad_location None = " + guestAdLocation);
                guestResultListner.onError(new ValdelixException(ErrorCode.VALDELIX_FREQUENCY_ZERO));

                // LocalStore
                AdManager.saveLotteryData();
                return;
            }
        } else {
            // Targeting on: a failed rate check ends with an empty path. A passed one uses the
            // same frequency-then-priority draw, or the weighted draw when useRateFlg is set.
            boolean passedRateCheck = AdManager.passesRateCheck(adType);
            if (passedRateCheck) {
                if (recommendInfo.getUseRateFlg() == 0) {
                    if (AdManager.isLotteryAllowed(guestAdLocation)) {
                        index = AdManager.selectAdIndex(adType);
                        if (index >= 0) {
                            itemList.add(selectedInterstitialAds.get(index));
                        }
                    } else {
                        AppLog.logWithPrefix("########## Error : Lottery ad_location None = " + guestAdLocation);
                        guestResultListner.onError(new ValdelixException(ErrorCode.VALDELIX_FREQUENCY_ZERO));

                        // LocalStore
                        AdManager.saveLotteryData();
                        return;
                    }
                } else {
                    // The weighted path skips the location frequency check. drawWeightedAds leaves
                    // its one winner at position 0 of selectedInterstitialAds, hence index 0.
                    itemList = AdManager.drawWeightedAds(adType);
                    index = 0;
                }
            }
            else {
                AppLog.logWithPrefix("########## Error : Invalid Targeting Display Flg ");
                guestResultListner.onSuccess("");
                return;
            }
        }

        // drawWeightedAds returns null when nothing was drawn.
        if (itemList == null || itemList.size() <= 0) {
            AppLog.logWithPrefix("########## Error : No Match list. ");
            guestResultListner.onError(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }

        // インプレッション
        AppLog.logWithPrefix("Create Native URL:" + "");

        // L-12連携
        final List<BasicNameValuePair> lastNameValuePairs = new ArrayList<BasicNameValuePair>();
        // The L-12 request names only the winning ad.
        lastNameValuePairs.add(new BasicNameValuePair("ad_type", String.valueOf(selectedInterstitialAds.get(index).adType)));
        lastNameValuePairs.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(selectedInterstitialAds.get(index).adId)));

        final JsonResponseHandler httpResponseHandler = new JsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                try {
                    if ("100000000".equals(jsonObject.getString("error_code"))) {
                        AppLog.logWithPrefix("########## Success : L-12 Success. ##########");
                        AppLog.logWithPrefix("" + jsonObject.toString(4));
                    }
                    else {
                        AppLog.logWithPrefix("########## Error 1 : L-12 Error. ##########");
                        AppLog.logWithPrefix("" + jsonObject.toString(4));
                    }
                } catch (JSONException e) {
                    AppLog.logWithPrefix("########## Error 2 : L-12 Error. ##########");
                    AppLog.logException(e);
                }
            }

            @Override
            protected void onFailure(Throwable e, JSONObject errorResponse) {
                AppLog.logWithPrefix("########## Error 3 : L-12 Error. ##########");
                AppLog.logWithPrefix("" + errorResponse);
                AppLog.logException(e);
            }
        };

        // Json文字列生成
        String json = "[";
        // toJson renews the impression id and picks this ad's random interstitial image.
        // itemList.get(0) is the same object as selectedInterstitialAds.get(index), so the image
        // downloaded below is the one named in the JSON.
        json = json + itemList.get(0).toJson(AdAreaType.INTERSTITIAL.getAdModel(), guestAdLocation, 1, true);
        json = json + "]";

        // Kept final so that the download callbacks can use it.
        final String itemsJson = json;

        // jsonからHTML文字列を作成する。
        // テンプレートとリソースファイル取得
        final CacheManager.CacheCallback callback = new CacheManager.CacheCallback() {
            // Runs after the second download. A failure still reports success, with an empty path.
            @Override
            public void onError(String keyUrl, Exception ex) {
                AppLog.logWithPrefix("getFile Failed : " + keyUrl);
                guestResultListner.onSuccess("");
                return;
            }

            @Override
            public void onSuccess(String keyUrl, String fileKeyPath) {
                // On success the template is filled and the path handed out before the L-12 post,
                // the analytics and the lottery save. These read selectedInterstitialAds and index
                // when the download finishes, not when it started.
                AppLog.logWithPrefix("getFile OK URL : " + keyUrl);
                AppLog.logWithPrefix("getFile OK LOCAL : " + fileKeyPath);

                // テンプレート選定
                String templateFilename = AdManager.findTemplateFile(AdFormat.INTERSTITIAL.getValue());

                // テンプレートに広告データを書き込む
                AdManager.writeTemplate(templateFilename, itemsJson, position, AdAreaType.INTERSTITIAL.getAdModel(), guestAdLocation);

                // 広告パスを代入
                String bannerPath = "file://" + CacheManager.getCacheDir() + "/_" + templateFilename;
                // WebView表示
                guestResultListner.onSuccess(bannerPath);

                // L-12連携
                ApiClient.create(AdType.SDK_RECOMMEND).post(ApiEndpointType.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), lastNameValuePairs, httpResponseHandler);

                // アナリシス発行
                AdManager.sendInterstitialDisplayData(guestAdLocation, selectedInterstitialAds.get(index), selectedInterstitialSpecs.get(index));

                // LocalStore
                AdManager.saveLotteryData();
            }
        };

        // リスト0のリソースのみ取得する
        final CacheManager.CacheCallback fileCallback = new CacheManager.CacheCallback() {
            // Runs after the first download. It then fetches the same URL into the same res/ path
            // again, with callback as the final step.
            @Override
            public void onError(String keyUrl, Exception ex) {
                AppLog.logWithPrefix("getFile Failed : " + keyUrl);
                guestResultListner.onSuccess("");
                return;
            }

            @Override
            public void onSuccess(String keyUrl, String fileKeyPath) {
                AppLog.logWithPrefix("getFile OK URL : " + keyUrl);
                AppLog.logWithPrefix("getFile OK LOCAL : " + fileKeyPath);

                // テンプレートとリソース
                String fileUrl = selectedInterstitialAds.get(index).interstitialBannerUrl;
                // The local path is res/ plus the file name toJson picked.
                String filePath = "res/" + selectedInterstitialAds.get(index).interstitialFileName;

                AdManager.downloadFile(fileUrl, filePath, callback);
            }
        };

        // 画像リソース取得
        AdManager.downloadFile(selectedInterstitialAds.get(index).interstitialBannerUrl, "res/" + selectedInterstitialAds.get(index).interstitialFileName, fileCallback);
    }

    /**
     * テンプレートファイルダウンロード
     * @param template
     */
    public static void downloadTemplate(final TemplateFile template) {
        // 画像保存
        CacheManager.initialize();

        // Each TemplateFile moves NOT_DOWNLOAD → NOW_DOWNLOAD → DOWNLOADED. Only a NOT_DOWNLOAD
        // file starts a fetch, so repeated calls on the same object while it is loading or loaded
        // do nothing.
        if (CacheManager.getInstance() != null) {
            if (template.getStatus() != TemplateFile.DownloadStatus.NOT_DOWNLOAD) {
                AppLog.logWithPrefix("########## getTemplateFile Status" + template.getStatus().code + " . ##########");
            } else {
                // Marked before the fetch starts, so a second call made meanwhile is skipped.
                template.setStatus(TemplateFile.DownloadStatus.NOW_DOWNLOAD);
                CacheManager.fetchInBackground(template.getUrl(), template.getPath(), new CacheManager.CacheCallback() {
                    @Override
                    public void onError(String keyUrl, Exception ex) {
                        AppLog.logWithPrefix("getFile Failed : " + keyUrl);
                        // 失敗時ステータスを戻す
                        template.setStatus(TemplateFile.DownloadStatus.NOT_DOWNLOAD);
                    }

                    @Override
                    public void onSuccess(String keyUrl, String fileKeyPath) {
                        AppLog.logWithPrefix("getFile OK URL : " + keyUrl);
                        AppLog.logWithPrefix("getFile OK LOCAL : " + fileKeyPath);
                        // ステータス設定
                        template.setStatus(TemplateFile.DownloadStatus.DOWNLOADED);
                    }
                });
            }
        } else {
            // Without a CacheManager instance the status stays NOT_DOWNLOAD, and nobody is told.
            AppLog.logWithPrefix("########## StorageFileManager not Initialize. ##########");
        }
    }

    /**
     * L-14 データ解析
     * @param jsonObject
     * @param listener
     */
    public static void parseAdData(JSONObject jsonObject, ResultListener listener) {
        // A null object reports an error without touching the parsed flag.
        if (jsonObject == null) {
            AppLog.logWithPrefix("########## Error : parase L-14 jsonObject is null. ##########");
            listener.onError(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
            return;
        }

        // A second call after a parse, complete or not, succeeds with null and parses nothing;
        // resetAll reopens it.
        if (adDataParsed) {
            AppLog.logWithPrefix("########## parase L-14 jsonObject is parsed. ##########");
            listener.onSuccess(null);
            return;
        }

        // The flag is set before parsing, so after a JSON failure below it is resetAll that clears
        // it again.
        adDataParsed = true;

        try {
            // データ解析
            AppLog.logWithPrefix("########## parase L-14 jsonObject start. ##########");

            // Top-level values are optional; missing ones keep their current values.
            if (jsonObject.has("ad_id")) {
                adId = jsonObject.getString("ad_id");
            }

            if (jsonObject.has("NS")) {
                ns = jsonObject.getString("NS");
            }

            if (jsonObject.has("self")) {
                self = jsonObject.getString("self");
            }

            if (jsonObject.has("country_code")) {
                countryCode = jsonObject.getString("country_code");
            }

            if (jsonObject.has("update_term_format_second")) {
                updateTermFormat = jsonObject.getString("update_term_format_second");
            }

            AppLog.logWithPrefix("########## parase L-14 update_term_format_second: " + updateTermFormat);
            // A non-empty update_term_format_second replaces the term in seconds for CacheStore
            // and CacheManager, so "3600" gives one hour. It is read before the store below, so
            // this response is kept for the new term.
            if (!TextUtils.isEmpty(updateTermFormat)) {
                AppLog.logWithPrefix("########## CACHE TERM IN SECOND: " + updateTermFormat);
                cacheTermSeconds = Long.valueOf(updateTermFormat).longValue();
                CacheManager.setExpirySeconds(cacheTermSeconds);
            }

            // LocalStore（データ保存）
            CacheStore.put("responseaddata_L14", jsonObject, cacheTermSeconds);

            // データ：狭義の広告情報
            JSONArray list = jsonObject.getJSONArray("list");
            // getJSONArray and getJSONObject throw JSONException for a missing key, which leads to
            // the catch block and resetAll.
            if (list != null) {
                AppLog.logWithPrefix("--------------------- list jsonObject ---------------------");
                for (int i = 0; i < list.length(); i++) {
                    AdManager.AdItem item = new AdManager.AdItem();
                    // Items whose own parse fails are skipped; the rest are appended to whatever
                    // the list already holds.
                    if (item.parse(list.getJSONObject(i))) {
                        adList.add(item);
                    }
                }
            } else {
                AppLog.logWithPrefix("########## Error : parase L-14 jsonObject no list error. ##########");
                listener.onError(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                return;
            }

            // データ：ad_type選択
            JSONArray adModelSettingList = jsonObject.getJSONArray("ad_model_setting_list");
            // This local array shadows the static field of the same name, hence the AdManager.
            // prefix when adding.
            if (adModelSettingList != null) {
                AppLog.logWithPrefix("--------------------- admodel jsonObject ---------------------");
                for (int i = 0; i < adModelSettingList.length(); i++) {
                    AdModelSetting item = new AdModelSetting();
                    if (item.parse(adModelSettingList.getJSONObject(i))) {
                        AdManager.adModelSettingList.add(item);
                    }
                }
            } else {
                AppLog.logWithPrefix("########## Error : parase L-14 jsonObject no ad_model_setting_list error. ##########");
                listener.onError(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                return;
            }

            // データ：インタースティシャル広告表示制限
            JSONObject interstitialSpecList = jsonObject.getJSONObject("interstitial_spec_list");
            // The spec object holds two arrays: display limits per ad and frequency specs per
            // location.
            if (interstitialSpecList != null) {
                AppLog.logWithPrefix("--------------------- spec jsonObject ---------------------");
                JSONArray specList = interstitialSpecList.getJSONArray("ad_display_spec");
                if (specList != null) {
                    for (int i = 0; i < specList.length(); i++) {
                        AdManager.InterstitialSpec item = new AdManager.InterstitialSpec();
                        if (item.parse(specList.getJSONObject(i))) {
                            AdManager.interstitialSpecList.add(item);
                        }
                    }
                } else {
                    AppLog.logWithPrefix("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
                    listener.onError(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                    return;
                }

                AppLog.logWithPrefix("--------------------- location spec jsonObject ---------------------");
                JSONArray locationList = interstitialSpecList.getJSONArray("ad_location_display_spec");
                if (locationList != null) {
                    for (int i = 0; i < locationList.length(); i++) {
                        AdManager.LocationSpec item = new AdManager.LocationSpec();
                        if (item.parse(locationList.getJSONObject(i))) {
                            locationSpecList.add(item);
                        }
                    }
                } else {
                    AppLog.logWithPrefix("########## Error : parase L-14 jsonObject no ad_location_display_spec error. ##########");
                    listener.onError(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                    return;
                }
            } else {
                AppLog.logWithPrefix("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
                listener.onError(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                return;
            }

            AppLog.logWithPrefix("--------------------- recommend_info jsonObject ---------------------");
            JSONObject recommendInfo = jsonObject.getJSONObject("recommend_info");
            // These locals also shadow the static fields, so the parse writes into
            // AdManager.recommendInfo and AdManager.targetingInfo.
            if (recommendInfo != null) {
                AdManager.recommendInfo.parse(recommendInfo);
            } else {
                AppLog.logWithPrefix("########## Error : parase L-14 jsonObject no recommend_info inferror. ##########");
                listener.onError(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                return;
            }

            AppLog.logWithPrefix("--------------------- targeting_info jsonObject ---------------------");
            JSONObject targetingInfo = jsonObject.getJSONObject("targeting_info");
            if (targetingInfo != null) {
                AdManager.targetingInfo.parse(targetingInfo);
            } else {
                AppLog.logWithPrefix("########## Error : parase L-14 jsonObject no targeting_info inferror. ##########");
                listener.onError(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                return;
            }

            // データ：バナー表示フラグ
            JSONArray bannerList = jsonObject.getJSONArray("banner_display_status_list");
            if (bannerList != null) {
                AppLog.logWithPrefix("--------------------- banner jsonObject ---------------------");
                for (int i = 0; i < bannerList.length(); i++) {
                    AdManager.BannerStatus item = new AdManager.BannerStatus();
                    if (item.parse(bannerList.getJSONObject(i))) {
                        bannerStatusList.add(item);
                    }
                }
            } else {
                AppLog.logWithPrefix("########## Error : parase L-14 jsonObject no banner_display_status_list error. ##########");
                listener.onError(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                return;
            }

            // データ解析完了
            AppLog.logWithPrefix("########## parase L-14 jsonObject end. ##########");

            // Image downloads start before the listener hears of success. downloadBannerResources
            // also sorts the spec list by priority.
            AdManager.downloadBannerResources();
            listener.onSuccess(jsonObject);

        } catch (JSONException e) {
            // On a JSON failure, resetAll drops everything parsed so far, deletes the cache folder
            // and clears the parsed flags.
            AppLog.logWithPrefix("########## Error : parase L-14 jsonObject error. ##########");
            AppLog.logException(e);
            // 解析エラー処理
            AdManager.resetAll();
            listener.onError(e);
        }
    }

    /**
     * Asks each location spec with this location; each match advances its own frequency counter,
     * and the last match decides. With no match the result is false, which callers report as a
     * frequency error.
     */
    public static boolean isLotteryAllowed(String guestAdLocation) {
        boolean result = false;
        for(int i = 0; i < locationSpecList.size(); i++) {
            if (locationSpecList.get(i).matchesLocation(guestAdLocation)) {
                result = locationSpecList.get(i).tryDisplay();
            }
        }

        return result;
    }

    /**
     * インタースティシャル広告　抽選
     * @param adType
     * @return
     */
    public static int selectAdIndex(int adType) {
        // Returns the winner's position in selectedInterstitialAds, or -1 when no interstitial
        // qualifies. The lists are rebuilt on every call, and the winner's display count is
        // incremented as part of the draw.
        int index = -1;

        selectedInterstitialAds.clear();
        selectedInterstitialSpecs.clear();

        // 全てのリストを対象に、抽選可能リストを作成する
        List<AdItem> typeList = new ArrayList<AdItem>();
        // Candidates are interstitials inside their date window. tryDisplayAtTime(true) lets
        // installed apps through here, and the spec loop below decides them.
        for (int i = 0; i < adList.size(); i++) {
            // 広告チェック
            if (adList.get(i).getAdType() == AdFormat.INTERSTITIAL.getValue() && adList.get(i).tryDisplayAtTime(true)) {
                // 制限チェック
                boolean installedDisplayAllowed = false;

                // インタースティシャル広告表示制限チェック
                for (int k = 0; k < interstitialSpecList.size(); k++) {
                    // Each spec for this ad sets the ad's priority. An installed app qualifies
                    // only when a matching spec is under both display limits and has installedFlg
                    // non-zero; an app that is not installed qualifies whatever its count.
                    if (adList.get(i).getAdId() == interstitialSpecList.get(k).adIdTo) {
                        adList.get(i).setPriority(interstitialSpecList.get(k).priority);

                        if (!interstitialSpecList.get(k).isUnderLimit(adList.get(i).getDisplayCount())) {
                            AppLog.logWithPrefix("Max Display Count Over");
                        } else if (interstitialSpecList.get(k).getInstalledFlg() != 0) {
                            AppLog.logWithPrefix("installed Display");
                            installedDisplayAllowed = true;
                        }
                    }
                }

                // インストール済みアプリは表示許可がある場合のみ対象にする
                if (!adList.get(i).isInstalled() || (adList.get(i).isInstalled() && installedDisplayAllowed)) {
                    // typeList and selectedInterstitialAds receive the same items in the same
                    // order.
                    typeList.add(adList.get(i));
                    selectedInterstitialAds.add(adList.get(i));

                    InterstitialSpec workInterstitialSpec = null;
                    // The last spec with this ad id is paired with the ad, or null when none
                    // matches.
                    for (int k = 0; k < interstitialSpecList.size(); k++) {
                        if (adList.get(i).getAdId() == interstitialSpecList.get(k).adIdTo) {
                            workInterstitialSpec = interstitialSpecList.get(k);
                        }
                    }

                    selectedInterstitialSpecs.add(workInterstitialSpec);
                }
            }
        }

        if (typeList.size() <= 0) {
            index = -1;
        } else {
            // 抽選
            int priorityTotal = 0;
            // The total only counts candidates that have a spec. If none of them has one, the
            // total stays 0 and nothing is drawn below.
            for (int i = 0; i < selectedInterstitialAds.size(); i++) {
                if (selectedInterstitialSpecs.get(i) != null) {
                    priorityTotal += selectedInterstitialSpecs.get(i).priority;
                }

                // Running totals replace each candidate's priority, so after this loop getPriority
                // is the upper end of its range, and toJson writes that total as priority. A
                // candidate without a spec adds nothing and gets the total so far.
                selectedInterstitialAds.get(i).setPriority(priorityTotal);
            }

            // The winning index is found by scanning cumulative priorities; each candidate i
            // covers the range from its running total minus its own priority up to its running
            // total, both ends inclusive. With priorities 3 and 5 the totals are 3 and 8, so a
            // draw of 3 matches both [0,3] and [3,8] and the later candidate wins because the loop
            // keeps the last match. With a total of 0 no draw is made and no range matches.
            int priorRandom = priorityTotal > 0 ? new Random().nextInt(priorityTotal) : -1;

            // 0 is the fallback winner when no range matches.
            index = 0;
            for (int i = 0; i < selectedInterstitialAds.size(); i++) {
                int priorityMax = selectedInterstitialAds.get(i).getPriority();
                int priorityMin = 0;

                // A candidate without a spec gets the range from 0 to the running total.
                if (selectedInterstitialSpecs.get(i) != null) {
                    priorityMin = priorityMax - selectedInterstitialSpecs.get(i).priority;
                }

                if ((priorityMin <= priorRandom) && (priorityMax >= priorRandom)) {
                    // あたり
                    index = i;
                }
            }

            if (index >= selectedInterstitialAds.size()) {
                index = selectedInterstitialAds.size() - 1;
            }

            if (index >= typeList.size()) {
                index = typeList.size() - 1;
            }

            // ad_displayでの表示回数をインクリメントする
            for (int i = 0; i < adList.size(); i++) {
                // Every adList entry with the winner's ad id is counted, and the counts feed
                // isUnderLimit and saveLotteryData.
                if (adList.get(i).getAdId() == selectedInterstitialAds.get(index).getAdId()) {
                    // 表示回数インクリメント
                    adList.get(i).incrementDisplayCount();
                }
            }
        }

        return index;
    }

    /**
     * AppliLinkアプリIDに対応する広告を取得する（メインアプリ優先）
     * @param valdelixAppId
     * @return
     */
    public static AdItem findPrimaryAd(String valdelixAppId) {
        // Returns null for an empty id or when no ad matches.
        AdItem item = null;
        // AppliLinkアプリIDが未設定の場合はnullを返す。
        if (!TextUtils.isEmpty(valdelixAppId)) {
            List<AdItem> workList = new ArrayList<AdItem>();
            // AppliLinkアプリIDからメインアプリを特定する
            for (AdItem workItem : adList) {
                if (valdelixAppId.equals(workItem.appliId)) {
                    // 広告ID抽出
                    workList.add(workItem);
                }
            }

            // Among the ads with this appli id, the first with primaryFlg wins; without one the
            // last match is returned. Matches A, B (primary), C give B; matches A, C give C.
            for (AdItem workItem : workList) {
                // メインアプリが見つかれば終了（無ければ最後の広告）
                item = workItem;
                if (workItem.primaryFlg) {
                    break;
                }
            }
        }

        return item;
    }

    /**
     * 表示するJSONデータとインプレッション送信URL文字列を生成する。
     * @param guestAdLocation
     * @param guestResultListner
     * @param position
     */
    public static void openInterstitialMovie(final String guestAdLocation, ResultListener guestResultListner, final AdPosition position) {
        AppLog.logWithPrefix("########## getopenInterstitialMovie");

        // 表示ステータス確認
        int bannerStatus = AdManager.getBannerStatus(AdAreaType.INTERSTITIAL.getAdModel());

        // 表示不可能
        if (bannerStatus == 0) {
            // Status 0 returns an empty result through onSuccess; a closed location frequency and
            // a missing candidate use onError.
            AppLog.logWithPrefix("########## Error : Not Match ad_type. ad_model = " + 5);
            guestResultListner.onSuccess("");
            return;
        }

        // 抽選ロジック
        if (!isLotteryAllowed(guestAdLocation)) {
            // isLotteryAllowed has advanced the location counters, so they are saved before
            // returning.
            AppLog.logWithPrefix("########## Error : Lottery ad_location None = " + guestAdLocation);
            guestResultListner.onError(new ValdelixException(ErrorCode.VALDELIX_FREQUENCY_ZERO));

            // LocalStore
            AdManager.saveLotteryData();
            return;
        }

        // 選択された広告の格納するリスト
        selectedInterstitialAds.clear();
        // Unlike showInterstitial, this path ignores the ad-type setting and targeting, and draws
        // only from interstitial movie ads.
        selectedInterstitialSpecs.clear();

        // 全てのリストを対象に、抽選可能リストを作成する
        List<AdItem> typeList = new ArrayList<AdItem>();
        for (int i = 0; i < adList.size(); i++) {
            // 広告チェック
            if (adList.get(i).getAdType() == AdFormat.INTERSTITIAL.getValue() && adList.get(i).isMovieAd() && adList.get(i).tryDisplayAtTime(true)) {
                // 制限チェック
                boolean installedDisplayAllowed = false;

                // インタースティシャル広告表示制限チェック
                for (int k = 0; k < interstitialSpecList.size(); k++) {
                    // Same spec rules as selectAdIndex: an installed app needs a spec under both
                    // limits with installedFlg non-zero.
                    if (adList.get(i).getAdId() == interstitialSpecList.get(k).adIdTo) {
                        adList.get(i).setPriority(interstitialSpecList.get(k).priority);

                        if (!interstitialSpecList.get(k).isUnderLimit(adList.get(i).getDisplayCount())) {
                            AppLog.logWithPrefix("Max Display Count Over");
                        }
                        else if (interstitialSpecList.get(k).getInstalledFlg() != 0) {
                            AppLog.logWithPrefix("installed Display");
                            installedDisplayAllowed = true;
                        }
                    }
                }

                // インストール済みアプリは表示許可がある場合のみ対象にする
                if (!adList.get(i).isInstalled() || (adList.get(i).isInstalled() && installedDisplayAllowed)) {
                    typeList.add(adList.get(i));
                    selectedInterstitialAds.add(adList.get(i));

                    InterstitialSpec workInterstitialSpec = null;
                    for (int k = 0; k < interstitialSpecList.size(); k++) {
                        if (adList.get(i).getAdId() == interstitialSpecList.get(k).adIdTo ) {
                            workInterstitialSpec = interstitialSpecList.get(k);
                        }
                    }

                    selectedInterstitialSpecs.add(workInterstitialSpec);
                }
            }
        }

        AppLog.logWithPrefix("########## getopenInterstitialMovie 3.1.4");
        if (typeList.size() <= 0) {
            AppLog.logWithPrefix("########## Error : No Match list. ");
            guestResultListner.onError(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }

        // 抽選
        AppLog.logWithPrefix("########## getopenInterstitialMovie 確立判定を行う");

        // Running totals replace each candidate's priority, as in selectAdIndex; priorities 2 and
        // 5 become 2 and 7.
        int priorityTotal = 0;
        for (int i = 0; i < selectedInterstitialAds.size(); i++) {
            if (selectedInterstitialSpecs.get(i) != null) {
                priorityTotal += selectedInterstitialSpecs.get(i).priority;
            }

            selectedInterstitialAds.get(i).setPriority(priorityTotal);
            AppLog.logWithPrefix("priority = " + selectedInterstitialAds.get(i).getPriority());
        }

        // Same cumulative-range draw as in selectAdIndex. Each range [total - priority, total]
        // includes both ends, so at a shared boundary the later candidate wins. With a total of 0
        // nothing is drawn and the first candidate stays.
        int priorRandom = priorityTotal > 0 ? new Random().nextInt(priorityTotal) : -1;
        int index = 0;
        for (int i = 0; i < selectedInterstitialAds.size(); i++) {
            int priorityMax = selectedInterstitialAds.get(i).getPriority();
            int priorityMin = 0;

            if (selectedInterstitialSpecs.get(i) != null) {
                priorityMin = priorityMax - selectedInterstitialSpecs.get(i).priority;
            }

            AppLog.logWithPrefix("priority : max=" + priorityMax + " min=" + priorityMin + " hit=" + priorRandom);

            if ((priorityMin <= priorRandom) && (priorityMax >= priorRandom)) {
                // あたり
                index = i;
            }
        }

        if (index >= selectedInterstitialAds.size()) {
            index = selectedInterstitialAds.size() - 1;
        }

        if (index >= typeList.size()) {
            index = typeList.size() - 1;
        }

        // ad_displayでの表示回数をインクリメントする
        for (int i = 0; i < adList.size(); i++) {
            // The winner's display count rises before the result is returned and is saved at the
            // end.
            if (adList.get(i).getAdId() == selectedInterstitialAds.get(index).getAdId()) {
                // 表示回数インクリメント
                adList.get(i).incrementDisplayCount();
            }
        }

        // インプレッション
        AppLog.logWithPrefix("Create Native URL:" + "");

        // L-12連携
        List<BasicNameValuePair> lastNameValuePairs = new ArrayList<BasicNameValuePair>();
        lastNameValuePairs.add(new BasicNameValuePair("ad_type", String.valueOf(selectedInterstitialAds.get(index).adType)));
        lastNameValuePairs.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(selectedInterstitialAds.get(index).adId)));

        AppLog.logWithPrefix("########## getopenInterstitialMovie getData");

        JsonResponseHandler httpResponseHandler = new JsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                try {
                    if ("100000000".equals(jsonObject.getString("error_code"))) {
                        AppLog.logWithPrefix("########## Success : L-12 Success. ##########");
                        AppLog.logWithPrefix("" + jsonObject.toString(4));
                    }
                    else {
                        AppLog.logWithPrefix("########## Error 1 : L-12 Error. ##########");
                        AppLog.logWithPrefix("" + jsonObject.toString(4));
                    }
                } catch (JSONException e) {
                    AppLog.logWithPrefix("########## Error 2 : L-12 Error. ##########");
                    AppLog.logException(e);
                }
            }

            @Override
            protected void onFailure(Throwable e, JSONObject errorResponse) {
                AppLog.logWithPrefix("########## Error 3 : L-12 Error. ##########");
                AppLog.logWithPrefix("" + errorResponse);
                AppLog.logException(e);
            }
        };

        // 表示用のURLを作成
        String url = buildImpressionQuery(guestAdLocation, AdAreaType.INTERSTITIAL.getAdModel(), index);
        // The URL reaches the caller before the L-12 post and the analytics. buildImpressionQuery
        // renewed impressionId, which sendInterstitialDisplayData below reports.
        AppLog.logWithPrefix("url : " + url);

        // 表示結果返却
        guestResultListner.onSuccess(url);

        // L-12連携
        ApiClient.create(AdType.SDK_RECOMMEND).post(ApiEndpointType.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), lastNameValuePairs, httpResponseHandler);

        // アナリシス発行
        sendInterstitialDisplayData(guestAdLocation, selectedInterstitialAds.get(index), selectedInterstitialSpecs.get(index));

        // LocalStore
        AdManager.saveLotteryData();
    }

    /**
     * テンプレートファイル受信
     * @param jsonObject
     * @param listener
     */
    public static void parseTemplateData(JSONObject jsonObject, ResultListener listener) {
        // テンプレートURLリストを作成
        // データ解析
        AppLog.logWithPrefix("########## parase L-15 jsonObject start. ##########");

        if (jsonObject == null) {
            AppLog.logWithPrefix("########## Error : parase L-15 jsonObject is null. ##########");
            listener.onError(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));

            return;
        }

        // Once set, later calls succeed with null. The flag returns to false only on a JSON
        // failure below or through resetAll.
        if (templateDataParsed) {
            AppLog.logWithPrefix("########## parase L-15 jsonObject is parsed. ##########");
            listener.onSuccess(null);

            return;
        }

        // The response is stored under templatedata_L15 with the current cache term before it is
        // parsed, so even a response that then fails is kept.
        templateDataParsed = true;

        // LocalStore
        CacheStore.put("templatedata_L15", jsonObject, cacheTermSeconds);

        try {

            AppLog.logWithPrefix("########## L-15 json : " + jsonObject.toString(4));

            // L-15 登録
            JSONArray templateFileList = jsonObject.getJSONArray("list");
            // A missing list throws and goes to the catch block; items parsed before a failure
            // stay in templateFileList.
            for (int i = 0; i < templateFileList.length(); i++) {
                AdManager.TemplateFile item = new AdManager.TemplateFile();
                if (item.parse(templateFileList.getJSONObject(i))) {
                    AdManager.templateFileList.add(item);
                }
            }

            AppLog.logWithPrefix("########## parase L-15 jsonObject end. ##########");
            listener.onSuccess(jsonObject);

        } catch (JSONException e) {
            AppLog.logWithPrefix("########## Error : parase L-15 jsonObject error. ##########");
            AppLog.logException(e);
            listener.onError(e);

            // 解析エラー処理
            templateDataParsed = false;
        }
    }

    /**
     * 初期化済みか否かを取得する
     * @return
     */
    public static boolean isInitialized() {
        // True only between setInitialized and resetAll.
        return initialized;
    }

    /**
     * 広告を抽選する。（重み付け抽選）
     * @param adType
     * @return
     */
    public static List<AdItem> drawWeightedAds(int adType) {
        // Like drawAds, but weighted by each ad's rate. An ad's weight is (int)(rate * 100), so
        // rates 0.25 and 0.5 give weights 25 and 50 and a total of 75. Returns null on an unknown
        // type, no candidates or too few picks.
        List<AdItem> resultList = new ArrayList<AdItem>();
        List<AdItem> typeList = new ArrayList<AdItem>();

        // ad_type チェック
        if (adType != 2 && adType != 3 && adType != 5 && adType != 1 && adType != 4) {
            AppLog.logWithPrefix("########## Error : Not Match ad_type ");
            return null;
        }

        // ad_type のリスト作成
        for (int i = 0; i < adList.size(); i++) {
            // Only the date window filters; unlike drawAds, there is no targetingDispFlg rule.
            if (adList.get(i).tryDisplayAtTime(true) && adList.get(i).getAdType() == adType) {
                typeList.add(adList.get(i));
            }
        }

        if (typeList.size() <= 0) {
            AppLog.logWithPrefix("########## Error : Not Match ad_type list num : ad_type = " + adType);
            AppLog.logWithPrefix("########## Error : Not Match ad_type list num : num = " + typeList.size());
            return null;
        }

        // 重み合算値算出
        int weightTotal = 0;
        for (int i = 0; i < typeList.size(); i++) {
            weightTotal += (int) (typeList.get(i).getRate() * 100);
        }

        int adNum = 1;
        Random rnum = new Random();

        // Banner: one pick. With a positive total the first try succeeds; with a total of 0, all
        // 1000 tries return -1 and the empty result gives null.
        if (adType == AdFormat.BANNER.getValue()) {
            adNum = 1;

            // 選択された広告の格納するリスト
            selectedRecommendAds.clear();

            for (int i = 0; i < 1000; i++) {
                int index = pickWeightedIndex(typeList, rnum, weightTotal);

                AppLog.logWithPrefix("########## c" + index);
                if (index >= 0) {
                    resultList.add(typeList.get(index));
                    selectedRecommendAds.add(typeList.get(index));
                    break;
                }
            }
        } else if (adType == AdFormat.INTERSTITIAL.getValue()) {
            // Interstitial: one pick, stored at position 0 of selectedInterstitialAds with its
            // spec, which is what showInterstitial relies on when it sets index 0.
            adNum = 1;

            // 選択された広告の格納するリスト
            selectedInterstitialAds.clear();
            selectedInterstitialSpecs.clear();

            for (int i = 0; i < 1000; i++) {
                int index = pickWeightedIndex(typeList, rnum, weightTotal);

                if (index >= 0) {
                    // あり
                    resultList.add(typeList.get(index));

                    selectedInterstitialAds.add(typeList.get(index));

                    InterstitialSpec workInterstitialSpec = null;
                    for (int k = 0; k < interstitialSpecList.size(); k++) {
                        // The last spec whose ad id matches the winner is used, or null if none
                        // does.
                        if (selectedInterstitialAds.get(0).getAdId() == interstitialSpecList.get(k).adIdTo) {
                            workInterstitialSpec = interstitialSpecList.get(k);
                        }
                    }

                    selectedInterstitialSpecs.add(workInterstitialSpec);
                    break;
                }
            }
        } else if (adType == 3) {
            // Type 3 takes up to four distinct ads. Each pick is removed from typeList and the
            // total recomputed, so later draws choose among the rest.
            adNum = (typeList.size() < 4) ? typeList.size() : 4;

            // 選択された広告の格納するリスト
            selectedBannerAds.clear();
            // 重みが無い場合も含め、最大1000回まで抽選する
            for (int i = 0; i < 1000; i++) {
                // 重み付け抽選
                int index = pickWeightedIndex(typeList, rnum, weightTotal);

                if (index >= 0) {
                    // あり
                    boolean isSame = false;
                    for (int k = 0; k < resultList.size(); k++) {
                        if (resultList.get(k).getAdId() == typeList.get(index).getAdId()) {
                            // 同じアプリ
                            isSame = true;
                        }
                    }

                    // 重複データが登録されるのを防ぐ
                    if (!isSame) {
                        resultList.add(typeList.get(index));
                        selectedBannerAds.add(typeList.get(index));
                    }

                    if (resultList.size() >= adNum) {
                        // バナー数に達する
                        break;
                    } else {
                        // リスト再作成
                        typeList.remove(index);

                        // 重み合算値算出
                        weightTotal = 0;
                        for (int k = 0; k < typeList.size(); k++) {
                            weightTotal += (int) (typeList.get(k).getRate() * 100);
                        }
                        // When the remaining ads all weigh 0 the draw stops. With rates 0.4, 0.3,
                        // 0, 0, 0, adNum is 4; the two weighted ads are picked, the total drops to
                        // 0, and 2 results fall short of adNum, so null is returned.
                        if (weightTotal <= 0) {
                            break;
                        }
                    }
                }
            }
        }
        else if (adType == 1) {
            adNum = 4;
        }
        else if (adType == 4) {
            adNum = 4;
        }

        if (resultList.size() < adNum) {
            AppLog.logWithPrefix("########## Error : Lottery Count Over ");
            return null;
        }

        return resultList;
    }

    /**
     * データクリア＆フラグ初期化
     */
    public static void resetAll() {
        // Clears the parsed lists, deletes the CacheManager folder with all downloaded templates
        // and resources, and reopens both parse methods. The selected* lists, recommendInfo,
        // targetingInfo and the L-14 strings are kept.
        adList.clear();
        adModelSettingList.clear();
        interstitialSpecList.clear();
        bannerStatusList.clear();
        templateFileList.clear();
        locationSpecList.clear();

        // Templates and images must be downloaded again after this before the next display,
        // because findTemplateFile only accepts files that exist.
        deleteTemplateFolder();
        initialized = false;
        adDataParsed = false;
        templateDataParsed = false;
    }

    /**
     * フォルダ削除
     * @return
     */
    public static boolean deleteFolder(String folderPath) {
        // Deletes the folder's contents recursively but not the folder itself. The result is false
        // only when the top folder can't be listed; failures deeper down or in delete calls are
        // not reflected.
        boolean isSuccess = true;
        File dir = new File(folderPath);
        File[] files = dir.listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // A subfolder is emptied first because File.delete only removes empty directories.
                if (files[i].isDirectory()) {
                    deleteFolder(files[i].getPath());
                    files[i].delete();
                } else if (files[i].isFile()) {
                    files[i].delete();
                }
                AppLog.logWithPrefix("delfile : " + files[i].getPath());
            }
        }
        else {
            AppLog.logWithPrefix("########## error: not exist folder. ##########");
            AppLog.logWithPrefix("folder path : " + folderPath);
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * テンプレートファイル探査
     * @param adType
     * @return
     */
    public static String findTemplateFile(int adType) {
        // Returns the first template, in list order, that exists in the cache directory, ends in
        // html and has the type number anywhere in its name; type 3 matches "tpl_3.html". "" means
        // none, and writeTemplate then writes nothing.
        String openTemplateFile = "";

        for (int i = 0; i < AdManager.templateFileList.size(); i++) {
            // テンプレートファイルが未設定の場合のみ
            if (openTemplateFile.length() <= 1) {
                // テンプレートファイルの設定
                String templateFile = AdManager.templateFileList.get(i).getFileName();

                String filePath = CacheManager.getCacheDir() + "/" + templateFile;
                File templateFileObj = new File(filePath);
                if (templateFile != null && templateFileObj != null && templateFileObj.exists() && templateFile.endsWith("html")) {

                    if (templateFile.matches(".*" + String.valueOf(adType) + ".*")) {
                        openTemplateFile = templateFile;
                    }
                }
                AppLog.logWithPrefix("template file : " + CacheManager.getCacheDir() + "/" + templateFile);
            }
        }

        if (openTemplateFile.length() <= 1) {
            AppLog.logWithPrefix("########## Error : Not Open Templeate File " + " ad_type = " + adType);
        }

        return openTemplateFile;
    }

    /**
     * キャッシュデータを削除する
     */
    public static void clearCacheKeys() {
        // Removes the two responses that parseAdData and parseTemplateData store; the parsed lists
        // stay.
        CacheStore.remove("responseaddata_L14");
        CacheStore.remove("templatedata_L15");
    }

    /**
     * テンプレートフォルダを削除する
     */
    public static void deleteTemplateFolder() {
        // データフォルダー削除
        deleteFolder(CacheManager.getCachePath());
    }

    /**
     * 当たり・はずれ判定を行う。
     * @param adType
     */
    public static boolean passesRateCheck(int adType) {
        // パラメータが取得できた場合だけ判定
        if ((targetingInfo.getFindFlg() != 0) && (targetingInfo.getDisplayFlg() != 0)) {
            // 確立取得
            double rate = Double.NaN;
            // Both find and display flags must be non-zero; otherwise, and when no level rating
            // has this ad type, the check fails. The first rating with the type is used.
            List<LevelRating> currentLevelRatings = targetingInfo.getLevelRatings();
            for (int i = 0; i < currentLevelRatings.size(); i++) {
                if (currentLevelRatings.get(i).getAdType() == adType) {
                    rate = currentLevelRatings.get(i).getRate();
                    break;
                }
            }

            // 当たり判定
            if (!Double.isNaN(rate) && (new Random().nextInt(10001) <= (int)(rate * 100))) {
                // Reached when the draw of 0..10000 is at most (int)(rate * 100). Rate 30 gives
                // 3000, so 3001 of the 10001 values pass, about 30 percent; rate 0 passes only on
                // a draw of 0.
                return true;
            }
            else {
                // はずれ
                return false;
            }
        }
        else {
            // 表示しない。
            return false;
        }
    }

    /**
     * fileListをもとに、全てのテンプレートファイルをダウンロードする。
     */
    public static void downloadAllTemplates() {
        if (templateFileList.size() <= 0) {
            AppLog.logWithPrefix("########## no parase L-15 data. ##########");
            return;
        }

        // downloadTemplate skips templates that are already loading or loaded, so calling this
        // again only retries failed or new ones.
        for (int i = 0; i < templateFileList.size(); i++) {
            // ダウンロード
            downloadTemplate(templateFileList.get(i));
        }
    }

    /**
     * 静止画（インタースティシャル・バナー）アセットのダウンロード
     */
    public static void downloadBannerResources() {
        // インタースティシャル広告表示制限(優先度順にソート)
        if (interstitialSpecList.size() > 1) {
            // PrioritySorter orders specs by ascending priority; Collections.sort is stable, so
            // equal priorities keep their order.
            Collections.sort(interstitialSpecList, new PrioritySorter());
        }

        List<String> lstUrl = new ArrayList<String>();
        List<String> lstFile = new ArrayList<String>();
        String[] urlList;
        String[] fileList;

        // Only banner and interstitial ads inside their date window contribute. Their URL and
        // file-name arrays come from parse and line up by index.
        for(int i = 0; i < adList.size(); i++) {
            urlList = null;
            fileList = null;
            if (adList.get(i).getAdType() == AdFormat.BANNER.getValue()) {
                if (adList.get(i).bannerUrlList != null) {
                    urlList = adList.get(i).bannerUrlList.clone();
                    fileList = adList.get(i).bannerFileNames.clone();
                }
                else {
                    urlList = null;
                }
            }
            else if (adList.get(i).getAdType() == AdFormat.INTERSTITIAL.getValue()) {
                if (adList.get(i).interstitialUrlList != null) {
                    urlList = adList.get(i).interstitialUrlList.clone();
                    fileList = adList.get(i).interstitialFileNames.clone();
                }
                else {
                    urlList = null;
                }
            }
            else {
                continue;
            }

            if (adList.get(i).tryDisplayAtTime(true)) {
                if (urlList != null) {
                    for (int k = 0; k < urlList.length; k++) {
                        boolean isSame = false;
                        // A URL already collected is skipped, so the file name of the first ad
                        // that had it is kept.
                        for (int l = 0; l < lstUrl.size(); l++) {
                            if (lstUrl.get(l).equals(urlList[k])) {
                                isSame = true;
                                break;
                            }
                        }

                        if (!isSame) {
                            lstUrl.add(urlList[k]);
                            lstFile.add(fileList[k]);
                        }
                    }
                }
            }
        }

        // リソース取得
        for (int i = 0; i < lstUrl.size(); i++) {
            // Each image is fetched into res/ plus its file name; success does nothing and failure
            // is only logged.
            CacheManager.fetchInBackground(lstUrl.get(i), "res/" + lstFile.get(i), new CacheManager.CacheCallback() {
                @Override
                public void onError(String keyUrl, Exception ex) {
                    AppLog.logWithPrefix("getFile Failed : " + keyUrl);
                    AppLog.logException(ex);
                }

                @Override
                public void onSuccess(String keyUrl, String fileKeyPath) {
                }
            });
        }
    }

    /**
     * インプレッションIDをリフレッシュする
     */
    public static void refreshImpressionId() {
        // Called for the first item of each native display and for each movie query; writeTemplate
        // and both analytics senders read the current value.
        impressionId = SdkUtils.generateUuid();
    }

    /**
     * 抽選状況を退避する
     */
    public static void saveLotteryData() {
        // Builds the JSON by hand: per ad its id, appli id and display count under the key
        // diplay_cnt; per location spec its location, type and frequency counter; plus today's
        // date string, which loadLotteryData compares.
        String saveData = null;
        String adSaveStr = "{\"ad_display_data\":[";
        // 広告情報
        for (int i = 0; i < adList.size(); i++) {
            // 2件目以降
            if ( 0 < i) {
                adSaveStr = adSaveStr + ",";
            }

            adSaveStr = adSaveStr + "{";
            adSaveStr = adSaveStr + "\"ad_id\":" + adList.get(i).adId + ",";
            adSaveStr = adSaveStr + "\"appli_id\":" + "\"" + adList.get(i).appliId + "\",";
            adSaveStr = adSaveStr + "\"diplay_cnt\":" + adList.get(i).displayCount ;
            adSaveStr = adSaveStr + "}";
        }
        adSaveStr = adSaveStr + "],";
        // エリア広告情報
        adSaveStr = adSaveStr + "\"ad_location_data\":[";
        for (int i = 0; i < locationSpecList.size(); i++) {
            // 2件目以降
            if ( 0 < i ) {
                adSaveStr = adSaveStr + ",";
            }

            adSaveStr = adSaveStr + "{";
            adSaveStr = adSaveStr + "\"ad_location\":" + locationSpecList.get(i).adLocation + ",";
            adSaveStr = adSaveStr + "\"ad_type\":" + locationSpecList.get(i).adType + ",";
            adSaveStr = adSaveStr + "\"frequency_cnt\":" + locationSpecList.get(i).frequencyCnt ;
            adSaveStr = adSaveStr + "}";
        }
        adSaveStr = adSaveStr + "],";

        // Date
        adSaveStr = adSaveStr + "\"date\":" + "\"" + SdkUtils.getDateString() + "\"";

        adSaveStr = adSaveStr + "}";
        saveData = adSaveStr;

        AppLog.logWithPrefix("########## Save Lottery Data : " + saveData);
        // Stored under lotteryaddatakey in the preferences of RecommendConfig.sdkType, replacing
        // any earlier save.
        LocalStore localStore = new LocalStore();
        localStore.setPreferences(SdkUtils.getPreferences(RecommendConfig.sdkType));
        localStore.putString("lotteryaddatakey", saveData);
    }

    /**
     * 抽選状況を取り出す
     */
    public static void loadLotteryData() {
        // Restores counts saved today into adList and locationSpecList. It must run after
        // parseAdData has filled them, since only entries already present receive values.
        String saveData = null;

        LocalStore localStore = new LocalStore();
        localStore.setPreferences(SdkUtils.getPreferences(RecommendConfig.sdkType));
        saveData = localStore.getString("lotteryaddatakey");

        if (saveData == null || saveData.length() <= 1) {
            return;
        }

        if (isInitialized()) {
            // データ取得中はスルー
            return;
        }

        AppLog.logWithPrefix("########## Load Lottery Data : " + saveData);
        JSONObject json = null;
        // A save that isn't valid JSON is only logged and left in place.
        try {
            json = new JSONObject(saveData);
        } catch (JSONException e) {
            AppLog.logException(e);
        }

        if (json == null) {
            AppLog.logWithPrefix("########## Clear Lottery Data : null ");
            return;
        }

        try {
            if (json.has("date")) {
                // A save from another day, or one without a date, is removed instead, so display
                // and frequency counts start from zero each day.
                if (json.getString("date").equals(SdkUtils.getDateString())) {
                    AppLog.logWithPrefix("########## Load Lottery Data : " + json.toString(4));

                    JSONArray adSave = json.getJSONArray("ad_display_data");
                    for (int i = 0; i < adSave.length(); i++) {
                        int ad_id = adSave.getJSONObject(i).optInt("ad_id");
                        String appli_id = adSave.getJSONObject(i).getString("appli_id");
                        int diplay_cnt = adSave.getJSONObject(i).optInt("diplay_cnt");

                        // 復帰データを代入
                        for (int k = 0; k < AdManager.adList.size(); k++) {
                            // An ad matches on both ad id and appli id.
                            if (AdManager.adList.get(k).adId == ad_id && appli_id.equals(String.valueOf(AdManager.adList.get(k).appliId))) {
                                AdManager.adList.get(k).displayCount = diplay_cnt;
                            }
                        }
                    }

                    if (json.has("ad_location_data")) {
                        JSONArray locationSave = json.getJSONArray("ad_location_data");
                        if (locationSave != null) {
                            for (int i = 0; i < locationSave.length(); i++) {
                                int opt_ad_type = locationSave.getJSONObject(i).optInt("ad_type");
                                String opt_ad_location = locationSave.getJSONObject(i).getString("ad_location");
                                int opt_frequency_cnt = locationSave.getJSONObject(i).optInt("frequency_cnt");

                                for (int k = 0; k < AdManager.locationSpecList.size(); k++) {
                                    // A location spec matches on type and location text.
                                    if (AdManager.locationSpecList.get(k).adType == opt_ad_type &&
                                            opt_ad_location.equals(AdManager.locationSpecList.get(k).adLocation)) {
                                        AdManager.locationSpecList.get(k).frequencyCnt = opt_frequency_cnt;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    AppLog.logWithPrefix("########## Clear Lottery Data : " + json.toString(4));
                    // clear
                    clearLotteryData();
                }
            } else {
                AppLog.logWithPrefix("########## Clear Lottery Data : " + json.toString(4));
                // clear
                clearLotteryData();
            }
        } catch (JSONException e) {
            AppLog.logException(e);
        }

        return;
    }

    /**
     * 外部広告の表示フラグを取得する。
     * @return
     */
    public static int getExternalDisplayFlag() {
        // Off unless both flags of the external setting are non-zero and a level rating with ad
        // type 9 exists. Otherwise the same draw as passesRateCheck decides: rate 20 is on for
        // draws 0..2000 out of 0..10000.
        if (AdManager.targetingInfo.getExternalSetting().getFindFlg() == 0) {
            return ExternalDisplay.EXTERNAL_DISPLAY_OFF.getValue();
        } else if (AdManager.targetingInfo.getExternalSetting().getDisplayFlg() == 0) {
            return ExternalDisplay.EXTERNAL_DISPLAY_OFF.getValue();
        } else {
            // 確立取得
            double rate = Double.NaN;
            List<LevelRating> external = AdManager.targetingInfo.getExternalSetting().getLevelRatings();
            for (int i = 0; i < external.size(); i++) {
                if (external.get(i).getAdType() == 9) {
                    rate = external.get(i).getRate();
                    break;
                }
            }

            if (Double.isNaN(rate)) {
                return ExternalDisplay.EXTERNAL_DISPLAY_OFF.getValue();
            } else {
                if (new Random().nextInt(10001) > (int)(rate * 100)) {
                    // 外れ
                    return ExternalDisplay.EXTERNAL_DISPLAY_OFF.getValue();
                } else {
                    // 当たり
                    return ExternalDisplay.EXTERNAL_DISPLAY_ON.getValue();
                }
            }
        }
    }

    /**
     * 抽選状況を消去する
     */
    public static void clearLotteryData() {
        // loadLotteryData calls this for saves from another day or without a date.
        LocalStore localStore = new LocalStore();
        localStore.setPreferences(SdkUtils.getPreferences(RecommendConfig.sdkType));
        localStore.remove("lotteryaddatakey");
    }

    /**
     * ポスター画像のダウンロード
     */
    public static void downloadPosterImages() {
        try {
            AppLog.logWithPrefix("########## getVideoPosterImages start. ##########");
            // Each non-empty posterUrlRect is saved as res/ plus its last path segment through
            // downloadTemplate. A new TemplateFile per call means the status guard does not stop a
            // repeat download.
            TemplateFile templateFile = null;
            for (AdManager.AdItem adItem : adList) {
                if (!TextUtils.isEmpty(adItem.posterUrlRect)) {
                    // A URL ending in /p/1.jpg gives 1.jpg.
                    String creative_id = adItem.posterUrlRect.substring(adItem.posterUrlRect.lastIndexOf("/") + 1);
                    templateFile = new TemplateFile("res/" + creative_id, creative_id, adItem.posterUrlRect);
                    downloadTemplate(templateFile);
                }
            }

            AppLog.logWithPrefix("########## getVideoPosterImages end. ##########");

        } catch (Exception e){
            AppLog.logWithPrefix("########## Error : getVideoPosterImages error. ##########");
            AppLog.logException(e);
        }
    }

    /**
     * 動画プレイヤー部品（戻る・ストップ・プレイ・ダウンロードボタン）リソースダウンロード
     */
    public static void downloadVideoParts() {
        try {
            AppLog.logWithPrefix("########## getVideoParts start. ##########");
            TemplateFile templateFile = null;

            // Six player images are fetched, each from assetBaseUrl plus its relative path, such
            // as media_player/play.png, and stored under that same path.
            String backPath;
            String downloadPath;
            String playPath;
            String stopPath;
            String soundOffPath;
            String soundOnPath;

            // 言語設定取得
            String lang = AppSettings.getContext().getResources().getConfiguration().locale.getLanguage();

            // アプリ言語設定判定
            if ("ja".equals(lang)) {
                backPath = backImagePath;
                downloadPath = downloadImagePath;
            } else {
                // A language other than Japanese rewrites the public static fields themselves, so
                // later readers see the en image names and the English error text.
                backImagePath = "media_player/back_en.png";
                downloadImagePath = "media_player/dl_en.png";
                backPath = backImagePath;
                downloadPath = downloadImagePath;

                // en文字列設定
                commErrorMessage = "An error occurred\n\n\nduring video playback.";
            }

            playPath = "media_player/play.png";
            stopPath = "media_player/stop.png";
            soundOffPath = "media_player/sound_off.png";
            soundOnPath = "media_player/sound_on.png";

            List<String> imageList = new ArrayList<String>();
            imageList.add(backPath);
            imageList.add(downloadPath);
            imageList.add(playPath);
            imageList.add(stopPath);
            imageList.add(soundOffPath);
            imageList.add(soundOnPath);

            // ダウンロード開始
            for (int i = 0; i < imageList.size(); i++) {
                String fileName = imageList.get(i).substring(imageList.get(i).lastIndexOf("/") + 1);
                String url = assetBaseUrl + imageList.get(i);

                templateFile = new TemplateFile(imageList.get(i), fileName, url);
                downloadTemplate(templateFile);
            }

            AppLog.logWithPrefix("########## getVideoParts end. ##########");

        } catch (Exception e){
            AppLog.logWithPrefix("########## Error : getVideoParts error. ##########");
            AppLog.logException(e);
        }
    }

    /**
     * 動画URL収集
     */
    public static HashSet<String> collectMovieUrls() {
        // Returns null rather than an empty set when no movie URL is found; the HashSet drops
        // duplicates.
        HashSet<String> urlList = new HashSet<String>();
        for (int i = 0; i < adList.size(); i++) {

            // 広告チェック
            if (adList.get(i).tryDisplayAtTime(true) && adList.get(i).getAdType() == AdFormat.INTERSTITIAL.getValue()) {
                // getMovieUrl yields the decoded movie_url parameter of the ad's movie link, or
                // null.
                String url = adList.get(i).getMovieUrl();

                if (url != null) {
                    urlList.add(url);
                }
            }
        }

        if (urlList.size() <= 0) {
            // adTypeList = 0などはエラー
            AppLog.logWithPrefix("########## Error : Not Match ad_type list num : num = " + urlList.size());
            urlList = null;
        }

        return urlList;
    }

    /**
     * 動画データ取得
     */
    public static void downloadMovies() {
        TemplateFile templateFile = null;
        HashSet<String> movieUrls = AdManager.collectMovieUrls();

        try {
            // A null set is only logged.
            if (movieUrls == null) {
                AppLog.logWithPrefix("########## Error : movieUrls is null. ##########");

            } else {
                Iterator itr = movieUrls.iterator();
                while (itr.hasNext()) {
                    String value = itr.next().toString();
                    // The local name and the file name are both the URL's last path segment; files
                    // go under movie/.
                    String path = value.substring(value.lastIndexOf("/") + 1);
                    String fileName = value.substring(value.lastIndexOf("/") + 1);

                    // ダウンロード開始
                    templateFile = new TemplateFile("movie/" + path, fileName, value);
                    downloadTemplate(templateFile);
                }
            }

        } catch (Exception e) {
            AppLog.logWithPrefix("########## Error : getMovieData error. ##########");
            AppLog.logException(e);
        }
    }

    /**
     * テンプレートファイル
     */
    public static class TemplateFile {
        /**
         * path is the local key under the cache directory, fileName the name findTemplateFile
         * tests, and url the source.
         */
        private String path = null;
        private String fileName = null;
        private String url = null;

        /**
         * Status of the fetch that downloadTemplate manages; code only appears in its log.
         */
        enum DownloadStatus {
            NOT_DOWNLOAD(0),
            NOW_DOWNLOAD(1),
            DOWNLOADED(2);

            private int code = 0;

            private DownloadStatus(int code) {
                this.code = code;
            }
        }

        private DownloadStatus status = DownloadStatus.NOT_DOWNLOAD;

        public TemplateFile() {
            // nop
        }

        public TemplateFile(String path, String fileName, String url) {
            this.path = path;
            this.fileName = fileName;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setStatus(DownloadStatus status) {
            this.status = status;
        }

        /**
         * Missing keys keep earlier values and still count as parsed; only a JSON type error
         * returns false.
         */
        public boolean parse(JSONObject jsonObject) {
            boolean isParsed = false;

            // データを登録する。
            try {
                if (jsonObject.has("path")) {
                    path = jsonObject.getString("path");
                }

                if (jsonObject.has("file_name")) {
                    fileName = jsonObject.getString("file_name");
                }

                if (jsonObject.has("url")) {
                    url = jsonObject.getString("url");
                }

                isParsed = true;

            } catch (JSONException e) {
                AppLog.logException(e);
                isParsed = false;
            }

            return isParsed;
        }

        public String getPath() {
            return path;
        }

        public String getFileName() {
            return fileName;
        }

        public DownloadStatus getStatus() {
            return status;
        }
    }

    /**
     * 1.targeting_info 取得
     */
    public static class TargetingInfo {
        /**
         * targetingFlg 0 makes displayBanner and showInterstitial draw without the rate check.
         * findFlg and displayFlg both non-zero let passesRateCheck use levelRatings.
         */
        private int targetingFlg = 0;
        private int findFlg = 0;
        private int displayFlg = 0;
        private List<LevelRating> levelRatings;
        private ExternalSetting externalSetting;

        public TargetingInfo() {
            levelRatings = new ArrayList<LevelRating>();
            externalSetting = new ExternalSetting();
        }

        public ExternalSetting getExternalSetting() {
            return externalSetting;
        }

        /**
         * Each parse appends to levelRatings rather than replacing it.
         */
        public boolean parse(JSONObject jsonObject) {
            boolean isParsed = false;

            // データを登録する。
            try {
                if (jsonObject.has("targeting_flg")) {
                    targetingFlg = jsonObject.optInt("targeting_flg");
                }

                if (jsonObject.has("find_flg")) {
                    findFlg = jsonObject.optInt("find_flg");
                }

                if (jsonObject.has("display_flg")) {
                    displayFlg = jsonObject.optInt("display_flg");
                }

                // level_rating
                if (jsonObject.has("level_rating_list")) {
                    JSONArray list = jsonObject.getJSONArray("level_rating_list");
                    if (list != null) {
                        AppLog.logWithPrefix("--------------------- level_rating_list jsonObject ---------------------");
                        for (int i = 0; i < list.length(); i++) {
                            AdManager.LevelRating item = new AdManager.LevelRating();
                            if (item.parse(list.getJSONObject(i))) {
                                levelRatings.add(item);
                            }
                        }
                    }
                }

                // external_ad は項目自体が無い場合がある
                if (jsonObject.has("external_ad") && !jsonObject.isNull("external_ad")) {
                    // external_ad may be absent or JSON null; externalSetting then keeps its zero
                    // flags and getExternalDisplayFlag answers off.
                    JSONObject external = jsonObject.getJSONObject("external_ad");
                    if (external != null) {
                        externalSetting.parse(external);
                    }
                }

                isParsed = true;
            } catch (JSONException e) {
                AppLog.logException(e);
                isParsed = false;
            }

            return isParsed;
        }

        public List<LevelRating> getLevelRatings() {
            return this.levelRatings;
        }

        public int getTargetingFlg() {
            return targetingFlg;
        }

        public int getFindFlg() {
            return findFlg;
        }

        public int getDisplayFlg() {
            return displayFlg;
        }
    }

    /**
     * 1.targeting_info 外部広告取得
     */
    public static class ExternalSetting {
        /**
         * Same flag and rating layout as TargetingInfo; read only by getExternalDisplayFlag.
         */
        private int findFlg = 0;
        private int displayFlg = 0;
        private List<LevelRating> levelRatings;

        public ExternalSetting() {
            levelRatings = new ArrayList<LevelRating>();
        }

        public List<LevelRating> getLevelRatings() {
            return this.levelRatings;
        }

        public boolean parse(JSONObject jsonObject) {
            boolean isParsed = false;

            // データを登録する。
            try {
                if (jsonObject.has("find_flg")) {
                    findFlg = jsonObject.optInt("find_flg");
                }

                if (jsonObject.has("display_flg")) {
                    displayFlg = jsonObject.optInt("display_flg");
                }

                // level_rating
                if (jsonObject.has("level_rating_list")) {
                    JSONArray list = jsonObject.getJSONArray("level_rating_list");
                    if (list != null) {
                        AppLog.logWithPrefix("--------------------- level_rating_list jsonObject ---------------------");
                        for (int i = 0; i < list.length(); i++) {
                            AdManager.LevelRating item = new AdManager.LevelRating();
                            if (item.parse(list.getJSONObject(i))) {
                                levelRatings.add(item);
                            }
                        }
                    }
                }

                isParsed = true;
            } catch (JSONException e) {
                AppLog.logException(e);
                isParsed = false;
            }

            return isParsed;
        }

        public int getFindFlg() {
            return findFlg;
        }

        public int getDisplayFlg() {
            return displayFlg;
        }
    }

    /**
     * 1.targeting_info level_rating
     */
    public static class LevelRating {
        private int adType = 0;
        /**
         * Compared as (int)(rate * 100) against a draw of 0..10000, so 12.5 gives a threshold of
         * 1250.
         */
        private double rate = 0.0;

        public LevelRating() {
            adType = 0;
            rate = 0.0;
        }

        public int getAdType() {
            return adType;
        }

        public boolean parse(JSONObject jsonObject) {
            boolean isParsed = false;

            // データを登録する。
            try {
                if (jsonObject.has("ad_type")) {
                    adType = jsonObject.optInt("ad_type");
                }

                if (jsonObject.has("rate")) {
                    // optDouble gives NaN for a value that isn't a number, and a NaN rate makes
                    // the rate checks fail.
                    rate = jsonObject.optDouble("rate");
                }

                isParsed = true;
            } catch (Exception e) {
                AppLog.logException(e);
                isParsed = false;
            }

            return isParsed;
        }

        public double getRate() {
            return rate;
        }
    }

    /**
     * 2.recommend_info 取得
     */
    public static class RecommendInfo {
        /**
         * Non-zero switches displayBanner and showInterstitial to the weighted draw after a passed
         * rate check.
         */
        private int useRateFlg = 0;

        public RecommendInfo() {
            useRateFlg = 0;
        }

        public int getUseRateFlg() {
            return useRateFlg;
        }

        public boolean parse(JSONObject jsonObject) {
            boolean isParsed = false;

            // データを登録する。
            try {
                if (jsonObject.has("use_rate_flg")) {
                    useRateFlg = jsonObject.optInt("use_rate_flg");
                }

                isParsed = true;
            } catch (Exception e) {
                AppLog.logException(e);
                isParsed = false;
            }

            return isParsed;
        }
    }

    /**
     * 3.banner_display_status_list 要素 取得
     */
    public static class BannerStatus {
        private String entryDate = null;
        private String categoryId = null;
        private String lastUpdate = null;
        private int deleteFlg = 0;
        private int adModel = 0;
        private int mngId = 0;
        /**
         * 0 makes getBannerStatus report no display for this model.
         */
        private int status = 0;

        /**
         * Initialization
         */
        public BannerStatus() {

        }

        public int getAdModel() {
            return adModel;
        }

        /**
         * get guestAdModel status
         * @return status
         */
        public int getStatusForModel(int guestAdModel) {
            return (adModel == guestAdModel ? status : -1);
        }

        /**
         * Parse json
         * @param jsonObject
         * @return true success
         */
        public boolean parse(JSONObject jsonObject) {
            boolean isParsed = false;

            // データを登録する。
            try {
                if (jsonObject.has("entry_date")) {
                    entryDate = jsonObject.getString("entry_date");
                }

                if (jsonObject.has("category_id")) {
                    categoryId = jsonObject.getString("category_id");
                }

                if (jsonObject.has("last_update")) {
                    lastUpdate = jsonObject.getString("last_update");
                }

                if (jsonObject.has("delete_flg")) {
                    deleteFlg = jsonObject.optInt("delete_flg");
                }

                if (jsonObject.has("ad_model")) {
                    adModel = jsonObject.optInt("ad_model");
                }

                if (jsonObject.has("mng_id")) {
                    mngId = jsonObject.optInt("mng_id");
                }

                if (jsonObject.has("status")) {
                    status = jsonObject.optInt("status");
                }

                isParsed = true;
            } catch (JSONException e) {
                AppLog.logException(e);
                isParsed = false;
            }

            return isParsed;
        }
    }

    /**
     * 5.ad_location_display_spec 要素 取得
     */
    public static class LocationSpec {
        /**
         * tryDisplay counts frequencyM as the number of calls in a cycle that succeed and
         * frequencyN as the cycle length. frequencyCnt is the position in the cycle, saved and
         * restored with the lottery data.
         */
        private int frequencyM = 0;
        private String entryDate = null;
        private int frequencyN = 0;
        private String categoryId = null;
        private String lastUpdate = null;
        private int adType = 0;
        private String adLocation = null;
        private int extraCount = 0;
        private int frequencyCnt = 0;

        public LocationSpec() {
            // nop
        }

        /**
         * With M 2 and N 5, counts 0 and 1 succeed and 2, 3 and 4 fail; the count returns to 0
         * after the fifth call, so 2 of every 5 calls pass.
         */
        public boolean tryDisplay() {
            boolean result = true;
            AppLog.logWithPrefix("     frequency_m = " + this.frequencyM);
            AppLog.logWithPrefix("     frequency_n = " + this.frequencyN);
            AppLog.logWithPrefix("     frequency_cnt = " + this.frequencyCnt);
            // A zero M or N refuses without moving the counter.
            if ((this.frequencyM == 0) || (this.frequencyN == 0)) {
                result = false;
            } else if (frequencyN == frequencyM) {
                // 必ず当たり
                this.frequencyCnt++;
                // When M equals N every call passes; the counter runs to N + 1 and then restarts
                // at 0.
                if (this.frequencyCnt > this.frequencyN) {
                    // リセット
                    this.frequencyCnt = 0;
                }
            } else {
                // The counter advances whether or not this call passes.
                if (this.frequencyCnt >= this.frequencyM) {
                    result = false;
                }

                this.frequencyCnt++;
                if (this.frequencyCnt >= this.frequencyN) {
                    // リセット
                    this.frequencyCnt = 0;
                }
            }

            return result;
        }

        public boolean matchesLocation(String adLocation) {
            return this.adLocation.equals(adLocation);
        }

        /**
         * Parse json
         * @param jsonObject
         * @return true success
         */
        public boolean parse(JSONObject jsonObject) {
            boolean isParsed = false;

            // データを登録する。
            try {
                if (jsonObject.has("frequency_m")) {
                    frequencyM = jsonObject.optInt("frequency_m");
                }

                if (jsonObject.has("entry_date")) {
                    entryDate = jsonObject.getString("entry_date");
                }

                if (jsonObject.has("frequency_n")) {
                    frequencyN = jsonObject.optInt("frequency_n");
                }

                if (jsonObject.has("category_id")) {
                    categoryId = jsonObject.getString("category_id");
                }

                if (jsonObject.has("last_update")) {
                    lastUpdate = jsonObject.getString("last_update");
                }

                if (jsonObject.has("ad_type")) {
                    adType = jsonObject.optInt("ad_type");
                }

                if (jsonObject.has("ad_location")) {
                    adLocation = jsonObject.getString("ad_location");
                }

                isParsed = true;
            } catch (JSONException e) {
                AppLog.logException(e);
                isParsed = false;
            }

            return isParsed;
        }
    }

    /**
     * プライオリティソート
     */
    public static class PrioritySorter implements Comparator {
        /**
         * プライオリティソート
         * @param before
         * @param after
         * @return
         */
        public int compareByPriority(InterstitialSpec before, InterstitialSpec after) {
            // Orders by ascending priority: priorities 5, 1, 3 sort to 1, 3, 5.
            int result = 0;
            if (before.priority > after.priority) {
                result = 1;
            } else if (before.priority == after.priority) {
                result = 0;
            } else {
                result = -1;
            }

            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // The raw Comparator casts, so only InterstitialSpec lists may be sorted with it.
            return compareByPriority((InterstitialSpec) o1, (InterstitialSpec) o2);
        }
    }

    /**
     * 3.interstitial_spec_list 要素 取得
     */
    public static class InterstitialSpec {
        /**
         * The limit fields default to 0, and with 0 isUnderLimit is false for any count, so an
         * installed app whose spec lacks them is not shown.
         */
        private int maxDisplayTotal = 0;
        private String lastUpdate = null;
        private int installedFlg = 0;
        private int maxDisplayDaily = 0;
        private int priority = 0;
        /**
         * Links the spec to an AdItem by ad id.
         */
        private int adIdTo = 0;
        private String entryDate = null;
        private int adType = 0;
        private int extraCount = 0;

        public int getInstalledFlg() {
            return installedFlg;
        }

        /**
         * With a total of 10, a daily limit of 3 and 3 displays the result is false, because 3 is
         * not below the daily limit.
         */
        public boolean isUnderLimit(int displayed) {
            // 表示数が総合上限値、および、「本日最大表示数」を下回る
            return displayed < this.maxDisplayTotal && displayed < this.maxDisplayDaily;
        }

        public InterstitialSpec() {
            // nop
        }

        /**
         * Parse json
         * @param jsonObject
         * @return true success
         */
        public boolean parse(JSONObject jsonObject) {
            boolean isParsed = false;

            // データを登録する。
            try {
                if (jsonObject.has("max_display_count_total")) {
                    maxDisplayTotal = jsonObject.optInt("max_display_count_total");
                }

                if (jsonObject.has("last_update")) {
                    lastUpdate = jsonObject.getString("last_update");
                }

                if (jsonObject.has("installed_ad_display_flg")) {
                    installedFlg = jsonObject.optInt("installed_ad_display_flg");
                }

                if (jsonObject.has("max_display_count_daily")) {
                    maxDisplayDaily = jsonObject.optInt("max_display_count_daily");
                }

                if (jsonObject.has("priority")) {
                    priority = jsonObject.optInt("priority");
                }

                if (jsonObject.has("ad_id_to")) {
                    adIdTo = jsonObject.optInt("ad_id_to");
                }

                if (jsonObject.has("entry_date")) {
                    entryDate = jsonObject.getString("entry_date");
                }

                if (jsonObject.has("ad_type")) {
                    adType = jsonObject.optInt("ad_type");
                }

                isParsed = true;
            } catch (JSONException e) {
                AppLog.logException(e);
                isParsed = false;
            }

            return isParsed;
        }
    }

    /**
     * 2.ad_model_setting_list 要素 取得
     */
    public static class AdModelSetting {
        private int adModel = 0;
        private String adLocation = null;
        private int adType = 0;
        private String lastUpdate = null;
        private int deleteFlg = 0;
        private String entryDate = null;
        private String carrier = null;
        private String categoryId = null;
        private int settingId = 0;

        /**
         * Initialization
         */
        public AdModelSetting() {

        }

        /**
         * get ad_model status
         * @return ad_type
         */
        public int getAdType(int guestAdModel, String guestAdLocation) {
            // Answers this setting's ad type only for an exact model and location match, else -1.
            return (adModel == guestAdModel && adLocation.equals(guestAdLocation) ? adType : -1);
        }

        /**
         * Parse json
         * @param jsonObject
         * @return true success
         */
        public boolean parse(JSONObject jsonObject) {
            boolean isParsed = false;

            // データを登録する。
            try {
                if (jsonObject.has("ad_model")) {
                    adModel = jsonObject.optInt("ad_model");
                }

                if (jsonObject.has("ad_location")) {
                    adLocation = jsonObject.getString("ad_location");
                }

                if (jsonObject.has("ad_type")) {
                    adType = jsonObject.optInt("ad_type");
                }

                if (jsonObject.has("last_update")) {
                    lastUpdate = jsonObject.getString("last_update");
                }

                if (jsonObject.has("delete_flg")) {
                    deleteFlg = jsonObject.optInt("delete_flg");
                }

                if (jsonObject.has("entry_date")) {
                    entryDate = jsonObject.getString("entry_date");
                }

                if (jsonObject.has("carrier")) {
                    carrier = jsonObject.getString("carrier");
                }

                if (jsonObject.has("category_id")) {
                    categoryId = jsonObject.getString("category_id");
                }

                if (jsonObject.has("ad_model_setting_id")) {
                    settingId = jsonObject.optInt("ad_model_setting_id");
                }

                isParsed = true;
            } catch (JSONException e) {
                AppLog.logException(e);
                isParsed = false;
            }

            return isParsed;
        }
    }

    /**
     * 広告アイテム
     */
    public static class AdItem {
        /**
         * One ad of the L-14 list. parse fills it; toJson re-picks the random creatives on each
         * call and stores the choice in the single-value fields, which link, analytics and
         * download code read afterwards.
         */
        private int adId = 0;
        private String genre = null;
        private String title = null;
        private String shortTitle = null;
        private String countryCode = null;
        private String categoryId = null;
        private String appliId = null;
        private String targetUrl = null;
        private String bannerIconUrl = null;
        private String bannerUrl = null;
        private String interstitialBannerUrl = null;
        private String iconFileName = null;
        private String interstitialFileName = null;
        private String bannerFileName = null;
        private String description = null;
        private String introduction = null;
        private String indicator = null;
        private String carrier = null;
        private String pay = null;
        private String defaultScheme = null;
        private String defaultPackage = null;
        private String launchClass = null;
        private String incentiveType = null;
        private int readFlg = 0;
        private boolean primaryFlg = false;
        private int adType = 0;
        private String posterUrlRect = null;
        private String movieUrl = null;
        private String movieEndImgUrl = null;
        private String deleteFlg = null;
        private String popupImageUrl = null;
        private String lastUpdate = null;
        private String entryDate = null;
        private String saveTargetUrl = null;
        /**
         * The *List arrays are created only from non-empty JSON arrays, so when set they have at
         * least one element, and nextInt on their length is valid.
         */
        private String[] bannerUrlList = null;
        private String[] bannerIconUrlList = null;
        private String[] interstitialUrlList = null;
        private String[] movieUrlList = null;
        private String[] posterUrlList = null;
        private String[] movieEndImgUrlList = null;
        /**
         * The file-name arrays line up by index with the URL arrays they come from.
         */
        private String[] iconFileNames = null;
        private String[] bannerFileNames = null;
        private String[] interstitialFileNames = null;
        private double rate = 0.0;
        private int sortNo = 0;
        private String indicatorStartDate = "";
        private String startDate = "";
        private String endDate = "";
        private String externalIndicator = "";
        private int specialFrameFlg = 0;
        private String indicatorEndDate = "";
        private int indicatorStatus = 0;
        /**
         * targetingDispFlg 1 lets a banner ad into drawAds when the rate check failed.
         */
        private int targetingDispFlg = 0;
        private int movieVoiceFlg = 0;
        private int adContentKind = 0;
        /**
         * Counts displays won in the interstitial draws; loadLotteryData restores it per day, and
         * it is compared with the spec limits.
         */
        private int displayCount = 0;
        private String extraData = null;
        /**
         * Holds the running priority total written by the interstitial draws, not the spec value.
         */
        private int priority = 0;

        /**
         * Json Data String 変換
         * @param value
         * @return
         */
        private String quote(String value) {
            // Empty or null strings become JSON null. Other values are escaped as JSON strings.
            if (TextUtils.isEmpty(value)) {
                // An empty string becomes JSON null too: quote("") writes null without quotes.
                return "null";
            } else {
                return JSONObject.quote(value);
            }
        }

        /**
         * 文字列配列から一つ取り出す。
         * @param values
         * @return
         */
        private String pickRandomString(String[] values) {
            // null when the list was absent; otherwise a uniform pick.
            if (values == null) {
                return null;
            }

            Random rnum = new Random();
            int index = rnum.nextInt(values.length);

            return values[index];
        }

        public AdItem() {

        }

        public int getDisplayCount() {
            return displayCount;
        }

        /**
         * 広告データをJSON文字列に変換する
         * @param guestAdModel
         * @return
         */
        public String toJson(int guestAdModel, String guestAdLocation, int displayIndex, boolean isAppStartAction) {
            StringBuilder json = new StringBuilder();

            // ランダムにバナーまたはｸﾘｴｲﾃｨﾌﾞIDを選択
            this.bannerIconUrl = pickRandomString(this.bannerIconUrlList);
            // Each call picks anew, so two displays of the same ad may show different creatives.
            this.bannerUrl = pickRandomString(this.bannerUrlList);
            this.interstitialBannerUrl = pickRandomString(this.interstitialUrlList);

            // ランダムに動画を固定
            if (this.movieUrlList != null && this.posterUrlList != null) {
                int movieSize = movieUrlList.length;
                int rectSize = posterUrlList.length;
                // Uses the shorter list's length so that the movie and poster at pairIndex are always
                // picked as a pair.
                int size = (movieSize > rectSize) ? rectSize : movieSize;

                Random rnum = new Random();
                int pairIndex = rnum.nextInt(size);
                this.movieUrl = movieUrlList[pairIndex];
                this.posterUrlRect = posterUrlList[pairIndex];
            }

            // ランダムに動画エンドカードを設定
            this.movieEndImgUrl = pickRandomString(this.movieEndImgUrlList);

            // ファイル名設定
            if (this.bannerIconUrl != null) {
                // File names are the last path segment of the chosen URLs. They must be set before
                // buildLinkUrl below, which puts them into creative_id.
                String[] iconFile = this.bannerIconUrl.split("/");
                this.iconFileName = iconFile[iconFile.length - 1];
            }

            if (this.bannerUrl != null) {
                String[] bannerFile = this.bannerUrl.split("/");
                this.bannerFileName = bannerFile[bannerFile.length - 1];
            }

            if (this.interstitialBannerUrl != null) {
                String[] interstitialFile = this.interstitialBannerUrl.split("/");
                this.interstitialFileName = interstitialFile[interstitialFile.length - 1];
            }

            // The first item of a display also refreshes the shared impression id that writeTemplate
            // and the analytics calls use.
            String nativeUrl = buildLinkUrl(this, guestAdModel, guestAdLocation, displayIndex, isAppStartAction);
            // banner_url and interstitial_banner_url in the JSON point at the local res/ copies,
            // not the remote URLs; downloadBannerResources and showInterstitial store images under
            // those names.
            String bannerUrl = "file://" + CacheManager.getCacheDir() + "/res/" + this.bannerFileName;
            String interstitialBannerUrl = "file://" + CacheManager.getCacheDir() + "/res/" + this.interstitialFileName;

            json.append("{");
            json.append("\"pay\":").append(quote(this.pay)).append(",");
            json.append("\"banner_icon_url\":").append(quote(this.bannerIconUrl)).append(",");
            json.append("\"creative_id\":").append(quote(this.posterUrlRect)).append(",");
            json.append("\"read_flg\":").append(this.readFlg).append(",");
            json.append("\"default_package\":").append(quote(this.defaultPackage)).append(",");
            json.append("\"default_scheme\":").append(quote(this.defaultScheme)).append(",");
            json.append("\"ad_type\":").append(this.adType).append(",");
            json.append("\"poster_url_rect\":").append(quote(this.posterUrlRect)).append(",");
            json.append("\"primary_flg\":").append(this.primaryFlg).append(",");
            json.append("\"movie_url\":").append(quote(this.movieUrl)).append(",");
            json.append("\"indicator\":").append(quote(this.indicator)).append(",");
            json.append("\"genre\":").append(quote(this.genre)).append(",");
            json.append("\"target_url\":").append(quote(nativeUrl)).append(",");
            // priority here is the running total an interstitial draw stored, or 0.
            json.append("\"priority\":").append(this.priority).append(",");
            json.append("\"delete_flg\":").append(quote(this.deleteFlg)).append(",");
            json.append("\"incentive_type\":").append(quote(this.incentiveType)).append(",");
            json.append("\"popup_image_url\":").append(quote(this.popupImageUrl)).append(",");
            json.append("\"banner_url\":").append(quote(bannerUrl)).append(",");
            json.append("\"last_update\":").append(quote(this.lastUpdate)).append(",");
            json.append("\"interstitial_banner_url\":").append(quote(interstitialBannerUrl)).append(",");
            json.append("\"entry_date\":").append(quote(this.entryDate)).append(",");
            json.append("\"category_id\":").append(quote(this.categoryId)).append(",");
            json.append("\"appli_id\":").append(quote(this.appliId)).append(",");
            json.append("\"ad_id\":").append(this.adId).append(",");
            json.append("\"category_id\":").append(quote(this.categoryId)).append(",");
            // install_flg is written as a quoted string, unlike the numeric fields.
            json.append("\"install_flg\":").append(quote(isInstalled() ? "1" : "0")).append(",");
            // countryCode here is this item's own field from parse, not the manager's field of the
            // same name.
            json.append("\"country_code\":").append(quote(countryCode)).append(",");
            json.append("\"launch_class\":").append(quote(this.launchClass)).append(",");
            json.append("\"movie_end_img_url\":").append(quote(this.movieEndImgUrl)).append(",");
            json.append("\"save_target_url\":").append(quote(this.saveTargetUrl)).append(",");
            json.append("\"carrier\":").append(quote(this.carrier)).append(",");
            json.append("\"title\":").append(quote(this.title)).append(",");
            json.append("\"short_title\":").append(quote(this.shortTitle)).append(",");
            json.append("\"description\":").append(quote(this.description)).append(",");
            json.append("\"introduction\":").append(quote(this.introduction)).append(",");
            // The nested object carries the external_ad_disp_mng values read in parse.
            json.append("\"external_ad_disp_mng\":{");
            json.append("\"sort_no\":").append(this.sortNo).append(",");
            json.append("\"special_frame_flg\":").append(this.specialFrameFlg).append(",");
            json.append("\"start_date\":").append(quote(startDate)).append(",");
            json.append("\"end_date\":").append(quote(endDate)).append(",");
            json.append("\"indicator_start_date\":").append(quote(indicatorStartDate)).append(",");
            json.append("\"indicator_end_date\":").append(quote(indicatorEndDate)).append(",");
            json.append("\"indicator_status\":").append(indicatorStatus).append(",");
            json.append("\"ad_content_kind\":").append(adContentKind);
            json.append("}");
            json.append("}");

            return json.toString();
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        /**
         * Parse json
         * @param jsonObject
         * @return true success
         */
        public boolean parse(JSONObject jsonObject) {
            // Every key is optional except external_ad_disp_mng: getJSONObject throws for a
            // missing key, so such an item fails to parse and parseAdData drops it.
            boolean isParsed = false;

            // データを登録する。
            try {
                if (jsonObject.has("ad_id")) {
                    adId = jsonObject.optInt("ad_id");
                }

                if (jsonObject.has("genre")) {
                    genre = jsonObject.getString("genre");
                }

                if (jsonObject.has("title")) {
                    title = jsonObject.getString("title");
                }

                if (jsonObject.has("short_title")) {
                    shortTitle = jsonObject.getString("short_title");
                }

                if (jsonObject.has("country_code")) {
                    countryCode = jsonObject.getString("country_code");
                }

                if (jsonObject.has("category_id")) {
                    categoryId = jsonObject.getString("category_id");
                }

                if (jsonObject.has("appli_id")) {
                    appliId = jsonObject.getString("appli_id");
                }

                if (jsonObject.has("target_url")) {
                    targetUrl = jsonObject.getString("target_url");
                }

                if (jsonObject.has("banner_icon_url")) {
                    bannerIconUrl = jsonObject.getString("banner_icon_url");
                }

                if (jsonObject.has("banner_url")) {
                    bannerUrl = jsonObject.getString("banner_url");
                }

                if (jsonObject.has("interstitial_banner_url")) {
                    interstitialBannerUrl = jsonObject.getString("interstitial_banner_url");
                }

                if (jsonObject.has("description")) {
                    description = jsonObject.getString("description");
                }

                if (jsonObject.has("introduction")) {
                    introduction = jsonObject.getString("introduction");
                }

                if (jsonObject.has("indicator")) {
                    indicator = jsonObject.getString("indicator");
                }

                if (jsonObject.has("carrier")) {
                    carrier = jsonObject.getString("carrier");
                }

                if (jsonObject.has("pay")) {
                    pay = jsonObject.getString("pay");
                }

                if (jsonObject.has("default_scheme")) {
                    defaultScheme = jsonObject.getString("default_scheme");
                }

                if (jsonObject.has("default_package")) {
                    defaultPackage = jsonObject.getString("default_package");
                }

                if (jsonObject.has("launch_class")) {
                    launchClass = jsonObject.getString("launch_class");
                }

                if (jsonObject.has("incentive_type")) {
                    incentiveType = jsonObject.getString("incentive_type");
                }

                if (jsonObject.has("read_flg")) {
                    readFlg = jsonObject.optInt("read_flg");
                }

                if (jsonObject.has("primary_flg")) {
                    // getBoolean accepts a JSON boolean or the strings true and false; any other
                    // value makes the item fail to parse.
                    primaryFlg = jsonObject.getBoolean("primary_flg");
                }

                if (jsonObject.has("ad_type")) {
                    adType = jsonObject.optInt("ad_type");
                }

                if (jsonObject.has("poster_url_rect")) {
                    posterUrlRect = jsonObject.getString("poster_url_rect");
                }

                if (jsonObject.has("movie_url")) {
                    movieUrl = jsonObject.getString("movie_url");
                }

                if (jsonObject.has("movie_end_img_url")) {
                    movieEndImgUrl = jsonObject.getString("movie_end_img_url");
                }

                if (jsonObject.has("delete_flg")) {
                    deleteFlg = jsonObject.getString("delete_flg");
                }

                if (jsonObject.has("popup_image_url")) {
                    popupImageUrl = jsonObject.getString("popup_image_url");
                }

                if (jsonObject.has("last_update")) {
                    lastUpdate = jsonObject.getString("last_update");
                }

                if (jsonObject.has("entry_date")) {
                    entryDate = jsonObject.getString("entry_date");
                }

                if (jsonObject.has("save_target_url")) {
                    saveTargetUrl = jsonObject.getString("save_target_url");
                }

                if (jsonObject.has("rate")) {
                    rate = jsonObject.optDouble("rate");
                }

                // banner_url list
                if (jsonObject.has("banner_url_list") && jsonObject.getJSONArray("banner_url_list").length() >= 1) {
                    JSONArray list = jsonObject.getJSONArray("banner_url_list");
                    bannerUrlList = new String[list.length()];
                    for (int i = 0; i < list.length(); i++) {
                        bannerUrlList[i] = list.getString(i);
                    }
                }

                // banner_icon_url list
                if (jsonObject.has("banner_icon_url_list") && jsonObject.getJSONArray("banner_icon_url_list").length() >= 1) {
                    JSONArray list = jsonObject.getJSONArray("banner_icon_url_list");
                    bannerIconUrlList = new String[list.length()];
                    for (int i = 0; i < list.length(); i++) {
                        bannerIconUrlList[i] = list.getString(i);
                    }
                }

                // interstitial_banner_url list
                if (jsonObject.has("interstitial_banner_url_list") && jsonObject.getJSONArray("interstitial_banner_url_list").length() >= 1) {
                    JSONArray list = jsonObject.getJSONArray("interstitial_banner_url_list");
                    interstitialUrlList = new String[list.length()];
                    for (int i = 0; i < list.length(); i++) {
                        interstitialUrlList[i] = list.getString(i);
                    }
                }

                // movie_url list
                if (jsonObject.has("movie_url_list") && jsonObject.getJSONArray("movie_url_list").length() >= 1) {
                    JSONArray list = jsonObject.getJSONArray("movie_url_list");
                    movieUrlList = new String[list.length()];
                    for (int i = 0; i < list.length(); i++) {
                        movieUrlList[i] = list.getString(i);
                    }
                }

                // poster_url_rect list
                if (jsonObject.has("poster_url_rect_list") && jsonObject.getJSONArray("poster_url_rect_list").length() >= 1) {
                    JSONArray list = jsonObject.getJSONArray("poster_url_rect_list");
                    posterUrlList = new String[list.length()];
                    for (int i = 0; i < list.length(); i++) {
                        posterUrlList[i] = list.getString(i);
                    }
                }

                // movie_end_img_url list
                if (jsonObject.has("movie_end_img_url_list") && jsonObject.getJSONArray("movie_end_img_url_list").length() >= 1) {
                    JSONArray list = jsonObject.getJSONArray("movie_end_img_url_list");
                    movieEndImgUrlList = new String[list.length()];
                    for (int i = 0; i < list.length(); i++) {
                        movieEndImgUrlList[i] = list.getString(i);
                    }
                }

                // ファイル名設定
                if (bannerIconUrlList != null) {
                    // An entry ending in /img/icon_1.png yields icon_1.png. The first name becomes
                    // the default file name until toJson picks one.
                    iconFileNames = new String[bannerIconUrlList.length];
                    for (int i = 0; i < bannerIconUrlList.length; i++) {
                        String[] iconFile = bannerIconUrlList[i].split("/");
                        iconFileNames[i] = iconFile[iconFile.length - 1];
                    }

                    iconFileName = iconFileNames[0];
                }

                if (bannerUrlList != null) {
                    bannerFileNames = new String[bannerUrlList.length];
                    for (int i = 0; i < bannerUrlList.length; i++) {
                        String[] bannerFile = bannerUrlList[i].split("/");
                        bannerFileNames[i] = bannerFile[bannerFile.length - 1];
                    }

                    bannerFileName = bannerFileNames[0];
                }

                if (interstitialUrlList != null) {
                    interstitialFileNames = new String[interstitialUrlList.length];
                    for (int i = 0; i < interstitialUrlList.length; i++) {
                        String[] interstitialFile = interstitialUrlList[i].split("/");
                        interstitialFileNames[i] = interstitialFile[interstitialFile.length - 1];
                    }

                    interstitialFileName = interstitialFileNames[0];
                }

                // place_display
                JSONObject placeDisplay = jsonObject.getJSONObject("external_ad_disp_mng");
                if (placeDisplay != null) {
                    if (placeDisplay.has("sort_no")) {
                        sortNo = placeDisplay.optInt("sort_no");
                    }

                    if (placeDisplay.has("special_frame_flg")) {
                        specialFrameFlg = placeDisplay.optInt("special_frame_flg");
                    }

                    if (placeDisplay.has("indicator")) {
                        externalIndicator = placeDisplay.getString("indicator");
                    }

                    if (placeDisplay.has("start_date")) {
                        startDate = placeDisplay.getString("start_date");
                    }

                    if (placeDisplay.has("end_date")) {
                        endDate = placeDisplay.getString("end_date");
                    }

                    if (placeDisplay.has("indicator_start_date")) {
                        indicatorStartDate = placeDisplay.getString("indicator_start_date");
                    }

                    if (placeDisplay.has("indicator_end_date")) {
                        indicatorEndDate = placeDisplay.getString("indicator_end_date");
                    }

                    if (placeDisplay.has("indicator_status")) {
                        indicatorStatus = placeDisplay.optInt("indicator_status");
                    }

                    if (placeDisplay.has("targeting_disp_flg")) {
                        targetingDispFlg = placeDisplay.optInt("targeting_disp_flg");
                    }

                    if (placeDisplay.has("movie_voice_flg")) {
                        movieVoiceFlg = placeDisplay.optInt("movie_voice_flg");
                    }

                    if (placeDisplay.has("ad_content_kind")) {
                        adContentKind = placeDisplay.optInt("ad_content_kind");
                    }
                }

                isParsed = true;
            } catch (JSONException e) {
                AppLog.logException(e);
                isParsed = false;
            }

            return isParsed;
        }

        /**
         * 掲載期間内かつ表示可能なアプリかを判定する
         * @param isDisplayInstalledApp
         * @return
         */
        public boolean tryDisplayAtTime(boolean isDisplayInstalledApp) {
            // Only the date window decides when isDisplayInstalledApp is true, which every caller
            // in this class passes.
            boolean isDisplay = false;

            // Dates are compared as strings, so startDate and endDate must use the same layout as
            // this value for the order to follow time; the start is exclusive and the end
            // inclusive. A missing endDate stays "" and sorts below any date, so the ad is never
            // inside its window.
            String currentDate = SdkUtils.getDateString() + " " + SdkUtils.getTimeString();

            // 表示期間内
            if ((this.startDate.compareTo(currentDate) < 0)
                  && (this.endDate.compareTo(currentDate) >= 0)) {
                // 表示許可アプリ
                if (!SdkUtils.isPackageInstalled(this.defaultPackage) || isDisplayInstalledApp) {
                    // 該当
                    isDisplay = true;
                }
            } else {
                // 掲載終了広告
                AppLog.logWithPrefix("ad_id " + this.adId + " : publication over");
                AppLog.logWithPrefix("now : " + currentDate);
                AppLog.logWithPrefix("start : " + this.startDate);
                AppLog.logWithPrefix("end : " + this.endDate);
            }

            return isDisplay;
        }

        public void incrementDisplayCount() {
            displayCount++;
        }

        public boolean isInstalled() {
            // Checks the package through SdkUtils on every call; nothing is cached here.
            return SdkUtils.isPackageInstalled(defaultPackage);
        }

        public boolean isMovieAd() {
            // A movie ad needs content kind 2 and a non-empty movieUrl, which may be one that
            // toJson chose.
            return (this.adContentKind == 2 && this.movieUrl != null && this.movieUrl.length() > 0);
        }

        public int getPriority() {
            return priority;
        }

        public double getRate() {
            return rate;
        }

        public String getRandomInterstitialFileName() {
            if (this.interstitialFileNames == null) {
                return null;
            } else {
                int len = this.interstitialFileNames.length;

                Random rnum = new Random();
                // Draws independently of toJson, so it may name a different file than
                // interstitialFileName.
                int index = rnum.nextInt(len);

                return this.interstitialFileNames[index];
            }
        }

        public int getAdType() {
            return this.adType;
        }

        public int getAdId() {
            return this.adId;
        }

        public String getTargetUrl() {
            return this.targetUrl;
        }

        public String getDefaultPackage() {
            return this.defaultPackage;
        }

        public String getLaunchClass() {
            return this.launchClass;
        }

        public String getMovieQuery() {
            String movieQuery = null;
            AppLog.logWithPrefix("movie_url = " + this.movieUrl);

            // An ad without a movie_url has no query.
            if (this.movieUrl != null && this.movieUrl.indexOf("movie_url") >= 0) {
                // The query is the text after the fixed movie link prefix.
                int idx = this.movieUrl.indexOf("valdelix://ext-app:80/movie?") + "valdelix://ext-app:80/movie?".length();
                if (idx > 0) {
                    movieQuery = this.movieUrl.substring(idx);
                }

                AppLog.logWithPrefix("query = " + movieQuery);
            }

            return movieQuery;
        }

        public String getMovieUrl() {
            String movieQuery = this.getMovieQuery();
            if (movieQuery != null) {
                // The first parameter containing movie_url= is URL-decoded as UTF-8:
                // "movie_url=a%2Fb.mp4&x=1" yields "a/b.mp4".
                String splitQuery[] = movieQuery.split("&");
                if (splitQuery != null) {
                    for (String query : splitQuery) {
                        try {
                            if (query.indexOf("movie_url=") >= 0) {
                                int idx = query.indexOf("movie_url=") + "movie_url=".length();
                                if (idx > 0) {
                                    String result = URLDecoder.decode(query.substring(idx), "utf-8");
                                    AppLog.logWithPrefix("getMovieUrl = " + result);
                                    return result;
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // null when there is no query or no such parameter.
            return null;
        }
    }
}
