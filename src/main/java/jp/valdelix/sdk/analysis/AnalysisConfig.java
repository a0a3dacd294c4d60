/*
 * Supplies the analytics module's action codes, its module type and the encryption keys for the
 * first-boot and daily-active markers that AnalysisClient stores.
 */
package jp.valdelix.sdk.analysis;

import jp.valdelix.sdk.common.SdkModule;
import jp.valdelix.sdk.common.adid.AesCrypto;

public class AnalysisConfig extends SdkModule {
    public enum ActionType {
        /**
         * 初回起動
         */
        FIRST_BOOT(1),
        /**
         * デイリーアクティブユーザ
         */
        REGIST_DAU(2),
        /**
         * 到達ポイント
         */
        REACH_POINT(3),
        /**
         * 広告表示
         */
        REGIST_SHOW(4),
        /**
         * 広告クリック
         */
        REGIST_CLICK(5),
        /**
         * ユーザID設定
         */
        SET_USERID(14);

        private int actionCode;

        private ActionType(int actionCode) {
            this.actionCode = actionCode;
        }

        /**
         * The code goes out as a decimal string in the action_type parameter, e.g. SET_USERID
         * sends "14".
         */
        public String getActionCode() {
            return String.valueOf(actionCode);
        }
    }

    /**
     * Public and not final; AnalysisClient's constructor reads it to pick its preferences.
     */
    public static AdType module = AdType.SDK_ANALYSIS;

    /**
     * The key is rebuilt on every call by encrypting a fixed string. Marker writes and reads use
     * the same call, so the derived key must stay the same across runs.
     */
    public static final String getRegistDate() {
        return AesCrypto.encrypt("AnRegistDate", "REGISTDATE");
    }

    public static final String getFirstBoot() {
        return AesCrypto.encrypt("AnFirstBoot", "FIRSTBOOT");
    }
}
