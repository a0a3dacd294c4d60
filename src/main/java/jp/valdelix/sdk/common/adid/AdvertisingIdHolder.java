/*
 * Holds the device advertising ID in static state, fetched only after Google Play Services is
 * confirmed present. initialize checks the OS level and Play Services on the calling thread, then
 * reads the ID on a new background thread. Until that thread finishes, getAdvertisingId returns
 * null and isAdTrackingLimited returns false. isChecking tells callers whether the fetch is still
 * running.
 */
package jp.valdelix.sdk.common.adid;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import jp.valdelix.sdk.common.AppSettings;

public class AdvertisingIdHolder {

	/**
	 * These fields are volatile because the background thread writes adInfo and checking while
	 * other threads read them.
	 */
	private static volatile boolean available = false;
	private static volatile boolean checking = false;
	private static volatile AdvertisingIdClient.Info adInfo;

	public static String getAdvertisingId() {
		if (adInfo == null) {
			return null;
		}
		return adInfo.getId();
	}

	public static void initialize(final Context context) {
		// API level 8 and below is treated as having no Play Services.
		if (Build.VERSION.SDK_INT <= 8) {
			available = false;
			checking = false;
			return;
		}

		try {
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			if (status != ConnectionResult.SUCCESS) {
				AppLog.logWithPrefix("***** check Google Play Service : ERR Status=" + status + " ( see ConnectionResult )");
				available = false;
				checking = false;
				return;
			}

			AppLog.logWithPrefix("***** check Google Play Service : OK");
			available = true;
			// checking is raised before the thread starts, so isChecking is already true when
			// initialize returns.
			checking = true;

			new Thread() {
				@Override
				public void run() {
					try {
						// On any of the caught failures adInfo keeps its previous value, which is
						// null on a first run.
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					} catch (IllegalStateException e) {
						AppLog.logException(e);
					} catch (GooglePlayServicesRepairableException e) {
						AppLog.logException(e);
					} catch (IOException e) {
						AppLog.logException(e);
					} catch (GooglePlayServicesNotAvailableException e) {
						AppLog.logException(e);
					}
					// Cleared after the fetch completes or after one of the caught exceptions is
					// logged.
					checking = false;
					AppLog.logWithPrefix("***** check AdvertisingIdClient : " + adInfo);
				}

			}.start();

		} catch (Exception e) {
			AppLog.logWithPrefix("***** error to check Google Play Service : ");
			AppLog.logException(e);
			available = false;
			checking = false;
		}
	}

	public static boolean isAdTrackingLimited() {
		// An unknown status counts as not limited: both missing Play Services and a pending fetch
		// return false.
		if (!isPlayServicesOk()) {
			return false;
		}
		if (adInfo == null) {
			return false;
		}
		return adInfo.isLimitAdTrackingEnabled();
	}

	public static boolean isPlayServicesOk() {
		return available;
	}

	public static void initializeFromApp() {
		initialize(AppSettings.getContext());
	}

	public static boolean isChecking() {
		return checking;
	}

}
