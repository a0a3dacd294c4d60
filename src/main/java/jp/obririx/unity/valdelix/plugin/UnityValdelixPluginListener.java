/*
 * Each instance is tied to one GameObject and function name pair and to a verbose level fixed when
 * it is constructed. Each AdListener callback maps its event to either a fixed word or a decimal
 * error code and passes it to unitySendMessage. unitySendMessage drops the message when either
 * name is null or empty. "opened" is forwarded only when isListenOpened was set true; the
 * three-argument constructor leaves it false.
 */
package jp.obririx.unity.valdelix.plugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.valdelix.sdk.common.AdCallback;
import jp.valdelix.sdk.common.AdListener;
import jp.valdelix.sdk.common.ValdelixException;

/**
 * Forwards Valdelix ad events to one Unity game object and function as plain strings. Error
 * events are sent as the decimal error code.
 */
public class UnityValdelixPluginListener
implements AdListener
//=================================================================================================================
{
    //-------------------------------------------------------------------------------------------------------------
    //  Constructor
    //-------------------------------------------------------------------------------------------------------------
    public UnityValdelixPluginListener(
        final String gameObjectName, final String functionName, final int verbose
    )
    //---------------------------------------------------------------------------------------------------------
    {
        this.gameObjectName = gameObjectName;
        this.functionName = functionName;
        // With this constructor onOpened sends nothing, while every other event is still
        // forwarded.
        this.isListenOpened = false;
        this.verbose = verbose;
    }

    public UnityValdelixPluginListener(
            final String gameObjectName, final String functionName, final boolean isListenOpened, final int verbose
    )
    //---------------------------------------------------------------------------------------------------------
    {
        this.gameObjectName = gameObjectName;
        this.functionName = functionName;
        this.isListenOpened = isListenOpened;
        this.verbose = verbose;
    }

    /**
     * These initializers run before either constructor body, so the values passed to the
     * constructor are the ones that remain.
     */
    private String  gameObjectName = null;
    private String  functionName   = null;
    private boolean isListenOpened = false;
    private int verbose = 1;

    private void logDebug(final String msg)
    //---------------------------------------------------------------------------------------------------------
    {
        // The branch body is empty, so debug messages are built here but are not written at any
        // verbose level.
        if (verbose >= 2)
        {
        }
    }

    private void logError(final String msg)
    //---------------------------------------------------------------------------------------------------------
    {
        if (verbose >= 1)
        {
            // The listener's own toString() is used as the log tag.
            Log.e(this.toString(), msg);
        }
    }

    private void unitySendMessage(final String param)
    //---------------------------------------------------------------------------------------------------------
    {
        logDebug("UnityRewardNetwork.unitySendMessage to " + gameObjectName + "::" + functionName + "('" + param + "')");
        // The null checks come first so that equals is never called on null. An empty name also
        // suppresses the send, so ("", "OnAd") sends nothing.
        if ((gameObjectName != null) && (functionName != null))
        {
            if ((!gameObjectName.equals("")) && (!functionName.equals("")))
            {
                UnityPlayer.UnitySendMessage(gameObjectName, functionName, param);
            }
        }
    }


    //-------------------------------------------------------------------------------------------------------------
    //  Valdelix
    //-------------------------------------------------------------------------------------------------------------
    @Override
    public void onLoaded(AdCallback adCallback) {
        logDebug("### Listener WebView onLoaded.");
        String unityEvent = "loaded";
        unitySendMessage(unityEvent);
    }

    @Override
    public void onMovieFinished(AdCallback adCallback) {
        logDebug("### Listener WebView onMovieFinished.");
        String unityEvent = "movieFinished";
        unitySendMessage(unityEvent);
    }

    @Override
    public void onOpened(AdCallback adCallback) {
        logDebug("### Listener WebView Opened. (" + Boolean.toString(isListenOpened) + ")");
        // When isListenOpened is false the open event is only passed to the debug log, which
        // writes nothing.
        if (isListenOpened) {
            String unityEvent = "opened";
            unitySendMessage(unityEvent);
        }
    }

    @Override
    public void onClosed(AdCallback adCallback) {
        logDebug("### Listener WebView Closed.");

        String unityEvent = "closed";
        unitySendMessage(unityEvent);
    }

    @Override
    public void onClosedWithError(AdCallback adCallback, int errorCode, String reason) {
        logError("### Listener WebView ClosedWithError.");
        logError("### errorCode   = " + Integer.toString(errorCode));
        logError("### description = " + reason);

        // Only the numeric code reaches Unity, for example 42 is sent as "42"; the reason text is
        // written to the error log only.
        String unityEvent = Integer.toString(errorCode);
        unitySendMessage(unityEvent);
    }

    @Override
    public void onFailedOpen(AdCallback adCallback, int errorCode, String reason, Throwable throwable) {
        logError("### Listener WebView FailedOpen.");
        logError("### Exception = " + throwable.toString());

        int code = errorCode;
        // An ValdelixException's own code takes precedence over the errorCode argument.
        if (throwable instanceof ValdelixException)
        {
            ValdelixException ex = (ValdelixException) throwable;
            code = ex.getErrorCode();
        }
        String unityEvent = Integer.toString(code);
        unitySendMessage(unityEvent);
    }

    @Override
    public void onFailed(AdCallback adCallback, int errorCode, String reason, Throwable throwable) {
        logDebug("### Listener WebView onFailed.");
        logDebug("### Exception = " + throwable.toString());

        // The code precedence is the same as in onFailedOpen, but this failure is logged only
        // through logDebug, so nothing is written.
        int code = errorCode;
        if (throwable instanceof ValdelixException)
        {
            ValdelixException ex = (ValdelixException) throwable;
            code = ex.getErrorCode();
        }
        String unityEvent = Integer.toString(code);
        unitySendMessage(unityEvent);
    }

    @Override
    public void onSoundUseStarted(AdCallback adCallback) {
        logDebug("### Listener WebView onSoundUseStarted.");
        String unityEvent = "soundUseStarted";
        // Sound start and end are sent as fixed words, so Unity receives "soundUseStarted" here
        // and "soundUseFinished" from the next callback.
        unitySendMessage(unityEvent);
    }

    @Override
    public void onSoundUseFinished(AdCallback adCallback) {
        logDebug("### Listener WebView onSoundUseFinished.");
        String unityEvent = "soundUseFinished";
        unitySendMessage(unityEvent);
    }
}
