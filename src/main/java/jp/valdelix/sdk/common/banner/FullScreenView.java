/*
 * Full-screen ad view: an AdViewCore that is set at construction to close on the back key and to
 * run as full screen.
 */
package jp.valdelix.sdk.common.banner;

import android.app.Activity;

import jp.valdelix.sdk.common.AdCallback;
import jp.valdelix.sdk.common.SdkModule.AdType;

public class FullScreenView extends AdViewCore {

	public FullScreenView(Activity activity, AdType adType, AdCallback callback) {
		super(activity, adType, callback);
		setCloseOnBackKey(true);
		setIsFullScreen(true);
	}

}
