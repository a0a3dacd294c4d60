/*
 * Runs the recommend-ad SDK on top of AdManager, MutexWaiter and the shared caches. Initialization
 * reads this app's category from the app list and registers the post-install once. It then stores
 * an encrypted initialized flag, and the udid is reported. loadAllAdData fetches the ad list and
 * then the templates, taking each from CacheStore when cached and otherwise logging in and calling
 * the API, before starting the downloads and calling AdManager.setInitialized. The banner,
 * interstitial, movie and preload calls wait through MutexWaiter for that initialized state before
 * asking AdManager for content and showing it on the UI thread. The adsSuspended flag, the
 * localStore preferences and the CacheStore keys are the state shared across these calls.
 */
package jp.valdelix.sdk.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.analysis.AnalysisTracker;
import jp.valdelix.sdk.common.ActivityRequestRegistry;
import jp.valdelix.sdk.common.AdCallback;
import jp.valdelix.sdk.common.ApiEndpoint;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.CacheStore;
import jp.valdelix.sdk.common.InitCallback;
import jp.valdelix.sdk.common.LocalStore;
import jp.valdelix.sdk.common.MutexWaiter;
import jp.valdelix.sdk.common.VideoActivity;
import jp.valdelix.sdk.common.AdWebViewClient;
import jp.valdelix.sdk.common.AdConfig.AdAreaType;
import jp.valdelix.sdk.common.AdConfig.AdFormat;
import jp.valdelix.sdk.common.AdConfig.AdPosition;
import jp.valdelix.sdk.common.banner.AdManager;
import jp.valdelix.sdk.common.banner.AdManager.AdItem;
import jp.valdelix.sdk.common.banner.AdViewCore;
import jp.valdelix.sdk.common.banner.BannerView;
import jp.valdelix.sdk.common.banner.FullScreenView;
import jp.valdelix.sdk.common.banner.InterstitialView;
import jp.valdelix.sdk.common.banner.OverlayStack;
import jp.valdelix.sdk.common.error.ErrorCode;
import jp.valdelix.sdk.common.http.ApiClient;
import jp.valdelix.sdk.common.http.JsonResponseHandler;
import jp.valdelix.sdk.common.http.ResultListener;
import jp.valdelix.sdk.common.adid.AdidStorage;
import jp.valdelix.sdk.common.adid.AesCrypto;
import jp.valdelix.sdk.common.adid.AdvertisingIdHolder;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CacheManager;
import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.SdkModule.AdType;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendNetworkCore extends ActivityRequestRegistry {
	

	/**
	 * Set to true by suspendAds, suspendAdsInView and releaseAdArea, and reset to false at the
	 * start of each openAdArea call. Only openAdArea reads it, both before posting to the UI
	 * thread and again inside the posted Runnable. A banner whose content arrives after a suspend
	 * is therefore not attached, and NO_AD_CONTENT is reported to the caller instead.
	 */
	private boolean adsSuspended = false;
	
	
	/**
	 * Binds localStore to the preferences of RecommendConfig's sdk type. This must happen before
	 * any flag is read or written, since getInitializedFlag, registerPostInstall and initialize
	 * all go through localStore.
	 */
	public RecommendNetworkCore(){
		this.localStore = new LocalStore();
		this.sdkType = RecommendConfig.sdkType;
		this.localStore.setPreferences(SdkUtils.getPreferences(this.sdkType));
	}
	
	
	/**
	 * Posts the install report for the ad the app was installed from. adId and adType are null
	 * when registerPostInstall found no stored adid. The callback gets true only when the response
	 * has status true and error_code "100000000". Any other code, a false status or a JSON parse
	 * failure goes to onError.
	 */
	private void sendAppInstallReport(String adId, String adType, final ResultListener callback){
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("category_id", AppSettings.getCategoryId()));
        params.add(new BasicNameValuePair("ad_id_from", adId));
        params.add(new BasicNameValuePair("ad_type", adType));
		params.add(new BasicNameValuePair("udid", AppSettings.getUdid()));
		params.addAll(AppSettings.getCommonParams());
		ApiClient client = this.getApiClient();
		client.post(ApiEndpoint.ApiEndpointType.RECOMMEND_L1_APP_INSTALL.getUrl(), params, new JsonResponseHandler(){

			@Override
			protected void onFailure(Throwable error, JSONObject response) {
				if(callback != null){
					callback.onError(error);
				}
			}

			@Override
			protected void onSuccess(JSONObject json) {
				try{
					// A false status skips this block and falls through to the UNEXPECTED_ERROR
					// report below.
					if(json.getBoolean("status")){
						if("100000000".equals(json.getString("error_code"))){
							if(callback != null){
								callback.onSuccess(true);
								return;
							}
							return;
						}
						else{
							if(callback != null){
								callback.onError(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
								return;
							}
							return;
						}
					}
					if(callback != null){
						callback.onError(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						return;
					}
				}
				catch (JSONException error){
					if(callback != null){
						callback.onError(error);
						return;
					}
				}
				
			}
		});
	}
	
	/**
	 * Tells both the listener's onError and the open-failure handler, each only if it is set, and
	 * each receives its own exception built from the same code. A null callback means nothing is
	 * reported.
	 */
	private void reportOpenFailure(AdCallback callback, ErrorCode code){
		if(callback != null){
			if(callback.getListener() != null){
				callback.getListener().onError( new ValdelixException(code) );
			}
			if(callback.getOpenFailureHandler() != null){
				callback.getOpenFailureHandler().onFailedOpen(callback, code.getCode(), code.getMessage(), new ValdelixException(code));
			}
		}
	}
	
	
	
	/**
	 * Stores the ad ids whose default package is installed under "packageInstalled_L7", which
	 * getInstalledPackages reads. Keys join ad id and package, so one package under two ads counts
	 * for both, while a repeated pair collapses into one. For example, entries {12, com.a} and
	 * {13, com.a} give keys "12_com.a" and "13_com.a". If com.a is installed, the list is ["12",
	 * "13"]. A null array stores an empty collection under the same key.
	 */
	@SuppressWarnings("unchecked")
	private void cachePackageInstalled(JSONArray jsonObjectList){
		
		Map<String, String> packages = new HashMap<String, String>();
		Map<String, String> packageAdid = new HashMap<String, String>();	
		
		List<String> installedAdidList;
		
		if(jsonObjectList == null){
			CacheStore.put("packageInstalled_L7", packages, 259200L);
			return;
		}
		
		for(int i=0; i < jsonObjectList.length(); i++){
			// get and getString throw JSONException when a key is absent. The exception is logged
			// and only that entry is skipped, so the loop keeps going.
			try{
				JSONObject jsonObject = jsonObjectList.getJSONObject(i);
				Object defaultPackage = jsonObject.get("default_package");
				String adId = jsonObject.getString("ad_id");
					
				// Entries whose package or ad id is JSON null are skipped and never reach the
				// install check.
				if(defaultPackage == null || defaultPackage == JSONObject.NULL || adId == null || adId == JSONObject.NULL){
					continue;
				}
				String mapHashKey = adId + "_" + (String)defaultPackage;
				packages.put(mapHashKey, (String)defaultPackage);
				packageAdid.put(mapHashKey, adId);
			}
			catch(JSONException error){
				AppLog.logException(error);
			}
		}
		
		installedAdidList = new ArrayList<String>();
		
		// Each distinct key is checked on its own, so an installed package is looked up once per
		// ad id that names it.
		for(String key: packages.keySet()){
			if(SdkUtils.isPackageInstalled(packages.get(key))){
				installedAdidList.add(packageAdid.get(key));
			}
		}
		CacheStore.put("packageInstalled_L7", installedAdidList, 259200L);
	}
	
	/**
	 * Returns the ad id list cached by cachePackageInstalled, or a new empty list when nothing is
	 * cached under the key.
	 */
	public static List<String> getInstalledPackages(){
		List<String> results = (List<String>)CacheStore.get("packageInstalled_L7");
		
		if(results == null){
			return new ArrayList<String>();
		}
		return results;
	}
	
	/**
	 * True only when the decrypted flag is exactly "1". A null flag, which comes from an unready
	 * SDK or a flag never written, reads as not initialized.
	 */
	private boolean isInitialized(){
		String value = this.getInitializedFlag();
		if(value == null || !value.equals("1")){
			return false;
		}
		return true;
	}
	
	/**
	 * Looks up the stored adid through AdidStorage and reports the install with it. Only after the
	 * server accepts the report are stale adids cleaned and the installed flag set. Because the
	 * flag is set only then, a failed report is tried again on the next initialize.
	 */
	private void registerPostInstall(final ResultListener callback){
		final ResultListener valdelixCallback = new ResultListener() {
			
			@Override
			public void onSuccess(Object result) {
				String adId = null;
				String adType = null;
				
				if(result != null){
					
					// A non-null result is expected to be a String array holding the ad id at
					// index 0 and the ad type at index 1.
					String[] adIds = (String[])result;
					adId = adIds[0];
					adType = adIds[1];
				
				}
				
				ResultListener serverCallback = new ResultListener(){
					@Override
					public void onSuccess(Object response){
						AdidStorage storage = new AdidStorage(RecommendNetworkCore.this.sdkType);
						storage.cleanupStaleAdids();
						AppLog.logWithPrefix("post install regist.");
						// initialize reads this flag to skip registration on later runs.
						RecommendNetworkCore.this.localStore.put(RecommendConfig.getInstalledFlagKey(), true);
						if(callback != null){
							callback.onSuccess(true);
						}
					}
					
					@Override
					public void onError(Throwable error) {
						if(callback != null){
							callback.onError(error);
						}
					}
				};
				RecommendNetworkCore.this.sendAppInstallReport(adId, adType, serverCallback);
			}
			
			@Override
			public void onError(Throwable error) {
				if(callback != null){
					callback.onError(error);
				}
			}
		};
		
		AdidStorage storage = new AdidStorage(this.sdkType);
		storage.findAdid(valdelixCallback);
	}
	
	
	/**
	 * Returns null when checkReadyDefault fails or nothing is stored. Otherwise it decrypts with
	 * the same key string that initialize uses to encrypt, so the two must stay in step.
	 */
	public String getInitializedFlag(){
		String value = null;
		String encodedValue;
		
		if(SdkUtils.checkReadyDefault()){
			encodedValue = this.localStore.getString(RecommendConfig.getInitializedFlagKey());
			if(encodedValue != null){
				value = AesCrypto.decrypt("RecommendInitializedFlg",encodedValue);
			}
		}
		return value;
	}
	
	/**
	 * Opens a full-screen ad area only if preloadAd reports that the area's display status is on.
	 * A null activity is reported as PARAMETER_ERROR and stops there, since the else branch is the
	 * only path that continues.
	 */
	public void openAdAreaAt(final Activity activity, final ViewGroup addTargetView, final Rect rect, final AdAreaType areaType, final String adId , final AdPosition position, final int index, final AdCallback callback){
		if( !SdkUtils.checkReadyWithHandler(callback) ){
			return;
		}
		
		if( activity == null ){
			if( callback != null ){
				callback.onError( new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR) );
			}
			
		}
		else{
			preloadAd( areaType, new ResultListener(){

				@Override
				public void onError(Throwable error) {
					if(callback != null){
						callback.onError(error);
					}
				}

				@Override
				public void onSuccess(Object result) {
					// Only Integer 1 opens the view. A 0, or any other result, gives
					// NO_AD_CONTENT. The view is built inside runOnUiThread because preloadAd may
					// report from another thread.
					if(result instanceof Integer && ((Integer)result).intValue() == 1){
						activity.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								FullScreenView fsv = new FullScreenView(activity, RecommendNetworkCore.this.sdkType, callback);
								fsv.open(addTargetView, rect, areaType,adId,position);
							}
						});
					}
					else{
						if(callback != null){
							callback.onError(ErrorCode.VALDELIX_NO_AD_CONTENT.getCode(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage(), new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT) );
							return;
						}
					}
					
				}
			});
			
		}
	}
	
	
	
	
	/**
	 * Resets the suspend flag and waits through MutexWaiter until AdManager is initialized. It
	 * then checks ad tracking and suspension before asking AdManager.displayBanner for content.
	 * displayBanner delivers the content string to contentListener, which attaches a BannerView on
	 * the UI thread.
	 */
	public void openAdArea(final Activity activity, final ViewGroup addTargetView, final Rect rect, final AdAreaType areaType, final String adId, final AdPosition position, final AdCallback callback){
		
		AppLog.logWithPrefix("########## RecommendNetworkCore.openAdAreaNative ("+adId+") ########## ");
		
		if( SdkUtils.checkReadyWithHandler(callback) ){
			
			if( activity == null ){
				callback.onError( ErrorCode.VALDELIX_PARAMETER_ERROR.getCode(), ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage(), new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR) );
			}
			else{
				
				// Receives the banner content from AdManager.displayBanner. A non-String result is
				// treated as a parameter error.
				final ResultListener contentListener = new ResultListener(){

					@Override
					public void onError(Throwable error) {
						if(callback != null){
							callback.onError(error);
						}
					}

					@Override
					public void onSuccess(Object result) {
						AppLog.logWithPrefix("########## RecommendNetworkCore.openAdAreaNative ValdelixNetworkHandler.onSuccess ########## ");

						if(result instanceof String){
							final String content = (String)result;
							// Content with a length of 0 or 1, such as "" or a single character,
							// counts as no ad.
							if(content != null && content.length() > 1 && !RecommendNetworkCore.this.adsSuspended ){
								activity.runOnUiThread(new Runnable(){

									@Override
									public void run() {
										// Checked again here because suspendAds can run between
										// posting this Runnable and running it. Without this
										// check, a banner could be attached to an area that has
										// already been released.
										if (RecommendNetworkCore.this.adsSuspended) {
											callback.onError( new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT) );
										}
										else{
											try{
												new BannerView(activity, RecommendNetworkCore.this.sdkType, callback).attachToViewGroup(addTargetView, rect, areaType, adId, position, content);
											} 
											catch (Exception e) {
												AppLog.logException(e);
												callback.onError(e);
											}
										}
										
									}
								});
							}
							else{
								callback.onError( new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT) );
							}
						}
						else{
							callback.onError( new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR) );
							AppLog.logWithPrefix("########## openAdAreaNative parameter error ##########");
						}
						
					}
				};
				
				InitCallback mutexCallback = new InitCallback(){
					
					@Override
					public boolean isReady(){
						// Waits until AdManager has loaded the ad data, then onReady runs.
						return SdkUtils.isAdManagerInitialized();
					}
					
					@Override
					public void onReady(boolean result){
						
						AppLog.logWithPrefix("########## RecommendNetworkCore.openAdAreaNative ValdelixMutexCheckHandler.onFinish ########## ");
						// A false result means AdManager never became initialized, and it is
						// reported as NEED_TO_INITIALIZE.
						if(result){
							
							// Ad tracking is checked once the ad data has loaded.
							if( AdvertisingIdHolder.isAdTrackingLimited() ){
								if(contentListener != null){
									contentListener.onError(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
									return;
								}
							}
							else{
								if(RecommendNetworkCore.this.adsSuspended){
									callback.onError( new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT) );
								}
								else{
									try{
										// Exceptions from the display call are logged and reported
										// to the caller's callback as an error.
										AdManager.displayBanner(areaType.getValue(), adId, position, contentListener);
									} 
									catch (Exception e){
										AppLog.logException(e);
										contentListener.onError(e);
									}
								}
							}
						}
						else{
							if(contentListener != null){
								contentListener.onError( new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE) );
							}
						}
					}
				};
				// The reset comes before the wait, so a suspend left over from an earlier area
				// does not block this one. A suspend made during the wait still takes effect
				// through the later checks.
				RecommendNetworkCore.this.adsSuspended = false;
				AppLog.logWithPrefix("########## RecommendNetworkCore.openAdAreaNative ValdelixMutex.WaitFor ########## ");
				MutexWaiter.waitFor(null, mutexCallback);
			}
		}
	}
	

	
	
	/**
	 * Follows the same wait-then-show path as openAdArea, but shows an InterstitialView and does
	 * not read adsSuspended. Content comes from AdManager.showInterstitial, and its length rule is
	 * the same: 1 character or fewer is NO_AD_CONTENT.
	 */
	public void openInterstitial(final Activity activity, final String adId, final int opacity, final Point position, final int fixMargin, final AdPosition gravity, final AdCallback callback){
		
		if( !SdkUtils.checkReadyWithHandler(callback) ){
			return;
		}

		if(activity == null){
			if(callback != null){
				callback.onError( new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR) );
			}
			return;
		}
		
		final ResultListener contentListener = new ResultListener(){
			@Override
			public void onError(Throwable error) {
				if(callback != null){
					callback.onError(error);
				}
			}
			
			@Override
			public void onSuccess(Object result) {
				if(result instanceof String){
					final String content = (String)result;
					if(content == null || content.length() <= 1){
						callback.onError( new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT) );
						return;
					}
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run(){
							try{
								// A failure while building the view is logged and reported to the
								// callback as an error.
								new InterstitialView(activity, RecommendNetworkCore.this.sdkType, callback).show(opacity, adId, content, position, fixMargin, gravity);
							}
							catch (Exception e) {
								AppLog.logException(e);
								callback.onError(e);
							}
						}
					});
				}
				else{
					callback.onError( new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR) );
					AppLog.logWithPrefix("########## openInterstitialNative parameter error ##########");
				}
			}
		};
		
		InitCallback mutexCallback = new InitCallback(){
			
			@Override
			public boolean isReady(){
				return SdkUtils.isAdManagerInitialized();
			}
			
			@Override
			public void onReady(boolean initialized){
				if(initialized){
					if( AdvertisingIdHolder.isAdTrackingLimited() ){
						if(contentListener != null){
							contentListener.onError(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
							return;
						}
					}else{
						// An exception thrown by showInterstitial is only logged here. The caller
						// hears nothing unless contentListener was already called.
						try {
							AdManager.showInterstitial( adId, contentListener, gravity );
						}
						catch (Exception e) {
							AppLog.logException(e);
						}
					}
				}
				else{
					if( contentListener != null ){
						contentListener.onError( new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE) );
					}
				}
			}
		};
		
		MutexWaiter.waitFor(null, mutexCallback);
	}
	

	/**
	 * The content string returned by AdManager.openInterstitialMovie is used as the video query
	 * passed to openVideo, with autoplay on. The AdManager call always passes AdPosition.TOP.
	 */
	public void openInterstitialMovie(final Activity activity, final String adId, final int model, final AdCallback callback){
		
		if( !SdkUtils.checkReadyWithHandler(callback) ){
			return;
		}

		if(activity == null){
			if(callback != null){
				callback.onError( new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR) );
			}
			return;
		}
		
		final ResultListener contentListener = new ResultListener(){
			@Override
			public void onError(Throwable error) {
				if(callback != null){
					callback.onError(error);
				}
			}
			
			@Override
			public void onSuccess(Object result) {
				if(result instanceof String){
					final String content = (String)result;
					AppLog.logWithPrefix("########## openInterstitialMovieNative ########## " + content);
					if(content == null || content.length() <= 1){
						callback.onError( new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT) );
						return;
					}
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run(){
							try{
								// openVideo must run on the UI thread because it starts an
								// Activity. An exception there is logged and not passed to the
								// callback.
								RecommendNetworkCore.this.openVideo(activity, content, true, callback);
							}
							catch (Exception e) {
								AppLog.logException(e);
							}
						}
					});
					return;
				}
				
				callback.onError( new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR) );
				AppLog.logWithPrefix("########## openInterstitialNative parameter error ##########");
			}
		};
		
		InitCallback mutexCallback = new InitCallback(){
			
			@Override
			public boolean isReady(){
				return SdkUtils.isAdManagerInitialized();
			}
			
			@Override
			public void onReady(boolean initialized){
				if(initialized){
					if( AdvertisingIdHolder.isAdTrackingLimited() ){
						if(contentListener != null){
							contentListener.onError(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
							return;
						}
					}else{
						try {
							AdManager.openInterstitialMovie(adId, contentListener, AdPosition.TOP);
						}
						catch (Exception e) {
							AppLog.logException(e);
						}
					}
				}
				else{
					if( contentListener != null ){
						contentListener.onError( new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE) );
					}
				}
			}
		};
		
		MutexWaiter.waitFor(null, mutexCallback);
	}
	

	
	/**
	 * Acts on a tap on an ad. It first checks the parameters and Play Services, then reuses the
	 * view uuid stored by recordAdView. If the ad's app is installed and has a package and launch
	 * class, that app is launched. Otherwise, if the ad has a target URL, it is loaded in a web
	 * view. Once the ad is found, the tap is always sent to AnalysisTracker, whether or not the
	 * open succeeded.
	 */
	public void openAdContent(final Activity activity, final String accountName, final AdAreaType adAreaType, final String adId, final String tag, final AdCallback callback){
		
		String uuid;
		
		if( activity == null || TextUtils.isEmpty(accountName) || TextUtils.isEmpty(adId) || TextUtils.isEmpty(tag) || adAreaType == null ){
			reportOpenFailure( callback, ErrorCode.VALDELIX_PARAMETER_ERROR );
		}
		else{
			if( !AdvertisingIdHolder.isPlayServicesOk() ){
				reportOpenFailure(callback, ErrorCode.VALDELIX_AD_TRACKING_LIMITED);
			}
			else{
				SharedPreferences pref = SdkUtils.getPreferences(this.sdkType);
				if(pref != null){
					// For example, accountName "acc", adId "12" and tag "t" give the key "acc12t".
					// This is the same key recordAdView writes, which links the tap to the earlier
					// view.
					uuid = pref.getString(accountName + adId + tag, null);
					if( TextUtils.isEmpty(uuid) ){
						uuid = SdkUtils.generateUuid();
					}
				}
				else{
					// uuid stays null when no preferences exist, and the tracker receives null.
					uuid = null;
				}
				
				AdItem contentAd = AdManager.findPrimaryAd(adId);
				if(contentAd == null) {
					reportOpenFailure(callback, ErrorCode.VALDELIX_NO_AD_CONTENT);
				}
				else{
					boolean contentInstalled = contentAd.isInstalled();
					int adType = AdFormat.BANNER.getValue();
					
					// A format of 0 keeps the BANNER default. Any other value replaces it.
					int format = AdManager.getAdType( adAreaType.getValue(),accountName );
					if(format != 0){
						adType = format;
					}
					
					if(contentInstalled && !TextUtils.isEmpty(contentAd.getDefaultPackage()) && !TextUtils.isEmpty(contentAd.getLaunchClass())){
						
						try{
							AppLog.logWithPrefix("### webview client: インストール済なので起動します: " + contentAd.getDefaultPackage() + "." + contentAd.getLaunchClass());
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.setClassName(contentAd.getDefaultPackage(),  contentAd.getLaunchClass());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
							
						}
						catch (ActivityNotFoundException e) {
							AppLog.logException(e);							
							reportOpenFailure(callback, ErrorCode.VALDELIX_APPLICATION_NOT_FOUND);
							
						}
						catch (Exception e) {
							AppLog.logException(e);
							reportOpenFailure(callback, ErrorCode.VALDELIX_UNEXPECTED_ERROR);
						}
					} 
					else if(!TextUtils.isEmpty(contentAd.getTargetUrl())){
						// The try block only covers posting the Runnable. Exceptions thrown inside
						// run() happen later on the UI thread and are not caught here.
						try{
							
							AppLog.logWithPrefix("### webview client: ストアに移動します: " + contentAd.getTargetUrl());
							activity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									AdViewCore adView = ValdelixWebViewActivity.createView(activity, RecommendNetworkCore.this.sdkType, callback);
									adView.setWebViewClient(new AdWebViewClient( activity, callback));
									WebSettings webSettings = adView.getSettings();
									webSettings.setDatabaseEnabled(true);
									webSettings.setDomStorageEnabled(true);
									webSettings.setJavaScriptEnabled(true);
									webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
									adView.loadUrl( contentAd.getTargetUrl() );
									
								}
							});
						} 
						catch (Exception e) {
							AppLog.logException(e);
							reportOpenFailure(callback, ErrorCode.VALDELIX_UNEXPECTED_ERROR);
						}
					}
					else{
						reportOpenFailure(callback, ErrorCode.VALDELIX_UNEXPECTED_ERROR);
					}
					
					// adId must be numeric text, because Integer.parseInt throws
					// NumberFormatException otherwise, after the open has already been attempted.
					// The 1 after tag and "REWARD_NONE" are fixed values, and the install state is
					// sent as 1 or 0.
					AnalysisTracker.touchOwnAd( this.sdkType, "ad", adType, uuid, adAreaType.getValue(), accountName, Integer.parseInt(adId), tag, 1, "REWARD_NONE", contentInstalled?1:0, null);
				}
			}
		}
		
	}
	
	
	/**
	 * Starts VideoActivity for a result under a fresh request code. The callback is registered
	 * with ActivityRequestRegistry under that code, which lets the result be routed back to it.
	 * The code is reserved first and then registered, both before startActivityForResult.
	 * overridePendingTransition(0, 0) turns off the open animation.
	 */
	public void openVideo(Activity parent, String url, boolean autoPlay, AdCallback callback) {
		Intent intent = new Intent(parent, VideoActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int requestCode = LocalStore.nextRequestCode();
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("videoQuery", url);
		intent.putExtra("sdktype", AdType.SDK_RECOMMEND.getValue());
		intent.putExtra("autoPlay", autoPlay);
		ActivityRequestRegistry.reserve(requestCode);
		ActivityRequestRegistry.register(requestCode, callback);
		AppLog.logWithPrefix("-- RecommendNetworkCore openVideo in Activity --");
		AppLog.logWithPrefix("url      :" + url);
		parent.startActivityForResult(intent, requestCode);
		parent.overridePendingTransition(0, 0);
    }

	/**
	 * Opens a full-screen area with no container and no rect, at index 0. accountName is passed in
	 * the adId position of openAdAreaAt.
	 */
	public void openDefaultAdArea(final Activity activity, final AdAreaType adAreaType, final String accountName, final AdPosition adPosition, final AdCallback callback){
		this.openAdAreaAt(activity, null, null, adAreaType, accountName, adPosition, 0, callback);
	}


	/**
	 * Fixes the area type to AREA_RECTANGLE and passes every other argument through to
	 * openAdContent.
	 */
	public void openRectangleAdArea(final Activity activity, final String accountName, final String adId, final String tag, final AdCallback callback){
		this.openAdContent(activity, accountName, AdAreaType.AREA_RECTANGLE, adId, tag, callback); 
	}
	
	public void recordRectangleAdView(final String accountName, final String adId, final String tag){
		this.recordAdView(accountName, AdAreaType.AREA_RECTANGLE, adId, tag);
	}
	
	/**
	 * Records a view of one ad. Each view gets a new uuid, which is committed under
	 * accountName+adId+tag so that a later openAdContent for the same ad reports the same uuid. An
	 * empty accountName, a null area type or missing Play Services returns without recording
	 * anything.
	 */
	public void recordAdView(final String accountName, final AdAreaType adAreaType, final String adId, final String tag){
		
		int adType;
		final String uuid;
		
		if( TextUtils.isEmpty(accountName) ){
			return;
		}
		
		if( adAreaType == null ){
			return;
		}
		
		if( !AdvertisingIdHolder.isPlayServicesOk() ){
			return;
		}
		
		uuid = SdkUtils.generateUuid();
		SharedPreferences pref = SdkUtils.getPreferences(this.sdkType);
		if(pref != null){
			// commit writes synchronously, so the uuid is stored before the tracker call below.
			SharedPreferences.Editor ed = pref.edit();
			ed.putString(accountName + adId + tag, uuid);
			ed.commit();
		}
		
		List<String> adIdList = new ArrayList<String>();
		List<String> tagList = new ArrayList<String>();
		List<String> rewardTypeList = new ArrayList<String>();
		List<String> installStatusList = new ArrayList<String>();
		
		adIdList.add(adId);
		tagList.add(tag);
		rewardTypeList.add("REWARD_NONE");
		
		adType = AdFormat.BANNER.getValue();
		
		int format = AdManager.getAdType(adAreaType.getValue(), accountName);
		
		if(format != 0) {
			adType = format;
		}
		
		// When the ad is not in the ad data, installStatusList stays empty while the other three
		// lists each hold one item.
		AdItem contentAd = AdManager.findPrimaryAd(adId);
		if(contentAd != null){
			installStatusList.add( contentAd.isInstalled()?"1":"0" );
		}
		
		AnalysisTracker.showOwnAd( this.sdkType, "ad", adType, uuid, adAreaType.getValue(), accountName, adIdList, tagList, rewardTypeList, installStatusList, null);
	}
	
	/**
	 * Logs in, then GETs the read-check endpoint with the area name and location. The callback
	 * receives unread_count as an Integer. A missing unread_count becomes a JSONException, which
	 * is passed to onError.
	 */
	public void fetchUnreadCount(final AdAreaType adAreaType, final String location, final ResultListener callback){
		JsonResponseHandler handler;
		
		if( !SdkUtils.checkReady(callback) ){
			return;
		}
		
		handler = new JsonResponseHandler(){
			@Override
			protected void onFailure(Throwable error, JSONObject json) {
				if(callback != null){
					callback.onError(error);
				}
			}

			@Override
			protected void onSuccess(JSONObject json) {
				try{
					callback.onSuccess( Integer.valueOf(json.getInt("unread_count")) );
				}
				catch(JSONException error){
					if(callback != null){
						callback.onError(error);
					}
				}
			}
		};
		try{
			// Exceptions thrown while starting the login are only logged, and the callback is not
			// told.
			this.executeWithLogin(new ResultListener(){

				@Override
				public void onSuccess(Object result) {
					
					// executeWithLogin must report Boolean true; any other result, including a
					// non-Boolean, is treated as a failed login.
					if((result instanceof Boolean) && ((Boolean)result).booleanValue() == true){
					
						ApiClient client = RecommendNetworkCore.this.getApiClient();
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("ad_model", adAreaType.getName()));
						params.add(new BasicNameValuePair("ad_location", location));
						params.addAll(AppSettings.getAuthParams());
						client.get(ApiEndpoint.ApiEndpointType.RECOMMEND_L11_APP_READ_CHECKALLREAD.getUrl(), params, handler);
					}
					else{
						if(callback != null){
							callback.onError(new ValdelixException("Login failed"));
						}
					}
				}
				
				@Override
				public void onError(Throwable error) {
					if(callback != null){
						callback.onError(error);
					}
				}
				
			}, this.sdkType);
		}
		catch(Exception error){
			AppLog.logException(error);
		}
	}


	/**
	 * Builds the package list from the cached ad data and caches the installed ad ids.
	 * loadInstalledPackages calls back before it returns, so the cache is updated by the time this
	 * method returns. Errors are only logged.
	 */
	public void updateInstalledPackages(){
		ResultListener callback = new ResultListener(){
			@Override
			public void onSuccess(Object result) {
				if(result instanceof JSONArray){
					JSONArray array = (JSONArray)result;
					RecommendNetworkCore.this.cachePackageInstalled(array);
				}
			}
			
			@Override
			public void onError(Throwable error){
				AppLog.logException(error);
			}
		};
		try{
			loadInstalledPackages(callback);
		}
		catch(Exception error){
			AppLog.logException(error);
		}
	}
	
	/**
	 * Sets the flag read only by openAdArea. The activity argument is not consulted.
	 */
	public void suspendAds(Activity activity){
		
		this.adsSuspended = true;
	}
	
	/**
	 * Sets the same flag as suspendAds and affects every pending openAdArea call, not only those
	 * targeting adArea.
	 */
	public void suspendAdsInView(Activity activity, ViewGroup adArea){
		this.adsSuspended = true;
	}
	
	
	
	/**
	 * Serves the ad list from the "responseaddata_L14" cache when that cache holds a "list".
	 * Otherwise it logs in and GETs the display endpoint. In both cases AdManager.parseAdData
	 * hands the result to the caller through forward.
	 */
	public void fetchAdList(final ResultListener callback){
		
		if( !SdkUtils.checkReady(callback)){
			return;
		}
		
		ResultListener valdelixCallback = new ResultListener(){
			
			@Override
			public void onSuccess(Object result){
				if(callback != null){
					callback.onSuccess(result);
				}
			}

			@Override
			public void onError(Throwable error){
				if(callback != null){
					callback.onError(error);
				}
			}
		};
		
		final ResultListener forward = valdelixCallback;
		
		JSONObject data = (JSONObject)CacheStore.get("responseaddata_L14");
		
		AppLog.logWithPrefix("########## L-14 chache json : " + data);
		
		// A cached object without "list" is treated as a cache miss and fetched again from the
		// network.
		if( data != null && data.has("list") ){
			AppLog.logWithPrefix("=== get Appli list (L14_ADDATA_DISPLAY_FOR_KEY) : cached");
			
			AdManager.parseAdData(data,forward);
			return;
		}
		
		final JsonResponseHandler handler = new JsonResponseHandler(){
			
			@Override
			protected void onSuccess(JSONObject jsonResponse){
				AdManager.parseAdData( jsonResponse,forward );
			}
			
			@Override
			protected void onFailure(Throwable error, JSONObject jsonResponse) {
				if(callback != null){
					callback.onError(error);
				}
			}
		};
		
		try{
			this.executeWithLogin(new ResultListener(){
				
				@Override
				public void onSuccess(Object result) {
					if((result instanceof Boolean) && ((Boolean)result).booleanValue() == true){
						ApiClient client = RecommendNetworkCore.this.getApiClient();
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.addAll(AppSettings.getAuthParams());
						client.get(ApiEndpoint.ApiEndpointType.RECOMMEND_L14_APP_DATA_FOR_DISPLAY.getUrl(), params, handler);
					}
					else{
						if(callback != null){
							callback.onError(new ValdelixException("Login failed"));
						}
					}
				}
				
				@Override
				public void onError(Throwable error) {
					if(callback != null){
						callback.onError(error);
					}
				}
			}, this.sdkType);
		}
		catch(Exception error){
			AppLog.logException(error);
		}
	}
	
	
	/**
	 * Loads in a fixed order: ad list, then template list, then the template, lottery, poster,
	 * video-part and movie downloads, then setInitialized. A failure at any step is only logged
	 * and the later steps do not run. That leaves isAdManagerInitialized unset for the show calls
	 * waiting on it.
	 */
	public void loadAllAdData(){
		
		CacheManager.initialize();
		
		final ResultListener templatesLoadedListener = new ResultListener(){
			
			@Override
			public void onSuccess(Object result){
				AppLog.logWithPrefix("########## L-14 L-15 Success ##########");
				
				try{
					AdManager.downloadAllTemplates();
					AdManager.loadLotteryData();
					AdManager.downloadPosterImages();
					AdManager.downloadVideoParts();
					AdManager.downloadMovies();
					// Runs last, after every download call has returned without throwing. This is
					// the state the MutexWaiter callbacks poll through
					// SdkUtils.isAdManagerInitialized.
					AdManager.setInitialized();
					return;
				}
				catch(Exception error){
					AppLog.logException(error);
				}
			}
			
			@Override
			public void onError(Throwable error){
				AppLog.logException(error);
			}
		};
		
		ResultListener adListLoadedListener = new ResultListener(){
			
			@Override
			public void onSuccess(Object result){
				try{
					RecommendNetworkCore.this.fetchTemplateList(templatesLoadedListener);
				}
				catch(Exception error){
					AppLog.logException(error);
				}
			}

			@Override
			public void onError(Throwable error){
				AppLog.logException(error);
			}
			
		};
		
		try{
			this.fetchAdList(adListLoadedListener);
		}
		catch(Exception error){
			AppLog.logException(error);
		}
		
	}
	
	/**
	 * Uses the same cache-then-login pattern as fetchAdList, with the "templatedata_L15" key and
	 * the template endpoint. AdManager.parseTemplateData reports the result through forward.
	 */
	public void fetchTemplateList(final ResultListener callback){
		
		if(!SdkUtils.checkReady(callback)){
			return;
		}
		
		final ResultListener forward = new ResultListener(){
			
			@Override
			public void onSuccess(Object o){
				if(callback != null){
					callback.onSuccess(o);
				}
			}
			
			@Override
			public void onError(Throwable error){
				if(callback != null){
					callback.onError(error);
				}
			}
		};
		
		JSONObject json = (JSONObject)CacheStore.get("templatedata_L15");
		
		AppLog.logWithPrefix("########## L-15 chache json : " + json);
		
		if(json != null && json.has("list")){
			AppLog.logWithPrefix("=== get Appli list (L15_ADDATA_TEMPLATE_FOR_KEY) : cached");
			
			AdManager.parseTemplateData(json,forward);
			return;
		}
		
		try{
			
			ResultListener loginListener = new ResultListener(){
				
				@Override
				public void onSuccess(Object result){
					if((result instanceof Boolean) && ((Boolean)result).booleanValue() == true){
						
						ApiClient client = RecommendNetworkCore.this.getApiClient();
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.addAll(AppSettings.getAuthParams());
						
						client.get(ApiEndpoint.ApiEndpointType.RECOMMEND_L15_APP_GET_DISP_TEMPLATE.getUrl(), params, new JsonResponseHandler(){
							
							@Override
							protected void onSuccess(JSONObject jsonResponse){
								AdManager.parseTemplateData( jsonResponse,forward);
							}
							
							@Override
							protected void onFailure(Throwable error, JSONObject jsonResponse) {
								if(callback != null){
									callback.onError(error);
								}
							}
						});
						return;
					}
					else{
						if(callback != null){
							callback.onError(new ValdelixException("Login failed"));
							return;
						}
						return;
					}
				}
				
				@Override
				public void onError(Throwable error){
					if(callback != null){
						callback.onError(error);
					}
				}
			};
			
			this.executeWithLogin(loginListener, this.sdkType);
			return;
		}
		catch(Exception exception){
			AppLog.logException(exception);
		}
	}
	
	/**
	 * Reports AdManager's external display flag as an Integer. When ad tracking is limited, it
	 * reports AD_TRACKING_LIMITED instead.
	 */
	public void getAdCount(ResultListener listener){
		if( !SdkUtils.checkReady(listener) ){
			return;
		}
		if( AdvertisingIdHolder.isAdTrackingLimited() ){
			if ( listener != null ) {
				listener.onError( new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED) );
			}
			return;
		}
		if( listener != null ){
			listener.onSuccess( Integer.valueOf(AdManager.getExternalDisplayFlag()) );
			return;
		}
	}
	
	
	public void initialize(ResultListener callback){
		
		// Registers the post-install once, then stores the encrypted initialized flag.
				
		final ResultListener registPostInstallCallback = new ResultListener(){

			@Override
			public void onSuccess(Object result) {
				RecommendNetworkCore.this.localStore.putString(RecommendConfig.getInitializedFlagKey(), AesCrypto.encrypt("RecommendInitializedFlg", "1") );
				AppLog.logWithPrefix("########## recommend initialize finished. ##########");
				if(callback != null){
					callback.onSuccess( AppSettings.getUdid() );
				}
			}
			
			@Override
			public void onError(Throwable error) {
				AppLog.logWithPrefix("### failed to postInstallApplication.");
				if(callback != null){
					callback.onError(error);
				}
			}
		};
		
		
		// Runs after checkPostInstall has set the category. The post-install is registered only
		// while the installed flag in preferences is still false.
		ResultListener checkPostInstallCallback = new ResultListener(){
			
			@Override
			public void onSuccess(Object result){
				if( !RecommendNetworkCore.this.localStore.getPreferences().getBoolean(RecommendConfig.getInstalledFlagKey(), false) ){
					RecommendNetworkCore.this.registerPostInstall(registPostInstallCallback);
				}
				else{
					// Post-install is already registered: the initialized flag is written and the
					// udid reported, as after a registration.
					registPostInstallCallback.onSuccess(true);
				}
			}
			
			@Override
			public void onError(Throwable error){
				AppLog.logWithPrefix("### failed to get category_id/country_id.");
				if(callback != null){
					callback.onError(error);
				}
			}
			
		};
		
		AppLog.logWithPrefix("########## recommend initialize started. ##########");
		// A missing udid forces the full path even when the flag reads "1". Otherwise the stored
		// udid is reported without any network call.
		if(!isInitialized() || AppSettings.getUdid() == null){
			checkPostInstall(checkPostInstallCallback);
		}
		else{
			AppLog.logWithPrefix("########## recommend already initialized. ##########");
			if(callback != null){
				callback.onSuccess(AppSettings.getUdid());
			}
		}
	}
	
	
	/**
	 * Reports Integer 1 when the area can show an ad (its display status in the ad data is on),
	 * 0 when not. Waits for the ad data like the show calls.
	 */
	public void preloadAd(final AdAreaType areaType, final ResultListener callback){
		
		// The checkReady failure path returns at once, and the readiness wait is skipped.
		if( !SdkUtils.checkReady(callback) ){
			return;
		}
		
		MutexWaiter.waitFor(null, new InitCallback(){
			
			@Override
			public boolean isReady(){
				return SdkUtils.isAdManagerInitialized();
			}
			
			@Override
			public void onReady(boolean initialized){
				if(initialized){
					// Any non-zero banner status maps to 1, so a status of 2 reports 1 and only 0
					// reports 0. openAdAreaAt opens only on 1.
					callback.onSuccess( Integer.valueOf(AdManager.getBannerStatus(areaType.getValue()) != 0 ? 1 : 0) );
				}
				else{
					callback.onError( new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE) );
				}
			}
		});
	}
	
	/**
	 * Shows or hides every BannerView in OverlayStack. The activity and container arguments do not
	 * narrow the set. isClose true means GONE.
	 */
	public void setBannerVisible(Activity activity, ViewGroup container, boolean isClose){
		for(AdViewCore view : OverlayStack.getAll()){
			if(view instanceof BannerView){
				view.setVisibility( isClose ? View.GONE : View.VISIBLE );
			}
		}
	}
	
	/**
	 * Closes every BannerView in OverlayStack, whichever container holds it.
	 */
	public void closeAdArea(Activity activity, ViewGroup container){
		this.closeOpenViews(BannerView.class);
	}
	
	/**
	 * A banner still waiting for its ad data must not appear after the area was closed.
	 */
	public void releaseAdArea(Activity activity, ViewGroup container){
		// Sets adsSuspended, so an openAdArea still waiting on content reports NO_AD_CONTENT
		// instead of attaching a banner.
		this.suspendAdsInView(activity, container);
	}
	
	/**
	 * Closes every InterstitialView in OverlayStack.
	 */
	public void closeInterstitial(Activity activity){
		this.closeOpenViews(InterstitialView.class);
	}
	
	public void closeInterstitialMovie(Activity activity){
		VideoActivity.closeVideo();
	}
	
	/**
	 * isInstance also matches subclasses of viewClass, so their views are closed too.
	 */
	private void closeOpenViews(Class<? extends AdViewCore> viewClass){
		for(AdViewCore view : OverlayStack.getAll()){
			if(viewClass.isInstance(view)){
				view.close();
			}
		}
	}
	
	/**
	 * Reports the packages of the ads in the ad data last received, as a JSONArray of
	 * {default_package, ad_id}; empty until the ad data has been received.
	 */
	private void loadInstalledPackages(ResultListener callback){
		JSONObject data = (JSONObject)CacheStore.get("responseaddata_L14");
		JSONArray packages = new JSONArray();
		try{
			// Cached data without "list" throws JSONException, which goes to onError. A null cache
			// reports an empty array.
			JSONArray list = (data == null) ? new JSONArray() : data.getJSONArray("list");
			for(int i=0; i < list.length(); i++){
				JSONObject item = list.getJSONObject(i);
				// optString with a null default, passed to put, drops the key.
				// cachePackageInstalled's get then throws on that entry, and the entry is skipped.
				packages.put( new JSONObject().put("default_package", item.optString("default_package", null)).put("ad_id", item.optString("ad_id", null)) );
			}
		}
		catch(JSONException error){
			callback.onError(error);
			return;
		}
		callback.onSuccess(packages);
	}
	
	/**
	 * Takes this app's category from its entry in the app list before the install is reported.
	 */
	private void checkPostInstall(final ResultListener callback){
		// Sets the category id from the app list entry whose appli_id matches this app. If several
		// entries match, the last one wins. If none match, the category is left as it was. Success
		// is reported after the loop in every case.
		new AdidStorage(this.sdkType).fetchAppliList(new ResultListener(){
			
			@Override
			public void onSuccess(Object result){
				JSONArray list = (JSONArray)result;
				for(int i=0; i < list.length(); i++){
					JSONObject app = list.optJSONObject(i);
					if(app != null && app.optString("appli_id").equals(AppSettings.getAppId())){
						AppSettings.setCategoryId(app.optString("category_id", null));
					}
				}
				callback.onSuccess(true);
			}
			
			@Override
			public void onError(Throwable error){
				callback.onError(error);
			}
		});
	}
	
}
