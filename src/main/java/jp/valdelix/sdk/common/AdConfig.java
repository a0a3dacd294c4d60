/*
 * Each enum keeps the integer it was declared with and returns it from getValue, so the declared
 * numbers matter and reordering constants does not change them. Area types also expose that number
 * as an ad model and as a decimal string.
 */
package jp.valdelix.sdk.common;

/**
 * Enumerations shared by the ad APIs. The numbers are the ones the server's ad data uses.
 */
public class AdConfig {
    public enum AdAreaType {
        AREA_RECTANGLE(1),
        AREA_SQUARE(2),
        LIST(3),
        PERMANENT(4),
        INTERSTITIAL(5),
        REWARDVIEW(6);

        private int value;

        private AdAreaType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Same number as getValue; for example, INTERSTITIAL gives 5.
         */
        public int getAdModel() {
            return value;
        }

        /**
         * The ad_model value sent to the server.
         */
        public String getName() {
            return String.valueOf(value);
        }

        /**
         * Same string as getName; for example, REWARDVIEW gives "6".
         */
        public String getModelName() {
            return String.valueOf(value);
        }
    }

    public enum AdPosition {
        TOP(0),
        MIDDLE(1),
        BOTTOM(2);

        private int value;

        private AdPosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AdEnvironment {
        RELEASE(1),
        SANDBOX(2),
        DEVELOP(3),
        STAGING(4);

        private int value;

        private AdEnvironment(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The ad server's address comes from the "valdelix.baseUrl" setting, for example
         * http://localhost:8080, without a trailing slash.
         */
        public String getBaseUrl() {
            // The system property is read on every call, so a change takes effect on the next URL
            // built. The result is the same whichever environment constant it is called on.
            return System.getProperty("valdelix.baseUrl", "http://localhost:8080");
        }
    }

    public enum AdFormat {
        /**
         * BANNER shares the number 2 with AdAreaType.AREA_SQUARE, and INTERSTITIAL shares 5 with
         * AdAreaType.INTERSTITIAL.
         */
        BANNER(2),
        INTERSTITIAL(5);

        private int value;

        private AdFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ExternalDisplay {
        EXTERNAL_DISPLAY_OFF(0),
        EXTERNAL_DISPLAY_ON(1);

        private int value;

        private ExternalDisplay(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
