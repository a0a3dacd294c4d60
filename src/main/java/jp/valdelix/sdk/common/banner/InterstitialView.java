/*
 * Shows an interstitial ad in a PopupWindow that covers the activity's screen. show checks
 * readiness and the activity, then runs openInterstitial on the UI thread. openInterstitial sizes
 * the popup, adds a dimmed RelativeLayout, wires closing by tap and back key, locks the activity's
 * orientation and computes a trim rectangle. The layout and that rectangle then go to
 * openOnUiThread of AdViewCore, with the ad id, position and URL. The popupWindow field is shared
 * with the close listeners, which dismiss it and set it to null before calling self.close().
 */
package jp.valdelix.sdk.common.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

import jp.valdelix.sdk.common.AdCallback;
import jp.valdelix.sdk.common.AdConfig;
import jp.valdelix.sdk.common.error.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.SdkModule.AdType;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.SdkUtils;

public class InterstitialView extends AdViewCore {

	public InterstitialView(Activity activity, AdType adType, AdCallback callback) {
		super(activity, adType, callback);
		setCloseOnBackKey(true);
		setIsFullScreen(true);
	}

	/**
	 * Does nothing when SdkUtils.checkReady rejects listenerContainer. With no activity it reports
	 * VALDELIX_PARAMETER_ERROR through notifyFailedOpen instead of opening.
	 */
	public void show(final int opacity, final String adId, final String url, final Point fixPoint, final int fixMargin, final AdConfig.AdPosition typePosition){
		if(SdkUtils.checkReady(listenerContainer)){
			if (activity == null) {
				notifyFailedOpen(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
				return;
			}

			
			// The popup and its views must be created on the UI thread, so the work is posted
			// there and show returns before the ad opens.
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					openInterstitial(opacity, adId, url, fixPoint, fixMargin, typePosition);

				}

			});

		}
	}
	
	/**
	 * Must run on the UI thread. A null typePosition falls back to TOP, and opacity is clamped to
	 * 0..100 before it is used.
	 */
	@SuppressLint("InlinedApi")
	public void openInterstitial(int opacity, final String adId, final String url, final Point fixPoint, final int fixMargin, final AdConfig.AdPosition typePosition) {

		AppLog.logWithPrefix("########## openMainNative test ##########");

		AppLog.logWithPrefix("check getSystemUiVisibility:"+activity.getWindow().getDecorView().getSystemUiVisibility());

		// The flag checks below only write to the log; nothing later in the method depends on
		// them.
		int view_flag = activity.getWindow().getDecorView().getSystemUiVisibility();
		if ((view_flag & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) 
		{
			AppLog.logWithPrefix("check SYSTEM_UI_FLAG_FULLSCREEN");
		}
		
		if ((view_flag & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0) {
			AppLog.logWithPrefix("check SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
		}
		
		if ((view_flag & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
			AppLog.logWithPrefix("check SYSTEM_UI_FLAG_HIDE_NAVIGATION");
		}
		
		if ((view_flag & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0) {
			AppLog.logWithPrefix("check SYSTEM_UI_FLAG_LAYOUT_STABLE");
		}
		
		if ((view_flag & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0) {
			AppLog.logWithPrefix("check SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION");
		}
		
		if ((view_flag & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0) {
			AppLog.logWithPrefix("check SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN");
		}
		
		AppLog.logWithPrefix("check view_flag:5894");


		AdConfig.AdPosition pos = AdConfig.AdPosition.TOP;
		if (typePosition != null) {
			pos = typePosition;
		}

		// layout関連
		final Activity act = activity;

        // popLayout is the popup's root view: it carries the tap and back-key listeners and holds
        // the dimmed layout.
        LinearLayout popLayout = new LinearLayout(act);
        popLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
        // Copies the activity's system UI flags so the popup keeps the same fullscreen or
        // immersive state as the window beneath it.
        popLayout.setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        // The width always comes from the display metrics. Only the API 17+ branch replaces the
        // height, using the real size, which includes the system bars.
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        
        // Android 4.2 以降は実サイズを取得
        Point displaySize = new Point(0, 0);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	display.getRealSize(displaySize);
        	screenHeight = displaySize.y;
        	
        	AppLog.logWithPrefix("check hh:"+screenHeight);
        	
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	// リフレクションで取得したものに差し替え
        	try { 
        		// On API 13 to 16 the raw size is read by reflection and only fills displaySize. On failure
        		// displaySize stays 0,0 and the metrics sizes are kept.
        		Method getRawWidthMethod = Display.class.getMethod("getRawWidth"); 
        		Method getRawHeightMethod = Display.class.getMethod("getRawHeight"); 
        		displaySize.set(((Integer) getRawWidthMethod.invoke(display)).intValue(),  
        				((Integer) getRawHeightMethod.invoke(display)).intValue()); 
        	} catch(Exception e) { 
        		e.printStackTrace(); 
        	} 

        } else {
        	display.getSize(displaySize);
        	
        }
        
        // Assigns the popupWindow field that the close listeners later dismiss and clear.
        popupWindow = new PopupWindow(activity);

		if ( fixPoint != null) {
        	// Both colours have alpha 0, so popLayout itself stays transparent in either case.
        	popLayout.setBackgroundColor(Color.argb(0, 0, 255, 0));
        	
        } else {
        	popLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));        	
        }
        
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        popupWindow.setContentView(popLayout);
	  	// The popup is screenWidth by screenHeight, the same values that the trim calculation
	  	// below uses.
	  	popupWindow.setWidth(screenWidth);
	  	popupWindow.setHeight(screenHeight);
	  	
        // Anchored to the decor view and shifted up by screenHeight so the popup's top lines up with the top
        // of the window rather than dropping below the anchor.
        popupWindow.showAsDropDown(activity.getWindow().getDecorView(), 0, - screenHeight);
		
		
		// Clamps opacity to 0..100 so that the alpha below stays in 0..255.
		if (opacity < 0) {
			opacity = 0;
			
		} else if (opacity > 100) {
			opacity = 100;
		}
		
		// A higher opacity gives a lighter dim. An opacity of 0 gives alpha 255 (opaque black),
		// 100 gives alpha 0, and 30 gives (int)(255 * 70 / 100) = 178.
		int backgroundAlpha = (int) (255.0 * (100.0 - opacity) / 100.0);

        RelativeLayout layout = new RelativeLayout(act);
        layout.setBackgroundColor(Color.argb(backgroundAlpha, 0, 0, 0));
        
        // 透明領域クリック時の動作
        popLayout.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				AppLog.logWithPrefix("### vgInterstitial: closed by click");
	            // A dismiss error is ignored and the field is cleared, so a later close from the
	            // other listener skips the dismiss and only calls self.close().
	            if (popupWindow != null) {
	            	try {
	            		popupWindow.dismiss();
	            	} catch (IllegalArgumentException ignore) {
	            	}
	            	popupWindow = null;
	            }
				self.close();
			}
        	
        });

        
        // 透明領域から backKey 押下時の動作
        popLayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				boolean close = false;
				
				// Only the ACTION_UP of BACK closes the ad, so the DOWN and UP events of one press
				// close it once.
				if(KeyEvent.KEYCODE_BACK == keyCode) {
	     			if (event.getAction() == KeyEvent.ACTION_UP) {
	     				AppLog.logWithPrefix("### Interstitial: closed by back-key");
	     				close = true;
	     			}
	     			
				}
	      
				if (close) {
					 if (popupWindow != null) {
					 		try {
					 			popupWindow.dismiss();
					 		} catch (IllegalArgumentException ignore) {
					 		}
					 		popupWindow = null;
					 }
					 self.close();
				}

				// Returns true for every key, so any key that reaches this listener is consumed
				// whether or not it closes the ad.
				return true;
			}
        	
        });
        
        popLayout.addView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        layout.setVisibility(View.VISIBLE);
        
        // layout is made focusable even in touch mode. If requestFocus fails,
        // requestFocusFromTouch is tried instead.
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        if (!layout.requestFocus()) {
        	layout.requestFocusFromTouch();
        }

        		// 回転時の動作
        int orientation;
        boolean isReverseRotation = false;
        Rect margin;
        int contentHeight;
        int contentWidth;
    	int marginLeft;
    	int marginTop;
    	// Rotation is read only on API 9+. ROTATION_180 and ROTATION_270 mark a reverse
    	// orientation; other rotations and older APIs leave it false.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    	switch (act.getWindowManager().getDefaultDisplay().getRotation()) {
		    	case Surface.ROTATION_180:
		    	case Surface.ROTATION_270:
		    		isReverseRotation = true;
	    	}
    	}

       	Configuration conf = act.getResources().getConfiguration(); 
        // Portrait uses a 608x844 content size with left/right margins of 24/8. Landscape uses
        // 784x632 with top/bottom margins of 4/4. Both feed the scaling below.
        if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	// 縦向け
    		contentHeight = 844;
       	    contentWidth = 608;
        	
    	    marginLeft = 24;
        	marginTop = 0;
        	int marginRight = 8;
        	int marginBottom = 0;
        	
        	// These lock the activity in its current orientation.
        	orientation = (isReverseRotation ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	margin = new Rect(marginLeft,marginTop,marginRight,marginBottom);
        	
        } else {
   			// 横向け
    		contentWidth = 784;
        	contentHeight = 632;
    	    marginLeft = 0;
        	marginTop = 4;
        	int marginRight = 0;
        	int marginBottom = 4;
        	
        	orientation = (isReverseRotation ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	margin = new Rect(marginLeft,marginTop,marginRight,marginBottom);
        }
        
		// Hands the activity's current requested orientation to AdViewCore before the next call
		// overwrites it. Reversing the two calls would pass the locked value instead.
		setRequestedOrientation(activity.getRequestedOrientation());
        
        activity.setRequestedOrientation(orientation);
        
        int left;
        int top;
        int right;
        int bottom;
        
        Rect trim;
        
        // With fixPoint given, no scaling is done. The Rect takes right and bottom first, so
        // trim.left = fixPoint.x, trim.top = fixPoint.y + 1, trim.right = screenWidth - fixMargin
        // - fixPoint.x and trim.bottom = screenHeight - fixMargin - fixPoint.y + 60. For a
        // 1080x1920 screen, fixPoint (100,200) and fixMargin 10, trim is (100, 201, 970, 1770).
        if (fixPoint != null) {
        	// 位置調整可能ver
        	left =screenWidth - fixMargin - fixPoint.x;
            top = screenHeight - fixMargin - fixPoint.y + 60;
            right = fixPoint.x;
            bottom = fixPoint.y + 1;
 
            trim = new Rect(right,bottom,left,top);
 
        } else {
        	// 位置調整不可ver
        	
            // The popup is screenWidth x screenHeight; its content is not laid out yet.
            int wdiff = screenWidth - (margin.left + margin.right);
            int hdiff = screenHeight - (margin.top + margin.bottom);
    	  
            // The content is scaled by the smaller of the two ratios so it fits in both
            // directions. The space left over, d_w and d_h, is split evenly between opposite
            // sides.
            double w_rate = wdiff / (contentWidth*1.0);
            double h_rate = hdiff / (contentHeight*1.0);
        
            // Portrait 1080x1920 example: wdiff = 1080 - 32 = 1048 and hdiff = 1920, so w_rate ≈
            // 1.724, h_rate ≈ 2.275 and rate ≈ 1.724. Then d_h = 1920 - (int)(844 * 1.724) = 466,
            // and d_w is 0 or 1 after truncation.
            double rate = w_rate < h_rate ? w_rate : h_rate;
    	  	int d_w = wdiff - (int)((contentWidth) * rate);
            int d_h = hdiff - (int)((contentHeight) * rate);
    	  		
    	  	// 広がったコンテンツを中央に持ってくる処理
            left = margin.left + d_w / 2;
            top = margin.top + d_h / 2;
            right = margin.right + d_w / 2;
            bottom = margin.bottom + d_h / 2;

       	  	trim = new Rect(left,top,right,bottom); 
            AppLog.logWithPrefix("#### IST: "+wdiff+","+hdiff+" , "+rate + " : "+w_rate+"/"+h_rate);
       	  	AppLog.logWithPrefix("#### IST:P: "+contentWidth+","+contentHeight+" / "+(contentWidth * rate)+","+(contentHeight * rate));
       	  	AppLog.logWithPrefix("#### IST:P: "+trim.left+","+trim.top+","+trim.right+","+trim.bottom);
        }
        // Passes the dimmed layout, not popLayout, together with trim, the INTERSTITIAL area type,
        // adId, pos and url.
        openOnUiThread(layout, trim, AdConfig.AdAreaType.INTERSTITIAL, adId, pos, url);
        
	}

}
