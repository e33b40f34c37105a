/*
 * Fetches stock for one sunglasses SKU with a signed GET and returns a JSON result. proc checks
 * connectivity before callApi, while procAsync parses a JSON string and skips that check. callApi
 * puts the SKU from params.sunglass into the path, caches each verified body under that path and
 * returns it. On a failed status or a bad signature it replays the cached body for the same path,
 * and createResponse turns either body into a success or API error result.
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

public class GetSunglassesProductsStockLogic extends CommonLogic {
	
	/**
	 * Offline returns the offline message even when stock for this SKU is cached. A missing
	 * sunglass object or sku makes org.json throw inside callApi, which gives the generic error.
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
			result = createErrorResponse(PlistUtil.getString("message.getSunglassesProductsStock.error"));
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
			result = createErrorResponse(PlistUtil.getString("message.getSunglassesProductsStock.error"));
		}
		return result;
	}

	private JSONObject callApi(JSONObject params) throws Exception {
		AppConf appConf = this.getAppConf();
		String uuid = this.getUuid();
		JSONObject sunglass = params.getJSONObject("sunglass");
		
		// The SKU is formatted into the path: sku "AB12" gives "/sunglasses/AB12/stock". That path
		// is signed and also forms the cache key
		// "getSunglassesProductsStock/sunglasses/AB12/stock".
		String uri = String.format("/sunglasses/%s/stock", sunglass.getString("sku"));
		String reqMethod = "GET";
		String contentType = "application/json";
		String body = "";
		SDKHttpClient httpClient = new SDKHttpClient();
		httpClient.setSReqMethod(reqMethod);
		httpClient.setSUrl(SDKHttpClient.getRestApiDomain() + uri);
		String timestamp = this.createTimestamp();
		// Signing uses the FQDN while the URL uses the REST domain; the signed uri has to match
		// the path appended to that domain.
		String signature = SDKSign.signRequest(reqMethod, SDKHttpClient.getRestApiFqdn(), uri, timestamp, contentType, body, appConf.getAppId(), appConf.getAppKey());
		httpClient.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, signature, uuid);
		int result = httpClient.procCallOut();
		JSONObject response = null;
		// On any non-success status, stock falls back to the last verified copy for this SKU, so
		// the result may be older than the request.
		if (this.getStatus(result) != STATUSCODE_SUCCESS) {
			response = this.createResponseLocalStorage(uri);
		} else {
			boolean isCorrect = this.checkResponseSignature(Integer.toString(result), httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey());
			if (!isCorrect){
				SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
				response = this.createResponseLocalStorage(uri);
			} else {
				// The cache key includes the uri, so each SKU falls back to its own stock.
				this.saveResponseCache("getSunglassesProductsStock" + uri, httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));
				response = this.createResponse(httpClient.getSResBody());
			}
		}
		return response;
	}

	/**
	 * A body with an errorCode field goes to parseApiErrorResponse; otherwise the parsed object
	 * goes to createSuccessResponse.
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
			json = this.createErrorResponse(PlistUtil.getString("message.getSunglassesProductsStock.error"));
		}
		return json;
	}
	
	private JSONObject createResponseLocalStorage(String uri) {
		JSONObject json = null;
		try {
			ResponseCache res = this.getResponseCache("getSunglassesProductsStock" + uri);
			// A SKU with no cached stock gets BLANK_RESPONSE passed through createResponse rather
			// than an error message.
			if (res == null) {
				json = this.createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);
			} else {
				json = this.createResponse(res.getJson());
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			json = this.createErrorResponse(PlistUtil.getString("message.getSunglassesProductsStock.error"));
		}
		return json;
	}
}
