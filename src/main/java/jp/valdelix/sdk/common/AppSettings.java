package jp.valdelix.sdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.AdConfig.AdEnvironment;
import jp.valdelix.sdk.common.SdkModule.AdType;
import jp.valdelix.sdk.common.adid.AesCrypto;
import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.http.UrlBuilder;

import org.apache.http.message.BasicNameValuePair;

/**
 * Process-wide SDK settings. The context, app id and environment come from
 * ActivityRequestRegistry.register; udid, user id, category and the session and DAU flags are kept
 * in the SDK_VALDELIX preferences, so they outlive the process.
 */
public class AppSettings {
    private static final String SDK_NAME = "ValdelixSDK";
    private static final String SDK_VERSION = "1.0";
    /**
     * Both the connection and socket timeouts are 30000 ms, that is 30 s.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private static Context context = null;
    private static String appId = null;
    /**
     * Stays SANDBOX until register gets a non-null environment; a null environment keeps the
     * current one.
     */
    private static AdEnvironment environment = AdEnvironment.SANDBOX;
    private static boolean sdkReady = false;
    private static boolean udidChanged = false;

    static void register(Context appContext, String id, AdEnvironment adEnvironment) {
        // The application context is kept rather than the activity, so this static field does not
        // hold on to an activity.
        context = appContext.getApplicationContext();
        appId = id;
        if (adEnvironment != null) {
            environment = adEnvironment;
        }
    }

    public static Context getContext() {
        return context;
    }

    public static AdEnvironment getEnvironment() {
        return environment;
    }

    public static boolean isDebugMode() {
        // False before register, while there is no context.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppVersion() {
        return SdkUtils.getCurrentVersionCode();
    }

    public static String getAppHash() {
        // Null before register; after it, the SHA-256 of the package name.
        return context == null ? null : SdkUtils.sha256(context.getPackageName());
    }

    public static String getCategoryId() {
        return getSecret("category");
    }

    public static void setCategoryId(String categoryId) {
        putSecret("category", categoryId);
    }

    public static int getConnectionTimeout() {
        return TIMEOUT_MILLIS;
    }

    public static int getSocketTimeout() {
        return TIMEOUT_MILLIS;
    }

    public static String getUdid() {
        return getSecret("udid");
    }

    public static void setUdid(String udid) {
        putSecret("udid", udid);
    }

    public static void setUdidChanged(boolean changed) {
        udidChanged = changed;
    }

    /**
     * A new udid is a new user for the server: its sessions must be opened again and today's DAU
     * reported again.
     */
    public static void resetUserState() {
        // Every type is cleared, SDK_UNKNOWN included.
        for (AdType type : AdType.values()) {
            setSessionStarted(type, false);
        }
        setDauRequired(true);
    }

    public static String getUserId() {
        return getSecret("userid");
    }

    public static void setUserId(String userId) {
        putSecret("userid", userId);
    }

    public static String getUserIdKey() {
        // This is the same key getSecret uses for "userid", so it locates the stored user id.
        return AesCrypto.encrypt("userid0519", "userid");
    }

    /**
     * URL-encoded, because GET requests append values as they are.
     */
    public static List<BasicNameValuePair> getCommonParams() {
        return UrlBuilder.buildCommonParams(true);
    }

    public static List<BasicNameValuePair> getAuthParams() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The udid goes first, ahead of the common parameters. It is added even while it is still
        // null.
        params.add(new BasicNameValuePair("udid", getUdid()));
        params.addAll(getCommonParams());
        return params;
    }

    public static boolean isInitialized() {
        return sdkReady;
    }

    public static void setSdkReady(boolean ready) {
        sdkReady = ready;
    }

    public static Object getInitResult() {
        // The stored udid, which is null until one has been set.
        return getUdid();
    }

    public static void setSessionStarted(AdType type, boolean started) {
        // One flag per type, keyed before encryption by "session" + the type's name, for example
        // "sessionvaldelix_reward".
        SdkUtils.putBoolean(AesCrypto.encrypt("session0519", "session" + type.getName()), started);
    }

    /**
     * False until a session of this type has been started, so the login check can be skipped.
     */
    public static boolean isSessionStarted(AdType type) {
        return SdkUtils.getBoolean(AesCrypto.encrypt("session0519", "session" + type.getName()));
    }

    public static boolean isDauRequired() {
        return SdkUtils.getBoolean(AesCrypto.encrypt("dau0519", "dauRequired"));
    }

    public static void setDauRequired(boolean required) {
        SdkUtils.putBoolean(AesCrypto.encrypt("dau0519", "dauRequired"), required);
    }

    /**
     * Keys and values are stored encrypted, as the user id always has been: key
     * encrypt(name + "0519", name), value encrypt(name + "0519", value).
     */
    private static String getSecret(String name) {
        String value = SdkUtils.getString(AdType.SDK_VALDELIX, AesCrypto.encrypt(name + "0519", name));
        // A missing value stays null and is not decrypted. For "udid", the key is
        // encrypt("udid0519", "udid").
        return value == null ? null : AesCrypto.decrypt(name + "0519", value);
    }

    private static void putSecret(String name, String value) {
        // A null value is written as null, unencrypted.
        SdkUtils.putString(AdType.SDK_VALDELIX, AesCrypto.encrypt(name + "0519", name),
                value == null ? null : AesCrypto.encrypt(name + "0519", value));
    }
}
