/*
 * Fetches sunglasses psgroups with a signed GET whose query is built from the params, and returns
 * a JSON result. proc checks connectivity before callApi, while procAsync parses a JSON string and
 * skips that check. No cache fallback is used: a failed status returns the server's error body
 * parsed as an API error, and a bad signature returns the generic error. A verified body is saved
 * to the response cache and passed to createResponse.
 */
package com.rallalin.customorder.ane.logic.get;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.QueryParamUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.path.android.jobqueue.network.NetworkUtil;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetSunglassesPsGroupsLogic extends CommonLogic {
	
	public JSONObject proc(JSONObject params) {
		FREContext context = JINSCustomOrderContext.getInstance();
		JSONObject result = null;
		try {
			NetworkUtil netUtil = new NetworkUtilImpl(context.getActivity().getApplicationContext());
			boolean isConnected = netUtil.isConnected(context.getActivity().getApplicationContext());
			if (!isConnected) {
				result = createErrorResponse(PlistUtil.getString("message.common.offline"));
			} else {
				result = this.callApi(params);
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			result = createErrorResponse(PlistUtil.getString("message.getSunglassesPsGroups.error"));
		}
		return result;
	}
	
	public JSONObject procAsync(String strJson) {
		JSONObject result =null;
		try {
			JSONObject params = new JSONObject(strJson);
			result = this.callApi(params);
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			result = createErrorResponse(PlistUtil.getString("message.getSunglassesPsGroups.error"));
		}
		return result;
	}

	private JSONObject callApi(JSONObject params) throws Exception {
		AppConf appConf = this.getAppConf();
		String uuid = this.getUuid();
		// contentType is the only entry in the list handed to createNextKeyWithAnyParams as not
		// allowed.
		List<String> notAllowed = new ArrayList<String>();
		notAllowed.add("contentType");
		String queryParam = QueryParamUtil.createNextKeyWithAnyParams(params, notAllowed);
		// The query string is part of the signed uri, so it must be final before the timestamp and
		// signature are made below.
		String uri = "/sunglasses/psgroups" + queryParam;
		String reqMethod = "GET";
		String contentType = "application/json";
		String body = "";
		SDKHttpClient httpClient = new SDKHttpClient();
		httpClient.setSReqMethod(reqMethod);
		httpClient.setSUrl(SDKHttpClient.getRestApiDomain() + uri);
		String timestamp = this.createTimestamp();
		String signature = SDKSign.signRequest(reqMethod, SDKHttpClient.getRestApiFqdn(), uri, timestamp, contentType, body, appConf.getAppId(), appConf.getAppKey());
		httpClient.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, signature, uuid);
		int result = httpClient.procCallOut();
		JSONObject response = null;
		if (this.getStatus(result) != STATUSCODE_SUCCESS) {
			// On a non-success status the response body is read directly as an API error, and no
			// cached copy is consulted.
			response = this.parseApiErrorResponse(httpClient.getSResBody());
		} else {
			boolean isCorrect = this.checkResponseSignature(Integer.toString(result), httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey());
			if (!isCorrect){
				SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
				// A bad signature gives the generic error, and nothing is cached.
				response = this.createErrorResponse(PlistUtil.getString("message.getSunglassesPsGroups.error"));
			} else {
				// The key has no query part, so responses for different params share one slot and
				// each verified save replaces the previous one.
				this.saveResponseCache("getSunglassesPsGroups", httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));
				response = this.createResponse(httpClient.getSResBody());
			}
		}
		return response;
	}

	/**
	 * A body with an errorCode goes through parseApiErrorResponse; text that is not a JSON object
	 * gives the generic error.
	 */
	private JSONObject createResponse(String resultBody) {
		JSONObject json = null;
		try {
			JSONObject result = new JSONObject(resultBody);
			if (!result.has("errorCode")) {
				json = this.createSuccessResponse(result);
			} else {
				json = this.parseApiErrorResponse(resultBody);
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			json = this.createErrorResponse(PlistUtil.getString("message.getSunglassesPsGroups.error"));
		}
		return json;
	}
}
