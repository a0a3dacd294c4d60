package jp.valdelix.sdk.common;

/**
 * Condition and continuation for MutexWaiter.
 */
public interface InitCallback {
    /**
     * True once the caller may proceed.
     */
    boolean isReady();

    /**
     * Called once: true when isReady() held, false when the wait timed out.
     */
    void onReady(boolean ready);
}
