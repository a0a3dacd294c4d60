package jp.valdelix.sdk.common;

/**
 * Receives the events of one ad. Error events carry the error code and a description.
 */
public interface AdListener {
    void onLoaded(AdCallback adCallback);

    void onMovieFinished(AdCallback adCallback);

    void onOpened(AdCallback adCallback);

    void onClosed(AdCallback adCallback);

    void onClosedWithError(AdCallback adCallback, int errorCode, String reason);

    void onFailedOpen(AdCallback adCallback, int errorCode, String reason, Throwable throwable);

    /**
     * onFailed gets load and request errors, and onFailedOpen gets errors while showing. Both
     * carry the throwable's code and message.
     */
    void onFailed(AdCallback adCallback, int errorCode, String reason, Throwable throwable);

    void onSoundUseStarted(AdCallback adCallback);

    void onSoundUseFinished(AdCallback adCallback);
}
