package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.error.ErrorCode;

/**
 * An SDK error with its code. Built from a message alone, it carries VALDELIX_UNEXPECTED_ERROR.
 */
public class ValdelixException extends Exception {
    private ErrorCode errorCode;

    public ValdelixException(String message) {
        super(message);
        this.errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR;
    }

    public ValdelixException(ErrorCode errorCode) {
        // The message is the code's fixed text, for example "network error" for code 4.
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode.getCode();
    }
}
