/*
 * Sends analytics events and own-ad show and click records to the server. sendAction waits for
 * UdidFetcher and then posts the event parameters to the AN1 endpoint. reportFirstBoot and
 * reportDailyActive skip that call when an encrypted marker in the inherited localStore already
 * matches, and they write the marker only after a successful send. touchOwnAdApi and showOwnAdApi
 * build their parameters first, run executeWithLogin, and post to the AN3 and AN2 endpoints only
 * after the login callback reports true. A response counts as success only when its error_code
 * equals "100000000".
 */
package jp.valdelix.sdk.analysis;

import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.valdelix.sdk.analysis.AnalysisConfig.ActionType;
import jp.valdelix.sdk.common.ActivityRequestRegistry;
import jp.valdelix.sdk.common.ApiEndpoint.ApiEndpointType;
import jp.valdelix.sdk.common.error.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.LocalStore;
import jp.valdelix.sdk.common.SdkModule;
import jp.valdelix.sdk.common.adid.AdvertisingIdHolder;
import jp.valdelix.sdk.common.adid.AesCrypto;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.adid.UdidFetcher;
import jp.valdelix.sdk.common.http.ApiClient;
import jp.valdelix.sdk.common.http.JsonResponseHandler;
import jp.valdelix.sdk.common.http.ResultListener;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アナリティクスコンテナクラス
 *
 */
public class AnalysisClient extends ActivityRequestRegistry {
	/**
	 * sdkType must be set before the next line, because it selects the preferences file that
	 * localStore reads and writes for the markers.
	 */
	public AnalysisClient() {
		super();
		this.localStore = new LocalStore();
		this.sdkType = AnalysisConfig.module;
        this.localStore.setPreferences(SdkUtils.getPreferences(sdkType));
	}

    /**
     * Any exception while reading or decrypting the marker is swallowed, and the event is then
     * sent anyway. Because the marker is stored only in onSuccess, a failed send is retried on the
     * next call.
     */
    public void reportFirstBoot() {
        try {
            // 値存在判定
            String firstBootValue = this.localStore.getString("AnFirstBoot");
            // 値あり
            if (firstBootValue != null) {
                // 値一致判定
                if ("1".equals(AesCrypto.decrypt(AnalysisConfig.getFirstBoot(), firstBootValue))) {
                	// すでに一度送信済みですのでリターン
                	return;
                }
            }
        } catch (Exception e) {
        }

        // 送信
        AppLog.logWithPrefix("Analysis FirstBoot: udid=" + AppSettings.getUdid());
        // The stored value is "1" encrypted with the key from AnalysisConfig.getFirstBoot(); the
        // check above decrypts with the same key, so the two must stay in step.
        sendAction(ActionType.FIRST_BOOT, null, new ResultListener() {
            @Override
            public void onSuccess(Object obj) {
                // 暗号化して保存
                localStore.putString("AnFirstBoot", AesCrypto.encrypt(AnalysisConfig.getFirstBoot(), "1"));
            }

            @Override
            public void onError(Throwable e) {
                // do nothing
            }
        });
    }

	/**
	 * The parameters are built inside the UdidFetcher callback, so AppSettings.getUdid() is read
	 * after the fetch has finished. If the fetch fails, the error is logged and passed on, and no
	 * request is made. listener may be null on every path.
	 */
	public void sendAction(final ActionType actionType, final String resultId, final ResultListener listener) {
		UdidFetcher.fetchUdid(new ResultListener() {
			@Override
			public void onSuccess(Object obj) {
		    	// Optional fields (result_id, user_id, udid_src) are added only when non-empty, so
		    	// the server never receives a blank value for them.
		    	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("udid", AppSettings.getUdid()));
				params.add(new BasicNameValuePair("action_type", actionType.getActionCode()));
				if (!TextUtils.isEmpty(resultId)) {
					params.add(new BasicNameValuePair("result_id", resultId));
				}
				if (!TextUtils.isEmpty(AppSettings.getUserId())) {
					params.add(new BasicNameValuePair("user_id", AppSettings.getUserId()));
				}
				// 広告IDを取得していれば送信する(任意のパラメータ)
				if (!TextUtils.isEmpty(AdvertisingIdHolder.getAdvertisingId())) {
					params.add(new BasicNameValuePair("udid_src", AdvertisingIdHolder.getAdvertisingId()));
				}
				// Only the daily-active event carries the device model and device name.
				if (actionType == ActionType.REGIST_DAU) {
					// add Device and Model
					params.add(new BasicNameValuePair("model", Build.MODEL));
					params.add(new BasicNameValuePair("device", Build.DEVICE));
				}
				// The common parameters are appended last, after the event-specific fields.
				params.addAll(AppSettings.getCommonParams());

				// This path posts through the inherited getApiClient(). The own-ad methods below
				// create a client per module instead.
				getApiClient().post(ApiEndpointType.ANALYSIS_AN1_REGIST.getUrl(), params, new JsonResponseHandler() {
					@Override
					protected void onFailure(Throwable e, JSONObject json) {
				    	AppLog.logException(e);
				    	if (listener != null) {
				    		listener.onError(e);
				    	}
				    }
					@Override
				    protected void onSuccess(JSONObject json) {
				    	try {
				    		// Success needs both status true and error_code "100000000"; any other
				    		// combination reports VALDELIX_UNEXPECTED_ERROR. A missing key makes
				    		// getBoolean or getString throw JSONException, which is logged and
				    		// passed to onError.
				    		if (json.getBoolean("status") == true) {
				    			if ("100000000".equals(json.getString("error_code")) == true) {
				    				// 成功
					    			if (listener != null) {
					    				listener.onSuccess(null);
					    			}
				    			} else {
					    			if (listener != null) {
					    				listener.onError(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					    			}
				    			}
				    		} else {
				    			if (listener != null) {
				    				listener.onError(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
				    			}
				    		}
						} catch (JSONException e) {
					    	AppLog.logException(e);
					    	if (listener != null) {
					    		listener.onError(e);
					    	}
						}
				    }
				});
			}

			@Override
			public void onError(Throwable e) {
				AppLog.logException(e);
		    	if (listener != null) {
		    		listener.onError(e);
		    	}
			}
		});
	}

    /**
     * Only logs and then reports true; there is no setup work between the two log lines.
     */
    public void initialize(ResultListener listener) {
        AppLog.logWithPrefix("########## analysis initialize started. ##########");

        AppLog.logWithPrefix("########## analysis initialize finished. ##########");
        if (listener != null) {
            listener.onSuccess(true);
        }
    }

	/**
	 * 自社クリック API コール
	 * @param module
	 * @param system
	 * @param adType
	 * @param impressionId
	 * @param adModel
	 * @param adLocation
	 * @param appliIdTo
	 * @param creativeId
	 * @param displayNumber
	 * @param incentiveType
	 * @param installFlg
	 * @param listener
	 */
	public void touchOwnAdApi(
			final SdkModule.AdType module,
			String system,
			int adType,
			String impressionId,
			int adModel,
			String adLocation,
			int appliIdTo,
			String creativeId,
			int displayNumber,
			String incentiveType,
			int installFlg,  final ResultListener listener) {

    	// int arguments are sent as their decimal strings, e.g. adType 2 becomes "2". The common
    	// parameters are appended after the ad fields.
    	final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    	params.add(new BasicNameValuePair("system", system));
    	params.add(new BasicNameValuePair("ad_type", String.valueOf(adType)));
    	params.add(new BasicNameValuePair("impression_id", impressionId));
    	params.add(new BasicNameValuePair("ad_model", String.valueOf(adModel)));
    	params.add(new BasicNameValuePair("ad_location", adLocation));
    	params.add(new BasicNameValuePair("appli_id_to", String.valueOf(appliIdTo)));
    	params.add(new BasicNameValuePair("creative_id", creativeId));
    	params.add(new BasicNameValuePair("display_number", String.valueOf(displayNumber)));
    	params.add(new BasicNameValuePair("incentive_type", incentiveType));
    	params.add(new BasicNameValuePair("install_flg", String.valueOf(installFlg)));
		params.addAll(AppSettings.getCommonParams());

	    AppLog.logWithPrefix("-- touchOwnAd call API --");

	    // The URL is looked up here only for logging. The login callback looks it up again when it
	    // posts.
	    String url = ApiEndpointType.ANALYSIS_AN3_CLICK_REGIST.getUrl();
	    AppLog.logWithPrefix("url   :" + url);
	    AppLog.logWithPrefix("params:" + params.toString());

	    // Unlike sendAction, success is judged on error_code alone, without a status check, and
	    // onSuccess receives null rather than the response.
	    final JsonResponseHandler handler = new JsonResponseHandler() {
	    	// 失敗.
	    	@Override
		    protected void onFailure(Throwable e, JSONObject json) {
		    	AppLog.logException(e);
		    	if (listener != null) {
		    		listener.onError(e);
		    	}
		    }

		    // 成功.
		    @Override
		    protected void onSuccess(JSONObject json) {
		    	try {
					String errorCode = json.getString("error_code");
					if("100000000".equals(errorCode) == false) { // 100000000以外の場合はエラーよって終了
				    	if (listener != null) {
				    		listener.onError(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
				    	}
					} else {
				    	if (listener != null) {
				    		listener.onSuccess(null);
				    	}
					}
				} catch (JSONException e) {
			    	AppLog.logException(e);
			    	if (listener != null) {
			    		listener.onError(e);
			    	}
				}
			}
		};

    	// Login counts as successful only when the callback value is a Boolean true. null, false
    	// or any other type ends in a "Login failed" error, and nothing is posted.
    	ResultListener loginListener = new ResultListener() {
    		@Override
			public void onSuccess(Object obj) {
				boolean loginResult = false;
				if (obj instanceof Boolean) {
					loginResult = ((Boolean)obj).booleanValue();
				}
				if (loginResult == true) {
			    	String url = ApiEndpointType.ANALYSIS_AN3_CLICK_REGIST.getUrl();
			    	// 呼び出し
			    	ApiClient client = ApiClient.create(module);
			        client.post(url, params, handler);
				} else {
			    	if (listener != null) {
			    		listener.onError(new ValdelixException("Login failed"));
			    	}
				}
			}
    		@Override
			public void onError(Throwable e) {
		    	if (listener != null) {
		    		listener.onError(e);
		    	}
			}
		};
        // Starts the chain: nothing is sent until executeWithLogin calls loginListener back.
        executeWithLogin(loginListener, module);
	}

	/**
	 * 自社在庫表示 API コール
	 * @param module
	 * @param system
	 * @param adType
	 * @param impressionId
	 * @param adModel
	 * @param adLocation
	 * @param appliIdToList
	 * @param creativeIdList
	 * @param incentiveTypeList
	 * @param installFlgList
	 * @param listener
	 */
	public void showOwnAdApi(
			final SdkModule.AdType module,
			String system,
			int adType,
			String impressionId,
			int adModel,
			String adLocation,
			List<String> appliIdToList,
			List<String> creativeIdList,
			List<String> incentiveTypeList,
			List<String> installFlgList, final ResultListener listener) {

    	final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    	params.add(new BasicNameValuePair("system", system));
    	params.add(new BasicNameValuePair("ad_type", String.valueOf(adType)));
    	params.add(new BasicNameValuePair("impression_id", impressionId));
    	params.add(new BasicNameValuePair("ad_model", String.valueOf(adModel)));
    	params.add(new BasicNameValuePair("ad_location", adLocation));
    	// Each list entry becomes its own pair under a key ending in "[]", so the server receives
    	// the values as arrays in list order.
    	for(int i = 0; i < appliIdToList.size(); i++) {
    		params.add(new BasicNameValuePair("appli_id_to_list[]", appliIdToList.get(i)));
    	}
    	for(int i = 0; i < appliIdToList.size(); i++) {
    		params.add(new BasicNameValuePair("creative_id_list[]", creativeIdList.get(i)));
    	}
    	for(int i = 0; i < incentiveTypeList.size(); i++) {
    		params.add(new BasicNameValuePair("incentive_type_list[]", incentiveTypeList.get(i)));
    	}
    	// Values are mapped to 1 for exactly "1" and 0 otherwise; a null entry throws.
    	for(int i = 0; i < installFlgList.size(); i++) {
    		String installFlg = "";
	    	if(installFlgList.get(i).equals("1")) {
	    		installFlg += "1";
	    	} else {
	    		installFlg += "0";
	    	}

    		params.add(new BasicNameValuePair("install_flg_list[]", installFlg));
    	}
		params.addAll(AppSettings.getCommonParams());

	    AppLog.logWithPrefix("-- showOwnAd call API --");

	    String url = ApiEndpointType.ANALYSIS_AN2_LIST_REGIST.getUrl();
	    AppLog.logWithPrefix("url   :" + url);
	    AppLog.logWithPrefix("params:" + params.toString());

	    // On success the whole response JSON is passed to the listener, unlike touchOwnAdApi,
	    // which passes null. The response is also logged indented by four spaces.
	    final JsonResponseHandler handler = new JsonResponseHandler() {

	    	// 失敗.
	    	@Override
		    protected void onFailure(Throwable e, JSONObject json) {
		    	AppLog.logWithPrefix("########## Error : showOwnAd Error. ##########");
		    	AppLog.logWithPrefix((json == null ? null : json.toString()));
		    	AppLog.logException(e);
		    	if (listener != null) {
		    		listener.onError(e);
		    	}
		    }

		    // 成功.
		    @Override
		    protected void onSuccess(JSONObject json) {
		    	try {
					String errorCode = json.getString("error_code");
					if("100000000".equals(errorCode) == false) {										// 100000000以外の場合はエラーよって終了

				    	if (listener != null) {
				    		listener.onError(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
				    	}
				    	AppLog.logWithPrefix(json.toString(4));
					} else {
				    	if (listener != null) {
				    		listener.onSuccess(json);
				    	}
				        AppLog.logWithPrefix(json.toString(4));
					}
				} catch (JSONException e) {
			    	AppLog.logException(e);
			    	if (listener != null) {
			    		listener.onError(e);
			    	}
				}
			}
		};

		// Same login gate as touchOwnAdApi: only a Boolean true result posts to the AN2 endpoint.
		ResultListener loginListener = new ResultListener() {
			@Override
			public void onSuccess(Object obj) {
				boolean loginResult = false;
				if (obj instanceof Boolean) {
					loginResult = ((Boolean)obj).booleanValue();
				}
				if (loginResult == true) {
			    	String url = ApiEndpointType.ANALYSIS_AN2_LIST_REGIST.getUrl();
			    	// 呼び出し
			    	ApiClient client = ApiClient.create(module);
			        client.post(url, params, handler);
				} else {
			    	if (listener != null) {
			    		listener.onError(new ValdelixException("Login failed"));
			    	}
				}
			}
			@Override
			public void onError(Throwable e) {
		    	if (listener != null) {
		    		listener.onError(e);
		    	}
			}
		};
        executeWithLogin(loginListener, module);
	}

    /**
     * The event is skipped only when the stored date decrypts to today and
     * AppSettings.isDauRequired() is false. A missing or unreadable marker, or the required flag,
     * leads to a send, and any exception in the check is swallowed.
     */
    public void reportDailyActive() {
        try {
            // 本日の日付取得
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String today = sdf.format(Calendar.getInstance().getTime());

            // 値存在判定
            String registDate = this.localStore.getString("AnRegistDate");
            // 値あり
            if (registDate != null) {
            	// 値一致判定
            	if (today.equals(AesCrypto.decrypt(AnalysisConfig.getRegistDate(), registDate))) {
                	if (AppSettings.isDauRequired() == false) {
	                	// すでに本日送信済みですのでリターン
	                	return;
                	}
                }
            }
        } catch (Exception e) {
        }

        // 送信
        AppLog.logWithPrefix("Analysis DAU: udid=" + AppSettings.getUdid());
        // After a successful send the date is computed again, so a request that finishes after
        // midnight stores the later day. Clearing the DAU-required flag means a later call that
        // same day is skipped.
        sendAction(ActionType.REGIST_DAU, null, new ResultListener() {
        	@Override
        	public void onSuccess(Object obj) {
        		// 本日の日付を暗号化して保存
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            	String today = sdf.format(Calendar.getInstance().getTime());
            	localStore.putString("AnRegistDate", AesCrypto.encrypt(AnalysisConfig.getRegistDate(), today));
            	AppSettings.setDauRequired(false);
        	}
        	@Override
        	public void onError(Throwable e) {
        		// do nothing
        	}
        });
    }

    /**
     * Sends the SET_USERID event. The user_id parameter is included only when
     * AppSettings.getUserId() is non-empty at send time.
     */
    public void setUserId(ResultListener listener) {
    	sendAction(ActionType.SET_USERID, null, listener);
    }
}
