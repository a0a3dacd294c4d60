package jp.valdelix.sdk.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.valdelix.sdk.common.AdConfig.AdEnvironment;
import jp.valdelix.sdk.common.http.ApiClient;
import jp.valdelix.sdk.common.http.LoginSession;
import jp.valdelix.sdk.common.http.ResultListener;

/**
 * Base of the SDK's service clients, and the registry that hands the activities the SDK starts
 * for a result the callback registered under their request code.
 */
public class ActivityRequestRegistry {
    /**
     * Holds at most one entry per request code; a later reserve or register under the same code
     * replaces the earlier entry.
     */
    private static final Map<Integer, AdCallback> requests = new HashMap<Integer, AdCallback>();

    protected LocalStore localStore;
    protected SdkModule.AdType sdkType;

    /**
     * First step of the SDK's initialization: keeps the application, its id and the server
     * environment for the rest of the SDK.
     */
    public static void register(Context context, String appId, AdEnvironment environment, ResultListener listener) {
        // The context must not be null, as its application context is taken. The listener hears
        // success straight after the settings are stored, because nothing here can fail.
        AppSettings.register(context, appId, environment);
        if (listener != null) {
            listener.onSuccess(Boolean.TRUE);
        }
    }

    /**
     * Marks the code as used with no callback, so take gives null for it, the same as for an
     * unknown code.
     */
    public static synchronized void reserve(int requestCode) {
        requests.put(Integer.valueOf(requestCode), null);
    }

    public static synchronized void register(int requestCode, AdCallback callback) {
        requests.put(Integer.valueOf(requestCode), callback);
    }

    /**
     * Hands over the callback registered for the request code, once; null if there is none.
     */
    public static synchronized AdCallback take(int requestCode) {
        // Removing on read means a second take of the same code, for example by a recreated
        // activity, gets null.
        return requests.remove(Integer.valueOf(requestCode));
    }

    /**
     * A new client each time: a client cannot be reused after its request.
     */
    public ApiClient getApiClient() {
        return ApiClient.create(sdkType);
    }

    /**
     * Opens or checks the server session of the given type, then calls the listener with
     * Boolean.TRUE.
     */
    public void executeWithLogin(ResultListener listener, SdkModule.AdType type) {
        new LoginSession(type).startSession(listener);
    }
}
