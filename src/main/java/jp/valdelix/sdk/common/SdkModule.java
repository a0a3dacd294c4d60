package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.adid.AesCrypto;

/**
 * Base of the module configurations (SdkConfig, RecommendConfig, AnalysisConfig, RewardConfig),
 * which name the ad type each module works under.
 */
public class SdkModule {
    public enum AdType {
        SDK_VALDELIX("valdelix", "Valdelix"),
        SDK_RECOMMEND("valdelix_recommend", "Recommend"),
        SDK_REWARD("valdelix_reward", "Reward"),
        SDK_ANALYSIS("valdelix_analysis", "Analysis"),
        SDK_UNKNOWN("valdelix_unknown", "Unknown");

        /**
         * Names the type's preferences file and its folder on external storage, so it must stay
         * stable across releases.
         */
        private String name;
        private String label;

        private AdType(String name, String label) {
            this.name = name;
            this.label = label;
        }

        public String getName() {
            return name;
        }

        /**
         * Carried as the "sdktype" intent extra; SdkUtils.getAdType turns it back into the type.
         */
        public String getValue() {
            // Same string as getName, for example "valdelix_reward".
            return name;
        }

        public String getDirName() {
            // For example ".valdelix_reward", a folder name that starts with a dot.
            return "." + name;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Key of the SDK's availability status in the SDK_VALDELIX preferences.
     */
    public static String getSettingsKey() {
        // The key is derived from these two strings, so changing either one loses the status
        // stored before.
        return AesCrypto.encrypt("ValdelixStatus", "Status");
    }
}
