/*
 * Takes the device's advertising ID as the SDK's udid and reports it to a ResultListener. Without
 * a Context it reports VALDELIX_NEED_TO_INITIALIZE, and when
 * AdvertisingIdHolder.isPlayServicesOk() is false it reports VALDELIX_AD_TRACKING_LIMITED.
 * Otherwise it gives MutexWaiter a callback that is ready once AdvertisingIdHolder is no longer
 * checking. An ID that differs from the stored udid clears CacheStore and user state and flags the
 * change before it is saved.
 */
package jp.valdelix.sdk.common.adid;

import android.provider.BaseColumns;
import android.text.TextUtils;

import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.CacheStore;
import jp.valdelix.sdk.common.MutexWaiter;
import jp.valdelix.sdk.common.InitCallback;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.http.ResultListener;

import static jp.valdelix.sdk.common.error.ErrorCode.VALDELIX_AD_TRACKING_LIMITED;
import static jp.valdelix.sdk.common.error.ErrorCode.VALDELIX_NEED_TO_INITIALIZE;
import static jp.valdelix.sdk.common.error.ErrorCode.VALDELIX_UNEXPECTED_ERROR;

public class UdidFetcher implements BaseColumns {

	@SuppressWarnings("unused")
	private static boolean initialized = false;
	public static void fetchUdid(final ResultListener handler) {
    	if (AppSettings.getContext() == null) {
    		if (null != handler) handler.onError(new ValdelixException(VALDELIX_NEED_TO_INITIALIZE));
    	} else {
    		if (AdvertisingIdHolder.isPlayServicesOk()) {
    			MutexWaiter.waitFor (null, new InitCallback() {
					@Override
					public boolean isReady() {
						return !AdvertisingIdHolder.isChecking();
					}
					@Override
					public void onReady(boolean ready) {
						String id = AdvertisingIdHolder.getAdvertisingId();
						if (!TextUtils.isEmpty(id)) {
							AppLog.logWithPrefix("### get udid from adid. udid=" + id);
							String oldUdid = AppSettings.getUdid();
							// A missing stored udid becomes "NULL", so the first fetch of any
							// other ID counts as a change and clears cached state.
							if (oldUdid == null) oldUdid = "NULL";
							if (!id.equals(oldUdid)) {
								AppLog.logWithPrefix("##### udid was changed: " + oldUdid + " => " + id);
								CacheStore.clear();
								AppSettings.resetUserState();
								AppSettings.setUdidChanged(true);
							}
		                    AppSettings.setUdid(id);
		                    if (handler != null) handler.onSuccess(id);
						} else {
							if (null != handler) handler.onError(new ValdelixException(VALDELIX_UNEXPECTED_ERROR));
						}
					}
    			});
    		} else {
    			if (null != handler) handler.onError(new ValdelixException(VALDELIX_AD_TRACKING_LIMITED));
    		}
    	}
    }
}
