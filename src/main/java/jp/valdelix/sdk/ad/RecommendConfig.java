/*
 * Holds this module's ad type and builds its two flag keys, each encrypted anew on every call from
 * fixed strings.
 */
package jp.valdelix.sdk.ad;

import jp.valdelix.sdk.common.SdkModule;
import jp.valdelix.sdk.common.adid.AesCrypto;

public class RecommendConfig extends SdkModule {
    // 広告タイプ
    public static AdType sdkType = AdType.SDK_RECOMMEND;

    public static final String getInitializedFlagKey() {
        return AesCrypto.encrypt("RecommendInitializedFlg", "InitializedFlg");
    }

    public static final String getInstalledFlagKey() {
        return AesCrypto.encrypt("RecommendInstalledFlg", "InstallFlg");
    }
}
