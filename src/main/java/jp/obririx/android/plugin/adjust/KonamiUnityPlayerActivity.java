/*
 * An activity built on Unity's player activity that takes the data URI from the intent that
 * started it and from each later intent, and passes those whose text begins with a set prefix to
 * Adjust. onCreate and onNewIntent both go to handleDeepLink, which drops null and non-matching
 * URIs. deliverAdjustUrl then either hands the URI to Adjust at once or schedules a delayed retry
 * on a pool thread.
 */
package jp.obririx.android.plugin.adjust;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.unity3d.player.UnityPlayerActivity;

public class KonamiUnityPlayerActivity
        extends UnityPlayerActivity
{
	public static final String logTag = KonamiUnityPlayerActivity.class.getSimpleName();
	
	/**
	 * adjustに中継する。
	 * @param deeplink
	 */
    private void deliverAdjustUrl(final Uri deeplink)
    {
    	// If Adjust is not enabled, the URL is retried on a pool thread every 3000 ms, until Adjust
    	// reports enabled, the activity is destroyed or the thread is interrupted.
    	if (Adjust.isEnabled())
    	{
    		Adjust.appWillOpenUrl(deeplink, getApplicationContext());
    	}
		else
		{
			// Adjust is not enabled yet: retry after a delay
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	                try
	                {
	                    Thread.sleep(3000);
	                    // The retry calls deliverAdjustUrl again from the pool thread, so a
	                    // delivery made after a retry runs off the UI thread.
	                    if (!isDestroyed()) deliverAdjustUrl(deeplink);
	                }
	                catch (InterruptedException ignore)
	                {

	                }
	            }
	        });
		}
    }
    
    /**
     * deeplinkを受け取る。
     * @param deeplink
     */
    private void handleDeepLink(final Uri deeplink)
    {
        if (deeplink == null)
        {
            return;
        }

        Log.d(logTag, "deep_link=" + deeplink.toString());
        String target = deeplink.toString();
        if(target.startsWith("jp.obririx.aww"))
        {
        	Log.d(logTag, "THIS SCHEME is ADJUST");
            try
            {
            	deliverAdjustUrl(deeplink);
                // This is logged once deliverAdjustUrl returns, which includes the case where the
                // URL was only queued for a retry.
                Log.d(logTag, "Adjust.appWillOpenUrl CALLED");
            }
            catch (Exception e)
            {
                Log.d(logTag, "Adjust.appWillOpenUrl ERROR:" + e.toString());
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Overrides
    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(logTag, "onCreate called!");

        Intent intent = getIntent();
        Uri deeplink = intent.getData();
        // A launch without a data URI gives null here, which handleDeepLink ignores.
        handleDeepLink(deeplink);
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);

        Log.d(logTag, "onNewIntent called!");

        // The new intent is read from the parameter because getIntent() keeps returning the intent
        // that first started the activity unless setIntent is called.
        Uri deeplink = intent.getData();
        handleDeepLink(deeplink);
    }

}
