/*
 * Records the SDK_VALDELIX ad type that identifies this module.
 */
package jp.valdelix.sdk.init;

import jp.valdelix.sdk.common.SdkModule;

public class SdkConfig extends SdkModule {
    // 広告タイプ
    public static AdType sdkType = AdType.SDK_VALDELIX;
}
