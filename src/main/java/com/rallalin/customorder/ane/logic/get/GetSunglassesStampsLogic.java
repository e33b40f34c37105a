/*
 * Fetches sunglasses stamps for the stampIds in the params with a signed GET and returns a JSON
 * result. proc checks connectivity before callApi, while procAsync parses a JSON string and skips
 * that check. A verified response is cached under the uri and returned. A non-success status or a
 * bad signature replays the cached body for the same uri instead, and createResponse builds the
 * result from either source.
 */
package com.rallalin.customorder.ane.logic.get;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.JINSCustomOrderConstant;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.QueryParamUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.dao.ResponseCache;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.path.android.jobqueue.network.NetworkUtil;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import org.json.JSONObject;

public class GetSunglassesStampsLogic extends CommonLogic {
	/**
	 * Offline gives the offline message without reading the cache. Exceptions thrown inside
	 * callApi give the generic error rather than the cached copy.
	 */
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
			result = createErrorResponse(PlistUtil.getString("message.getSunglassesStamps.error"));
		}
		return result;
	}
	
	/**
	 * Without the connectivity check, an offline call still reaches procCallOut; a non-success
	 * status from it falls back to the cache.
	 */
	public JSONObject procAsync(String strJson) {
		JSONObject result =null;
		try {
			JSONObject params = new JSONObject(strJson);
			result = this.callApi(params);
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			result = createErrorResponse(PlistUtil.getString("message.getSunglassesStamps.error"));
		}
		return result;
	}
	
	private JSONObject callApi(JSONObject params) throws Exception {
		AppConf appConf = this.getAppConf();
		String uuid = this.getUuid();
		// The stampIds query becomes part of the uri, which is signed, sent and used as the cache
		// suffix, as in the key "getSunglassesStamps" + "/sunglasses/stamps" + the query string.
		String queryParam = QueryParamUtil.createArrayQueryParam(params, "stampIds");
		String uri = "/sunglasses/stamps" + queryParam;
		String reqMethod = "GET";
		String contentType = "application/json";
		String body = "";
		SDKHttpClient httpClient = new SDKHttpClient();
		httpClient.setSReqMethod(reqMethod);
		httpClient.setSUrl(SDKHttpClient.getRestApiDomain() + uri);
		String timestamp = this.createTimestamp();
		// The signature is made after the uri is final, and the same timestamp goes to the
		// headers, so the headers carry exactly the values that were signed.
		String signature = SDKSign.signRequest(reqMethod, SDKHttpClient.getRestApiFqdn(), uri, timestamp, contentType, body, appConf.getAppId(), appConf.getAppKey());
		httpClient.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, signature, uuid);
		int result = httpClient.procCallOut();
		JSONObject response = null;
		// Failed statuses never read the response body; the cached copy, or BLANK_RESPONSE when
		// nothing is cached, is used instead.
		if (this.getStatus(result) != STATUSCODE_SUCCESS) {
			response = this.createResponseLocalStorage(uri);
		} else {
			boolean isCorrect = this.checkResponseSignature(Integer.toString(result), httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey());
			if (!isCorrect){
				SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
				response = this.createResponseLocalStorage(uri);
			} else {
				// Each stampIds query has its own cache slot. It holds the last verified body, even
				// one carrying an errorCode, plus the server timestamp.
				this.saveResponseCache("getSunglassesStamps" + uri, httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));
				response = this.createResponse(httpClient.getSResBody());
			}
		}
		return response;
	}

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
			json = this.createErrorResponse(PlistUtil.getString("message.getSunglassesStamps.error"));
		}
		return json;
	}
	
	private JSONObject createResponseLocalStorage(String uri) {
		JSONObject json = null;
		try {
			// This lookup key must be built the same way as the save key in callApi. Changing one
			// without the other makes every fallback miss and return BLANK_RESPONSE through
			// createResponse.
			ResponseCache res = this.getResponseCache("getSunglassesStamps" + uri);
			if (res == null) {
				json = this.createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);
			} else {
				json = this.createResponse(res.getJson());
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			json = this.createErrorResponse(PlistUtil.getString("message.getSunglassesStamps.error"));
		}
		return json;
	}
}
