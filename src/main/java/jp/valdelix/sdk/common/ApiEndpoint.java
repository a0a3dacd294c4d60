/*
 * Maps each server API to its path and builds the absolute URL from the environment that
 * AppSettings holds at call time.
 */
package jp.valdelix.sdk.common;

/**
 * Server endpoints. Each is a path under the environment's base URL.
 */
public class ApiEndpoint {
    public enum ApiEndpointType {
        APP_A1_APP_INFO("/app/info"),
        RECOMMEND_LA1_LOGIN("/recommend/login"),
        RECOMMEND_LA2_LOGIN_CHECK("/recommend/login_check"),
        REWARD_RA1_LOGIN("/reward/login"),
        REWARD_RA3_LOGIN_CHECK("/reward/login_check"),
        RECOMMEND_L1_APP_INSTALL("/recommend/app/install"),
        RECOMMEND_L2_APP_INDEX("/recommend/app/index"),
        REWARD_R3_APP_INDEX("/reward/app/index"),
        RECOMMEND_L5_APP_CLICK_REGIST("/recommend/app/click"),
        RECOMMEND_L6_APP_START_APP("/recommend/app/start"),
        RECOMMEND_L11_APP_READ_CHECKALLREAD("/recommend/read/check_all"),
        RECOMMEND_L12_APP_READ_REGUSTREAD("/recommend/read/regist"),
        RECOMMEND_L14_APP_DATA_FOR_DISPLAY("/recommend/app/data"),
        RECOMMEND_L15_APP_GET_DISP_TEMPLATE("/recommend/app/template"),
        RECOMMEND_L16_APP_MOVIE_END("/recommend/app/movie_end"),
        ANALYSIS_AN1_REGIST("/analysis/regist"),
        ANALYSIS_AN2_LIST_REGIST("/analysis/list_regist"),
        ANALYSIS_AN3_CLICK_REGIST("/analysis/click_regist"),
        ANALYSIS_AN4_MOVIE_REGIST("/analysis/movie_regist");

        /**
         * Each path begins with "/", which matches a base URL given without a trailing slash.
         */
        private String path;

        private ApiEndpointType(String path) {
            this.path = path;
        }

        /**
         * The absolute URL, read from the current environment on every call.
         */
        public String getUrl() {
            return AppSettings.getEnvironment().getBaseUrl() + path;
        }
    }
}
