package com.sellevia.android.appmgr.extend;

import android.util.Log;

import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.modulekit.MSHTTPRequest;
import com.dalvavan.microserver.modulekit.MSHTTPResponder;
import com.dalvavan.microserver.modulekit.MSModuleDelegate;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Base of the app's own HTTP modules: they answer in JSON.
 */
public abstract class AbstractExtendModule implements MSModuleDelegate {

	private static final String TAG = "AbstractExtendModule";

	@Override
	public abstract void dispatch(MSHTTPRequest request, MSHTTPResponder response);

	/**
	 * Sends json as the whole response.
	 */
	protected void responseJson(MSHTTPResponder response, String json, int status) {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		Header[] headers = {
				new BasicHeader("Content-Type", "application/json; charset=UTF-8"),
				new BasicHeader("Cache-Control", "no-cache"),
				new BasicHeader("Access-Control-Allow-Origin", "*"),
				new BasicHeader("Content-Length", Integer.toString(data.length))
		};
		response.startResponse(status, headers);
		response.writeResponseData(data);
		response.closeResponse();
	}

	/**
	 * Sends {"return_cd":returnCd}; without a responder there is no one to answer.
	 */
	protected void responseErrorJson(MSHTTPResponder response, String returnCd, int status) {
		if (response == null) {
			Log.e(TAG, "no responder for " + returnCd);
			return;
		}
		try {
			responseJson(response, new JSONObject().put("return_cd", returnCd).toString(), status);
		} catch (JSONException e) {
			Log.e(TAG, "responseErrorJson", e);
		}
	}
}
