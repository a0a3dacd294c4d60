/*
 * Delivers the outcome of an HTTP request to subclass hooks through Android Messages. The what
 * code selects the hook: 0 for success text, 1 for a failure and 2 for bytes. postMessage hands
 * the message to the Handler, and dispatchMessage unpacks it and calls onSuccess, onFailure or
 * onBytes. Without a Handler, dispatch happens immediately on the posting thread.
 */
package jp.valdelix.sdk.common.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.apache.http.HttpResponse;

import jp.valdelix.sdk.common.ValdelixException;

public abstract class AsyncCallback {
    private Handler handler;

    /**
     * The Handler binds to the constructing thread's Looper, so callbacks arrive on that thread;
     * on a thread without a Looper handler stays null.
     */
    public AsyncCallback() {
        if (Looper.myLooper() != null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    AsyncCallback.this.dispatchMessage(msg);
                }
            };
        }
    }

    protected Message createMessage(int what, Object object) {
        Message msg;
        if (handler != null) {
            msg = handler.obtainMessage(what, object);
        } else {
            msg = Message.obtain();
            msg.what = what;
            msg.obj = object;
        }
        return msg;
    }

    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
        case 0:
            String response = (String) msg.obj;
            onSuccess(response);
            break;
        case 1:
            // Code 1 carries a two-element array: the error first, then the content text, which
            // may be null.
            Object arr[] = (Object[]) msg.obj;
            Throwable t = (Throwable) arr[0];
            String content = (String) arr[1];
            onFailure(t, content);
            break;
        case 2:
            byte[] bytes = (byte[]) msg.obj;
            onBytes(bytes);
            break;
        default:
            // An unrecognised code is reported as a failure with null content.
            onFailure(new ValdelixException("unknown message code"), null);
        }
    }

    protected abstract void onSuccess(String response);

    protected abstract void onFailure(Throwable error, String content);

    protected void failWithResponse(Throwable error, HttpResponse response) {
        postMessage(createMessage(1, new Object[] { error, response }));
    }

    /**
     * Does nothing unless overridden, so binary results are dropped by subclasses that implement
     * only the text hooks.
     */
    protected void onBytes(byte[] bytes) {
    }

    protected void postMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        } else {
            dispatchMessage(msg);
        }
    }

    protected void postSuccess(String response) {
        postMessage(createMessage(0, response));
    }

    protected void postBytes(byte[] bytes) {
        postMessage(createMessage(2, bytes));
    }
}
