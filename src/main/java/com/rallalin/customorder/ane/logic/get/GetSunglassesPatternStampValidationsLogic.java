/*
 * Fetches the sunglasses pattern and stamp validation data with a signed GET to the REST API and
 * returns a JSON result. proc checks connectivity before calling callApi, while procAsync calls it
 * directly. callApi verifies the response signature and caches a verified body under one fixed
 * key. On a failed status or a bad signature it replays that cached body through
 * createResponseLocalStorage, and createResponse builds the result either way.
 */
package com.rallalin.customorder.ane.logic.get;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.JINSCustomOrderConstant;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.dao.ResponseCache;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.path.android.jobqueue.network.NetworkUtil;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import org.json.JSONObject;

public class GetSunglassesPatternStampValidationsLogic extends CommonLogic {
	/**
	 * When offline, the offline message is returned without using the cache. Any exception,
	 * including one thrown inside callApi, yields the generic error rather than the cached copy.
	 */
	public JSONObject proc() {
		FREContext context = JINSCustomOrderContext.getInstance();
		JSONObject result = null;
		try {
			NetworkUtil netUtil = new NetworkUtilImpl(context.getActivity().getApplicationContext());
			boolean isConnected = netUtil.isConnected(context.getActivity().getApplicationContext());
			if (!isConnected) {
				result = createErrorResponse(PlistUtil.getString("message.common.offline"));
			} else {
				result = this.callApi();
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			result = createErrorResponse(PlistUtil.getString("message.getSunglassesPatternStampValidations.error"));
		}
		return result;
	}
	
	public JSONObject procAsync() {
		JSONObject result =null;
		try {
			result = this.callApi();
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			result = createErrorResponse(PlistUtil.getString("message.getSunglassesPatternStampValidations.error"));
		}
		return result;
	}

	private JSONObject callApi() throws Exception {
		AppConf appConf = this.getAppConf();
		String uuid = this.getUuid();
		String uri = "/sunglasses/psvalidations";
		String reqMethod = "GET";
		String contentType = "application/json";
		String body = "";
		SDKHttpClient httpClient = new SDKHttpClient();
		httpClient.setSReqMethod(reqMethod);
		httpClient.setSUrl(SDKHttpClient.getRestApiDomain() + uri);
		// One timestamp is used for both the signature and the request headers; creating a second
		// one for the headers could make them disagree with what was signed.
		String timestamp = this.createTimestamp();
		String signature = SDKSign.signRequest(reqMethod, SDKHttpClient.getRestApiFqdn(), uri, timestamp, contentType, body, appConf.getAppId(), appConf.getAppKey());
		httpClient.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, signature, uuid);
		int result = httpClient.procCallOut();
		JSONObject response = null;
		// Any status that getStatus does not report as STATUSCODE_SUCCESS falls back to the cache,
		// so the server's error body is never read here.
		if (this.getStatus(result) != STATUSCODE_SUCCESS) {
			response = this.createResponseLocalStorage();
		} else {
			boolean isCorrect = this.checkResponseSignature(Integer.toString(result), httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey());
			if (!isCorrect){
				SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
				response = this.createResponseLocalStorage();
			} else {
				// The fixed key gives this call a single slot. Each verified body replaces the
				// previous one and is stored with the value of the server's timestamp response
				// header.
				this.saveResponseCache("getSunglassesPatternStampValidations", httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));
				response = this.createResponse(httpClient.getSResBody());
			}
		}
		return response;
	}

	/**
	 * Serves live and cached bodies alike. No errorCode field means success, an errorCode goes
	 * through parseApiErrorResponse, and text that is not a JSON object gives the generic error.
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
			json = this.createErrorResponse(PlistUtil.getString("message.getSunglassesPatternStampValidations.error"));
		}
		return json;
	}
	
	private JSONObject createResponseLocalStorage() {
		JSONObject json = null;
		try {
			ResponseCache res = this.getResponseCache("getSunglassesPatternStampValidations");
			// With nothing cached, BLANK_RESPONSE is run through createResponse, so the caller
			// still gets a result built the same way as a live one.
			if (res == null) {
				json = this.createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);
			} else {
				json = this.createResponse(res.getJson());
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			json = this.createErrorResponse(PlistUtil.getString("message.getSunglassesPatternStampValidations.error"));
		}
		return json;
	}
}
