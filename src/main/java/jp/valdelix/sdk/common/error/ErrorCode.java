/*
 * Pairs each numeric code with a default message. ValdelixException(ErrorCode) uses that message
 * as its exception message, and AdCallback hands the code to the ad's listener.
 */
package jp.valdelix.sdk.common.error;

/**
 * Error codes reported to applications. Unity receives the code as a decimal string.
 */
public enum ErrorCode {
    /**
     * Code 1 is also the fallback for any error that carries no ErrorCode of its own.
     */
    VALDELIX_UNEXPECTED_ERROR(1, "unexpected error"),
    VALDELIX_NEED_TO_INITIALIZE(2, "SDK is not initialized"),
    VALDELIX_SDK_VERSION_NOT_SUPPORTED(3, "OS version is not supported"),
    VALDELIX_NETWORK_ERROR(4, "network error"),
    VALDELIX_PARAMETER_ERROR(5, "parameter error"),
    VALDELIX_AD_TRACKING_LIMITED(6, "ad tracking is limited"),
    VALDELIX_NO_AD_CONTENT(7, "no ad content"),
    VALDELIX_APPLICATION_NOT_FOUND(8, "application not found"),
    VALDELIX_AUTH_LOGIN_ERROR(9, "login failed"),
    VALDELIX_ADNATIVE_JSON_ERROR(10, "ad data is broken"),
    VALDELIX_FREQUENCY_ZERO(11, "no display at this location now");

    private int code;
    private String message;

    private ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The value reported to listeners; codes run from 1 to 11 in declaration order.
     */
    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
