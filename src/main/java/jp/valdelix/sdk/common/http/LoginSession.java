/*
 * Starts a server session for one ad SDK type: it checks first whether one exists and logs in only
 * when it does not. startSession hands MutexWaiter a lock shared by all instances, with a callback
 * whose isReady is true only while no login is in flight. The callback then runs checkLogin
 * against the check endpoint, and a false result leads to login. login posts the parameters from
 * buildParams, which add a SHA-256 signature for reward logins. A static loggingIn flag is set
 * when a login request is sent and cleared when its response or failure arrives. Results update
 * the session-started flag in AppSettings for the type and then reach the caller's ResultListener.
 */
package jp.valdelix.sdk.common.http;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.valdelix.sdk.common.ApiEndpoint;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.InitCallback;
import jp.valdelix.sdk.common.MutexWaiter;
import jp.valdelix.sdk.common.adid.AesCrypto;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.error.ErrorCode;
import jp.valdelix.sdk.common.SdkModule.AdType;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSession {
    /**
     * Empty class whose single instance is the shared lock passed to MutexWaiter.
     */
    private static class SessionLock {
    }

    /**
     * Static, so a login in flight for any SDK type makes every waiting callback's isReady false.
     */
    private static boolean loggingIn = false;
    private static SessionLock lock = new SessionLock();

    private AdType sdkType;

    public LoginSession(AdType sdkType) {
        this.sdkType = sdkType;
    }

    /**
     * Parameter order: udid, then user_id and rturl when non-null, then for SDK_REWARD a
     * signature, then the common parameters from AppSettings.
     */
    public static List<BasicNameValuePair> buildParams(AdType sdkType, String udid, String userid,
            String rturl) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("udid", udid));
        if (userid != null) {
            params.add(new BasicNameValuePair("user_id", userid));
        }
        if (rturl != null) {
            params.add(new BasicNameValuePair("rturl", rturl));
        }

        if (sdkType == AdType.SDK_REWARD) {
            // The signature covers a copy of the common parameters plus udid and user_id; a null
            // userid still enters the text as user_id=null.
            ArrayList<BasicNameValuePair> signatureParams = new ArrayList<BasicNameValuePair>(
                    AppSettings.getCommonParams());
            signatureParams.add(new BasicNameValuePair("udid", udid));
            signatureParams.add(new BasicNameValuePair("user_id", userid));

            // XXX keep alphabetical order of keys
            String secret = AesCrypto
                    .decryptPkcs5(
                            "lsk00519",
                            "0A78FEBE1D4E2EDF006DD13EADF4E5052306C6D11F50FA815040F54252CA4CCEE3FB92110D83A55B6D5FCBEFC7D9F34826ADF7EDD2C92DF1555FB615A7F6BF2DD445AB6497C9913F204AACE3605F710C8F0E8A9BE855557ECEA4C30501B4756E4F84A97756FD1A414457D0D09DBF6449C630DBD689A366864574EC33234CF8B107FCA2A57A379C3A4AD683544050E35A");

            // Whole name=value strings are compared, so user_id=9 and udid=5 sort as udid=5,
            // user_id=9.
            Collections.sort(signatureParams, new Comparator<BasicNameValuePair>() {
                @Override
                public int compare(BasicNameValuePair p1, BasicNameValuePair p2) {
                    String v1 = p1.getName() + "=" + p1.getValue();
                    String v2 = p2.getName() + "=" + p2.getValue();
                    return v1.compareTo(v2);
                }
            });

            // Each pair is joined as name=value followed by &, and the rot13 form of the secret
            // goes last. For example, pairs a=1 and b=2 give a=1&b=2& followed by that text, and
            // the SHA-256 of the whole string is sent as signature.
            StringBuilder signkey = new StringBuilder();
            for (BasicNameValuePair pair : signatureParams) {
                signkey.append(pair.getName());
                signkey.append("=");
                signkey.append(pair.getValue());
                signkey.append("&");
            }
            signkey.append(AesCrypto.rot13(secret));

            String signature = SdkUtils.sha256(signkey.toString());
            params.add(new BasicNameValuePair("signature", signature));
        }
        // The common parameters are added after the signature and are not sorted in the sent list.
        params.addAll(AppSettings.getCommonParams());
        return params;
    }

    private static void setLoggingIn(boolean flag) {
        loggingIn = flag;
    }

    private static boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * The listener may be null, and on success it receives Boolean true from either path. A failed
     * check leaves the session-started flag unchanged, while a failed login clears it.
     */
    public void startSession(final ResultListener listener) {
        AppLog.d("########## startSession called. ##########");
        final ResultListener loginListener = new ResultListener() {
            @Override
            public void onSuccess(Object result) {
                AppLog.d("########## session start successful. ##########");
                AppSettings.setSessionStarted(sdkType, true);
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable error) {
                AppLog.d(error.getMessage());
                AppSettings.setSessionStarted(sdkType, false);
                if (listener != null) {
                    listener.onError(error);
                }
            }
        };
        final ResultListener checkListener = new ResultListener() {
            @Override
            public void onSuccess(Object result) {
                // Only a Boolean true counts as an existing session; false or any other result
                // clears the flag and starts a login.
                if (result instanceof Boolean && (Boolean) result) {
                    AppLog.d("########## session already started. ##########");
                    AppSettings.setSessionStarted(sdkType, true);
                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                } else {
                    AppLog.d("########## no session found. create new session ##########");
                    AppSettings.setSessionStarted(sdkType, false);
                    login(loginListener);
                }
            }

            @Override
            public void onError(Throwable error) {
                AppLog.d("########## session check failed. ##########");
                if (listener != null) {
                    listener.onError(error);
                }
            }
        };
        InitCallback callback = new InitCallback() {
            @Override
            public void onReady(boolean ready) {
                // The ready argument is ignored; the check always runs once the waiter calls back.
                checkLogin(checkListener);
            }

            @Override
            public boolean isReady() {
                return !isLoggingIn();
            }
        };
        MutexWaiter.waitFor(lock, callback);
    }

    /**
     * Reports an error when there is no udid, or when a reward login has no user id. When no session
     * of the SDK type has been started, it reports false with no network call.
     */
    protected void checkLogin(final ResultListener listener) {
        ApiClient client = ApiClient.create(sdkType);
        if (AppSettings.getUdid() == null) {
            if (listener != null) {
                listener.onError(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
        } else if (sdkType == AdType.SDK_REWARD && TextUtils.isEmpty(AppSettings.getUserId())) {
            if (listener != null) {
                listener.onError(new ValdelixException("userid required for reward login"));
            }
        } else if (!AppSettings.isSessionStarted(sdkType)) {
            if (listener != null) {
                listener.onSuccess(false);
            }
        } else {
            // Only the reward and recommend types have a check endpoint; any other type is
            // reported as an error.
            String endpoint = null;
            if (sdkType == AdType.SDK_REWARD) {
                endpoint = ApiEndpoint.ApiEndpointType.REWARD_RA3_LOGIN_CHECK.getUrl();
            } else if (sdkType == AdType.SDK_RECOMMEND) {
                endpoint = ApiEndpoint.ApiEndpointType.RECOMMEND_LA2_LOGIN_CHECK.getUrl();
            }
            if (endpoint == null) {
                if (listener != null) {
                    listener.onError(new ValdelixException("SDK type mismatch"));
                }
            } else {
                client.get(endpoint, null, new JsonResponseHandler() {
                    @Override
                    protected void onFailure(Throwable error, JSONObject json) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }

                    @Override
                    protected void onSuccess(JSONObject json) {
                        try {
                            AppLog.d(json.toString(4));
                            // A session counts as live only when status and login_status are both
                            // true; a missing key throws JSONException, which is passed to
                            // onError.
                            if (json.getBoolean("status") && json.getBoolean("login_status")) {
                                if (listener != null) {
                                    listener.onSuccess(true);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onSuccess(false);
                                }
                            }
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onError(e);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Unlike startSession, the listener here is called without a null check, so callers must pass
     * one. With no udid the error is reported at once on the caller's thread, and the lock is
     * never waited on.
     */
    public void login(final ResultListener listener) {
        final AdType type = sdkType;
        final JsonResponseHandler handler = new JsonResponseHandler() {
            @Override
            protected void onFailure(Throwable error, JSONObject json) {
                setLoggingIn(false);
                listener.onError(error);
            }

            @Override
            protected void onSuccess(JSONObject json) {
                // The flag is cleared before the listener runs, so a listener that starts another
                // login is not held back by this one.
                setLoggingIn(false);
                try {
                    // Success needs status true and error_code equal to the first code compared
                    // here. The second code maps to an auth error, kind parameter_error to a
                    // parameter error, and anything else to an unexpected error. A missing status
                    // or error_code throws JSONException, which is reported as is.
                    if (json.getBoolean("status") && "100000000".equals(json.getString("error_code"))) {
                        AppSettings.setSessionStarted(sdkType, true);
                        AppLog.d("<<<<< login completed (" + sdkType.getLabel() + ")");
                        listener.onSuccess(true);
                    } else if ("202403001".equals(json.getString("error_code"))) {
                        AppLog.d("<<<<< login failed (" + sdkType.getLabel() + ")");
                        listener.onError(new ValdelixException(ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
                    } else if ("parameter_error".equals(json.optString("kind"))) {
                        AppLog.d("<<<<< login failed (" + sdkType.getLabel() + ")");
                        listener.onError(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
                    } else {
                        AppLog.d("<<<<< login failed (" + sdkType.getLabel() + ")");
                        listener.onError(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                    }
                } catch (JSONException e) {
                    AppLog.logException(e);
                    AppLog.d("<<<<< login failed (" + sdkType.getLabel() + ")");
                    listener.onError(e);
                }
            }
        };
        InitCallback callback = new InitCallback() {
            @Override
            public void onReady(boolean ready) {
                AppLog.d(">>>>> start login (" + sdkType.getLabel() + ")");
                // Set before the request is posted, so other waiters' isReady stays false until
                // the response handler clears it.
                setLoggingIn(true);

                String endpoint = null;
                if (type == AdType.SDK_REWARD) {
                    endpoint = ApiEndpoint.ApiEndpointType.REWARD_RA1_LOGIN.getUrl();
                } else if (type == AdType.SDK_RECOMMEND) {
                    endpoint = ApiEndpoint.ApiEndpointType.RECOMMEND_LA1_LOGIN.getUrl();
                } else {
                    AppLog.d("<<<<< login failed (" + sdkType.getLabel() + ")");
                    // notifyError reports on a new thread; the flag is reset here because no
                    // request, and so no handler, will clear it.
                    ResultListener.notifyError(listener, "SDK type mismatch");
                    setLoggingIn(false);
                    return;
                }
                String udid = AppSettings.getUdid();
                String userid = AppSettings.getUserId();
                // No rturl is sent on login.
                List<BasicNameValuePair> params = buildParams(sdkType, udid, userid, null);
                ApiClient client = ApiClient.create(type);
                client.post(endpoint, params, handler);
            }

            @Override
            public boolean isReady() {
                return !isLoggingIn();
            }
        };
        if (AppSettings.getUdid() == null) {
            listener.onError(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
        } else {
            MutexWaiter.waitFor(lock, callback);
        }
    }
}
