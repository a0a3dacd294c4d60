/*
 * Turns text responses from AsyncCallback into JSONObject callbacks. postSuccess parses the body
 * and posts message 0. A parse failure, or any error routed to handleError, posts message 1 with
 * the error and the body parsed as JSON when possible. dispatchMessage unpacks those messages into
 * the abstract onSuccess(JSONObject) and onFailure(Throwable, JSONObject), which subclasses
 * implement; the String versions are left empty.
 */
package jp.valdelix.sdk.common.http;

import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.adid.AppLog;

public abstract class JsonResponseHandler extends AsyncCallback 
{
	@Override
	protected void onSuccess(String content) {};
	@Override
	protected void onFailure(Throwable error, String content) {};

	/**
	 * 
	 * @param response : The parameter passed to onSuccess(...)
	 */
	protected abstract void onSuccess(JSONObject response);
	
	/**
	 * 
	 * @param error The error thrown
	 * @param errorResponse : The parameter passed to onFailure(...)
	 */
	protected abstract void onFailure(Throwable error, JSONObject errorResponse);

	/**
	 * On invalid JSON it logs the raw content and rethrows, so the caller decides how to report
	 * the failure.
	 */
	private JSONObject parseJson(String content) throws JSONException 
	{
		JSONObject response=null;
		try 
		{
			response = new JSONObject(content);
		} catch (JSONException e) 
		{
			AppLog.logException(e);
			AppLog.logWithPrefix("### json parse error. response="
					+ content + "###");
			throw e;
		}
		return response;
	}
	
	@Override
	protected void postSuccess(String content) {
		Object obj;
		try{
			obj = parseJson(content);
			Message msg = createMessage(0, obj);
			postMessage(msg);
		} catch (Exception e) {
			// A body that failed to parse here fails again in handleError, so onFailure receives
			// the JSONException and null.
			handleError(e, content);
		}
	}

	/**
	 * If content is not JSON, the parse exception replaces error in the message, so onFailure
	 * receives the parse exception, not the original error.
	 */
	protected void handleError(Throwable error, String content) {
		try{
			Object obj= parseJson(content);
			Message msg = createMessage(1, new Object[] {error, obj});
			postMessage(msg);
		}catch(Exception je){
			Message msg = createMessage(1, new Object[]{je, null} );
			postMessage(msg);
		}
	}

	@Override
	protected void dispatchMessage(Message msg) 
	{
		switch(msg.what)
		{
			case 0:
			{
				try{
					onSuccess((JSONObject)msg.obj);
				}catch(Exception e){
					// If onSuccess itself throws, that exception is reported through onFailure.
					onFailure(e, (JSONObject)null);
				}
				break;
			}
			case 1:
			{
				try{
					// A message whose obj is not an array holding a Throwable and a JSONObject
					// ends in the catch and is reported as an unknown message code.
					Object[] errorResponse = (Object[])msg.obj;
					if(errorResponse[1] != null){
						onFailure((Throwable)errorResponse[0], (JSONObject)errorResponse[1]);
						
					}else{
						onFailure((Throwable)errorResponse[0], (JSONObject)null);
					}
				}catch(Exception e){
					onFailure(new ValdelixException("unknown message code"), (JSONObject)null);
				}
				break;				
			}
			default:
			{
				onFailure(new ValdelixException("unknown message code"), (JSONObject)null);
			}
		}
			
	}
	
}
