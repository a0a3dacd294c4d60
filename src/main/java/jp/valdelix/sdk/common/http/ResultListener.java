/*
 * Callback pair for asynchronous results. notifyError delivers the error on a new thread, so the
 * listener runs off the caller's thread; a null listener receives nothing.
 */
package jp.valdelix.sdk.common.http;

import jp.valdelix.sdk.common.ValdelixException;

public abstract class ResultListener {
    public abstract void onSuccess(Object result);

    public abstract void onError(Throwable error);

    public static void notifyError(final ResultListener listener, final String msg) {
        if (listener != null) {
            new Thread() {
                public void run() {
                    listener.onError(new ValdelixException(msg));
                }
            }.start();
        }
    }
}
