/*
 * Fetches stamps with a signed GET to "/stamps" plus a query string built from the "stampIds"
 * array, and falls back to a locally cached copy when the call fails. proc checks connectivity
 * first and returns an offline error, while procAsync parses a JSON string and calls the API
 * directly without that check. callApi caches each verified successful body under "getStamps" plus
 * the endpoint, so different stampIds queries keep separate entries. A non-success status or a bad
 * response signature serves that cached entry instead, or a blank response when there is none.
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

/**
 * スタンプ取得処理<br>
 * 
 */
public class GetStampsLogic extends CommonLogic {

	/**
	 * 処理実行
	 * 
	 * @param param
	 * @return 実行結果JSONオブジェクト
	 */
	public JSONObject proc(final JSONObject param) {
		FREContext context = JINSCustomOrderContext.getInstance();

		// return用結果変数
		JSONObject response = null;
		try {

			// ネットワークが接続されているか
			NetworkUtil nu = new NetworkUtilImpl(context.getActivity()
					.getApplicationContext());
			// When offline, proc returns an error rather than the cache; the cache is only used
			// for failed or unverified API calls.
			if (!nu.isConnected(context.getActivity().getApplicationContext())) {
				response = createErrorResponse(PlistUtil
						.getString("message.common.offline"));
			} else {
				response = callApi(param);
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			response = createErrorResponse(PlistUtil
					.getString("message.getStamps.error"));
		}
		return response;
	}

	/**
	 * 処理実行（非同期実行用）
	 * 
	 * @param asyncParamStr 非同期呼び出しによって渡されたJSON文字列
	 * @return 実行結果JSONオブジェクト
	 */
	public JSONObject procAsync(String asyncParamStr) {

		// procAsync has no connectivity check, so an offline call goes straight to the request and
		// relies on callApi's cache fallback.
		JSONObject asyncResponse = null;
		try {
			JSONObject asyncParams = new JSONObject(asyncParamStr);

			asyncResponse = callApi(asyncParams);

		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			asyncResponse = createErrorResponse(PlistUtil
					.getString("message.getStamps.error"));
		}

		return asyncResponse;
	}

	private JSONObject callApi(JSONObject param) throws Exception {
		/* 接続情報の取得 */
		AppConf appConf = getAppConf();

		/* UUIDの取得 */
		String uuid = getUuid();

		/* URL（EndPoint） */
		/* GETパラメータ展開 */
		String qParam = 
				QueryParamUtil.createArrayQueryParam(param, "stampIds");
		// The endpoint is both the request path and the cache-key suffix, so a repeat query with
		// the same stampIds hits the entry saved by an earlier success.
		String endPoint = "/stamps" + qParam;

		/* SDKHttpClient初期化 */
		SDKHttpClient sdkHttpClient = new SDKHttpClient();

		sdkHttpClient.setSReqMethod("GET");
		sdkHttpClient.setSUrl(SDKHttpClient.getRestApiDomain() + endPoint);

		/* タイムスタンプ取得 */
		String dateString = createTimestamp();

		/* リクエストシグネチャ生成 */
		String signature = SDKSign.signRequest("GET",
				SDKHttpClient.getRestApiFqdn(), endPoint, dateString,
				"application/json", "", appConf.getAppId(), appConf.getAppKey());

		/* HTTPリクエストヘッダ設定 */
		sdkHttpClient.addMapRequestHttpHeaders(appConf.getAppId(), dateString,
				signature, uuid);

		/* HTTPリクエスト送信 */
		int status = sdkHttpClient.procCallOut();
		JSONObject response;
		// Unlike the settlements logic, a failed status serves stored data instead of the API's
		// error body.
		if (getStatus(status) != STATUSCODE_SUCCESS) {
			response = createResponseLocalStorage(endPoint);
		} else {
			if (!checkResponseSignature(Integer.toString(status),
					sdkHttpClient.getSResBody(),
					sdkHttpClient.getMapResponseHttpHeaders(),
					appConf.getAppId(), appConf.getAppKey())) {
				/**
				 * レスポンスシグネチャエラー時はAPIの認証エラー時と同一ロジックとする
				 */
				SDKLogger.error(PlistUtil
						.getString("message.common.signatureNotEqual"));
				// A signature mismatch is treated like an authentication error: the cached copy is
				// served and the unverified body is neither used nor cached.
				response = createResponseLocalStorage(endPoint);
			} else {
				/* レスポンスキャッシュ保存 */
				saveResponseCache("getStamps" + endPoint, sdkHttpClient.getSResBody(),
						sdkHttpClient
								.getMapResponseHttpHeaders()
								.get("X-JINSPAINT-Timestamp"));

				/* レスポンス生成 */
				response = createResponse(sdkHttpClient.getSResBody());
			}
		}

		return response;
	}

	/**
	 * レスポンスのJSONオブジェクトを生成する
	 * 
	 * @param jsonStr
	 *            APIレスポンスのJSON文字列
	 * @return APIレスポンスのJSONオブジェクト
	 */
	private JSONObject createResponse(String jsonStr) {
		JSONObject response = null;
		try {
			JSONObject body = new JSONObject(jsonStr);

			// A body carrying "errorCode" becomes an error response even though it parsed as JSON.
			if (!body.has("errorCode")) {
				response = createSuccessResponse(body);
			} else {
				response = parseApiErrorResponse(jsonStr);
			}

		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			response = createErrorResponse(PlistUtil
					.getString("message.getStamps.error"));
		}

		return response;
	}

	/**
	 * レスポンスのJSONオブジェクトを生成する（ローカルに保存されているレスポンスを取得）
	 * 
	 * @param endPoint キャッシュのキーとなるエンドポイント
	 * @return レスポンスのJSONオブジェクト
	 */
	private JSONObject createResponseLocalStorage(String endPoint) {
		JSONObject response = null;
		try {

			// レスポンスキャッシュから取得
			ResponseCache cache = getResponseCache("getStamps" + endPoint);
			// With no cache entry, the blank-response constant is run through createResponse like
			// an API body, so the caller gets the usual response shape.
			if (cache == null) {
				// 取得できなかった場合は、０件で返す。
				response = createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);
				
			} else {
			    // キャッシュからレスポンス生成
				response = createResponse(cache.getJson());
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			response = createErrorResponse(PlistUtil
					.getString("message.getStamps.error"));
		}

		return response;
	}

}
