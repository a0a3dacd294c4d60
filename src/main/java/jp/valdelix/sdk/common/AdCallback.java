/*
 * Translates the results and view events of one ad into AdListener calls, passing itself to the
 * listener as the handle of that ad. Successful ResultListener results become onLoaded and
 * failures become onFailed; the error code comes from the throwable through codeOf.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.AdConfig.AdAreaType;
import jp.valdelix.sdk.common.error.ErrorCode;
import jp.valdelix.sdk.common.http.ResultListener;

/**
 * Routes every event of one ad to its AdListener. A null listener silences the events.
 */
public class AdCallback extends ResultListener {
    private AdListener listener;

    /**
     * The placement, area type and image name only name the request for the caller; the events
     * do not depend on them.
     */
    public AdCallback(String placement, AdAreaType areaType, String imageName, AdListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the callback itself, so the same object can go wherever a ResultListener is expected
     * and still report to the ad's listener.
     */
    public ResultListener getListener() {
        return this;
    }

    public AdListener getOpenFailureHandler() {
        return listener;
    }

    @Override
    public void onSuccess(Object result) {
        // The result value is ignored; any success counts as the ad having loaded.
        onLoaded();
    }

    @Override
    public void onError(Throwable error) {
        // The code comes from codeOf. For example, new
        // ValdelixException(ErrorCode.VALDELIX_NETWORK_ERROR) reports 4, while an
        // IllegalStateException reports 1.
        onError(codeOf(error), error.getMessage(), error);
    }

    public void onError(int code, String message, Throwable error) {
        if (listener != null) {
            listener.onFailed(this, code, message, error);
        }
    }

    /**
     * Open failures go to onFailedOpen rather than onFailed, with the code derived the same way as
     * in onError.
     */
    public void onFailedOpen(Throwable error) {
        if (listener != null) {
            listener.onFailedOpen(this, codeOf(error), error.getMessage(), error);
        }
    }

    public void onLoaded() {
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    public void onOpened() {
        if (listener != null) {
            listener.onOpened(this);
        }
    }

    public void onClosed() {
        if (listener != null) {
            listener.onClosed(this);
        }
    }

    public void onMovieFinished() {
        if (listener != null) {
            listener.onMovieFinished(this);
        }
    }

    public void onSoundUseStarted() {
        if (listener != null) {
            listener.onSoundUseStarted(this);
        }
    }

    public void onSoundUseFinished() {
        if (listener != null) {
            listener.onSoundUseFinished(this);
        }
    }

    /**
     * Only ValdelixException carries its own code; every other throwable maps to
     * VALDELIX_UNEXPECTED_ERROR, code 1.
     */
    private static int codeOf(Throwable error) {
        if (error instanceof ValdelixException) {
            return ((ValdelixException) error).getErrorCode();
        }
        return ErrorCode.VALDELIX_UNEXPECTED_ERROR.getCode();
    }
}
