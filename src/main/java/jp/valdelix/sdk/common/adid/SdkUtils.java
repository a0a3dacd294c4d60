/*
 * Static helpers shared by the SDK: SharedPreferences access keyed by ad type name, version and
 * installed-package lookups through PackageManager, local time and date strings, UUIDs and SHA-256
 * hex digests. The checkReady variants all funnel into checkReadyAndNotify. It tests the Android
 * version, then SDK initialization, and reports the first failure to whichever of a ResultListener
 * and an AdCallback is non-null. The preference helpers return defaults and skip writes while
 * AppSettings holds no Context.
 */
package jp.valdelix.sdk.common.adid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jp.valdelix.sdk.common.AdCallback;
import jp.valdelix.sdk.common.AdOptions;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.SdkModule;
import jp.valdelix.sdk.common.banner.AdManager;
import jp.valdelix.sdk.common.http.ResultListener;

import static jp.valdelix.sdk.common.error.ErrorCode.VALDELIX_NEED_TO_INITIALIZE;
import static jp.valdelix.sdk.common.error.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED;

public class SdkUtils {

	/**
	 * FROYO is API level 8, so any device at level 8 or above passes.
	 */
	@SuppressLint("InlinedApi")
	public static boolean isVersionSupported() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Each ad type gets its own private preferences file, named by adType.getName(); the result is
	 * null until AppSettings has a Context.
	 */
	public static SharedPreferences getPreferences(SdkModule.AdType adType) {
		if (AppSettings.getContext() == null) return null;
		String name = adType.getName();
		return AppSettings.getContext().getSharedPreferences(name,
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns the versionCode as text, or an empty string when context is null or the package
	 * lookup fails.
	 */
	public static String getVersionCode(Context context) {
		String versionCode = "";
		if (context == null) return versionCode;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			versionCode = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.logException(e);
		}
		return versionCode;
	}

	public static boolean isSdkInitialized() {
		return AppSettings.isInitialized();
	}

	public static boolean isAdManagerInitialized() {
		return AdManager.isInitialized();
	}

	/**
	 * Matches against getName(), not the enum constant's name; a name with no match, or null,
	 * yields SDK_UNKNOWN.
	 */
	public static SdkModule.AdType getAdType(String name) {
		for (SdkModule.AdType adType : SdkModule.AdType.values()) {
			if (adType.getName().equals(name)) {
				return adType;
			}
		}
		return SdkModule.AdType.SDK_UNKNOWN;
	}

	/**
	 * Reads from the SDK_VALDELIX file; false when the key is absent or no Context is set.
	 */
	public static boolean getBoolean(String key) {
		SharedPreferences preferences = SdkUtils.getPreferences(SdkModule.AdType.SDK_VALDELIX);
			return preferences != null ?
				preferences.getBoolean(key, false) :
				false;
	}

	/**
	 * commit writes synchronously, so the value is stored by the time this returns.
	 */
	public static void putBoolean(String key, boolean value) {
		SharedPreferences preferences = getPreferences(SdkModule.AdType.SDK_VALDELIX);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putBoolean(key, value);
				editor.commit();
			}
		}
	}

	/**
	 * A null adType falls back to SDK_VALDELIX; returns null when the key or the Context is
	 * missing.
	 */
	public static String getString(SdkModule.AdType adType, String key) {
		if (adType == null) { adType = SdkModule.AdType.SDK_VALDELIX; }
		SharedPreferences preferences = getPreferences(adType);
		return preferences != null ?
			preferences.getString(key, null) :
			null;
	}

	public static void putString(SdkModule.AdType adType, String key, String value) {
		if (adType == null) { adType = SdkModule.AdType.SDK_VALDELIX; }
		SharedPreferences preferences = getPreferences(adType);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				AppLog.logWithPrefix("########## ShaPref Finish. ##########");
				editor.putString(key, value);
				editor.commit();
			}
		}
	}

	public static void removePreference(String key) {
		SharedPreferences preferences = getPreferences(SdkModule.AdType.SDK_VALDELIX);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.remove(key);
				editor.commit();
			}
		}
	}

    public static String getCurrentVersionCode() {
    	return getVersionCode(AppSettings.getContext());
    }
	public static File getExternalFile(String fileName) {
		return new File(Environment.getExternalStorageDirectory(), fileName);
	}

    public static boolean isExternalStorageMounted() {
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		return true;
    	}
    	return false;
    }

    /**
     * getPackageInfo throws when the package isn't installed, and any exception, including one
     * from a missing Context, yields false.
     */
    public static boolean isPackageInstalled(String pkgName) {
        if(pkgName == null)
                return false;
        try {
                @SuppressWarnings("unused")
                PackageInfo pi = AppSettings.getContext().getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
                return true;
        } catch (Exception e) {
                return false;
        }
    }

    /**
     * Locale.US keeps the digits ASCII, and HH is the 24-hour clock, giving e.g. 14:05:09.123 with
     * milliseconds or 14:05:09 without.
     */
    public static String formatTime(boolean isMilliSec) {
        String FORMAT;
        if (isMilliSec)
                FORMAT = "HH:mm:ss.SSS";
        else
                FORMAT = "HH:mm:ss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT, Locale.US);
        Date date = Calendar.getInstance().getTime();
        return dateFormat.format(date);

    }
    public static String getDateString() {          //yyyy-MM-dd
        String FORMAT = "yyyy-MM-dd";
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT, Locale.US);
        Date date = Calendar.getInstance().getTime();
        return dateFormat.format(date);
    }
    public static String getTimeString() {          //HH:mm:ss
        return formatTime(false);
    }
    public static String generateUuid() {           //uuid
        return UUID.randomUUID().toString();
    }
    /**
     * Hashes the string's UTF-8 bytes into 64 lowercase hex characters; any exception, including
     * one from a null input, leaves the result null.
     */
    @SuppressLint("NewApi")
    public static String sha256(String string) {
        String sha256 = null;
        try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(string.getBytes(Charset.forName("UTF-8")));
            byte[] digest = md.digest();
            sha256 = toHex(digest);
        } catch (Exception e) {
        }
        return sha256;
    }
    /**
     * Masking with 0xff turns a signed byte into 0–255, and values below 16 get a leading zero so
     * every byte takes two characters: byte -1 gives 255, "ff", and byte 10 gives "0a".
     */
    private static String toHex(byte[] in) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < in.length; i++) {
                int unsignedByte = (int)in[i]&0xff;
                if(unsignedByte<16) buf.append("0");
                buf.append(Integer.toHexString(unsignedByte));
        }
        return buf.toString();
    }

    public static boolean checkReady(ResultListener handler) {
    	return checkReadyWithOptions(handler, null);
    }

    public static boolean checkReadyWithOptions(ResultListener handler, AdOptions options) {
    	AdCallback adHandler = new AdCallback(null, null, null, options);
    	return checkReadyAndNotify(handler, adHandler);
    }

    public static boolean checkReadyWithHandler(AdCallback handler) {
    	return checkReadyAndNotify(null, handler);
    }

    public static boolean checkReadyDefault() {
    	return checkReadyWithOptions(null, null);
    }

    /**
     * Version is checked before initialization, so an unsupported device reports
     * VALDELIX_SDK_VERSION_NOT_SUPPORTED even when the SDK isn't initialized. Each failure sends
     * the same error code to both targets and returns false.
     */
    public static boolean checkReadyAndNotify(ResultListener listener, AdCallback handler) {
    	if (SdkUtils.isVersionSupported() == false) {
    		if (null != listener) listener.onError(new ValdelixException(VALDELIX_SDK_VERSION_NOT_SUPPORTED));
    		if (null != handler)
    			handler.onError(VALDELIX_SDK_VERSION_NOT_SUPPORTED.getCode(),
    					VALDELIX_SDK_VERSION_NOT_SUPPORTED.getMessage(),
    					new ValdelixException(VALDELIX_SDK_VERSION_NOT_SUPPORTED));
    		return false;
    	}
    	if (SdkUtils.isSdkInitialized() == false) {
    		if (null != listener) listener.onError(new ValdelixException(VALDELIX_NEED_TO_INITIALIZE));
    		if (null != handler)
    			handler.onError(VALDELIX_NEED_TO_INITIALIZE.getCode(),
    					VALDELIX_NEED_TO_INITIALIZE.getMessage(),
    					new ValdelixException(VALDELIX_NEED_TO_INITIALIZE));
    		return false;
    	}
    	return true;
    }
}
