/*
 * Holds the reward module's ad type, which RewardClient copies when constructed.
 */
package jp.valdelix.sdk.reward;

import jp.valdelix.sdk.common.SdkModule;

public class RewardConfig extends SdkModule {
    // 広告タイプ
    public static AdType sdkType = AdType.SDK_REWARD;
}
