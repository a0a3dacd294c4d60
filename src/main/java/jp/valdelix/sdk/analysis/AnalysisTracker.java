/*
 * Offers static entry points for own-ad show and click reporting. Both forward to one
 * AnalysisClient created when the class loads. Each call goes through two gates: the request
 * reaches the client only when SdkUtils.isVersionSupported() and SdkUtils.checkReady(listener)
 * both return true.
 */
package jp.valdelix.sdk.analysis;

import java.io.Serializable;
import java.util.List;

import jp.valdelix.sdk.common.SdkModule;
import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.http.ResultListener;

public class AnalysisTracker implements Serializable {
    private static final AnalysisTracker instance;
    private static AnalysisClient client;

    static {
        // Both fields are set once in the static initializer, so every call uses the same client
        // and its localStore.
        instance = new AnalysisTracker();
        client = new AnalysisClient();
    }

    private AnalysisTracker() {
    }

    public static void touchOwnAd(SdkModule.AdType module,
                                  String system,
                                  int adType,
                                  String impressionId,
                                  int adModel,
                                  String adLocation,
                                  int appliIdTo,
                                  String creativeId,
                                  int displayNumber,
                                  String incentiveType,
                                  int installFlg, final ResultListener listener) {
        // When the version check fails the method returns without a request, and it does not call
        // listener itself.
        if (SdkUtils.isVersionSupported()) {
            if (SdkUtils.checkReady(listener)) {
                client.touchOwnAdApi(module, system, adType, impressionId, adModel, adLocation, appliIdTo, creativeId, displayNumber, incentiveType, installFlg, listener);
            }
        }
    }

    public static void showOwnAd(SdkModule.AdType module,
                                 String system,
                                 int adType,
                                 String impressionId,
                                 int adModel,
                                 String adLocation,
                                 List<String> appliIdToList,
                                 List<String> creativeIdList,
                                 List<String> incentiveTypeList,
                                 List<String> installFlgList, final ResultListener listener) {
        if (SdkUtils.isVersionSupported()) {
            if (SdkUtils.checkReady(listener)) {
                client.showOwnAdApi(module, system, adType, impressionId, adModel, adLocation, appliIdToList, creativeIdList, incentiveTypeList, installFlgList, listener);
            }
        }
    }
}
