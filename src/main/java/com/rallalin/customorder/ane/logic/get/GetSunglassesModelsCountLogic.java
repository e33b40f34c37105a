/*
 * Fetches sunglasses 3D try-on model data from the "/sunglasses/models" REST endpoint, filtered by
 * the request's "kataCds", and reshapes related JSON. proc checks connectivity before calling
 * callApi, while procAsync parses a JSON string and calls callApi without that check. callApi
 * signs a GET request, verifies the response signature, caches the body under
 * "getSunglassesModels" and builds the response. An HTTP failure or a signature mismatch still
 * yields a success response with an empty "sunglassesModels" array. getIncludeFiles and
 * createResponseDownloadCount are standalone JSON helpers that do not touch the network.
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ダウンロード数(3D試着モデル数)取得API呼び出しクラス
 *
 */
public class GetSunglassesModelsCountLogic extends CommonLogic {

	/**
	 * 		ネットワークがオンライン状態の場合にAPIを呼び出して(3D試着モデル数)取得する。
	 *
	 * 		@param	jsonObject		APIに渡すパラメータ
	 * 		@return レスポンス結果
	 */
	public JSONObject proc(JSONObject jsonObject) {

		//	JINSアプリコンテキストの取得
		FREContext context = JINSCustomOrderContext.getInstance();

		JSONObject responseJson;

		try {
			//	ネットワークがオンライン状態の場合のみ呼び出す
			NetworkUtil nu = new NetworkUtilImpl(context.getActivity().getApplicationContext());

			if (!nu.isConnected(context.getActivity().getApplicationContext())) {

				// Offline: the API is not called and a distinct offline message is returned.
				responseJson = createErrorResponse(PlistUtil.getString("message.common.offline"));

			} else {
				//	APIを呼び出す
				responseJson = callApi(jsonObject);
			}

		} catch(Exception ex) {
			SDKLogger.error(ex.getMessage(), ex);

			responseJson = createErrorResponse(PlistUtil.getString("message.getSunglassesModels.error"));
		}

		return responseJson;
	}

	//	ダウンロード数(3D試着モデル数)取得API呼出し
	public JSONObject procAsync(String postData) {
		JSONObject resultJson;

		try {
			JSONObject jsonObject = new JSONObject(postData);
			resultJson = callApi(jsonObject);

		} catch (Exception ex) {
			SDKLogger.error(ex.getMessage(), ex);

			resultJson = createErrorResponse(PlistUtil.getString("message.getSunglassesModels.error"));
		}

		return resultJson;
	}

	/**
	 * Builds a kataCd-to-updatedAt map, e.g. [{"kataCd":"A","updatedAt":"t"}] gives {"A":"t"}.
	 * Without "includeFiles" the result is an empty object. A repeated kataCd keeps the later
	 * entry, and a missing key in any entry replaces the whole result with an error response.
	 */
	public JSONObject getIncludeFiles(String postData) {
		JSONObject resultJson;

		try {
			JSONObject jsonObject = new JSONObject(postData);
			resultJson = new JSONObject();

			if(jsonObject.has("includeFiles")) {
				JSONArray includeFilesListJson = jsonObject.getJSONArray("includeFiles");

				for(int i = 0; i < includeFilesListJson.length(); i++) {
					JSONObject sunglassesFileJson = includeFilesListJson.getJSONObject(i);

					String kataCd = sunglassesFileJson.getString("kataCd");
						String updatedAt  = sunglassesFileJson.getString("updatedAt");

						resultJson.put(kataCd, updatedAt);
				}
			}

		} catch (Exception ex) {
			SDKLogger.error(ex.getMessage(), ex);

			resultJson = createErrorResponse(PlistUtil.getString("message.getSunglassesModels.error"));
		}

		return resultJson;
	}

	public JSONObject createResponseDownloadCount(String orgResponse) {
		JSONObject responseJSON;

		try {
			JSONObject jsonObject = new JSONObject(orgResponse);
			JSONArray arrJson = jsonObject.getJSONArray("kataCds");

			//	レスポンスデータの作成
			JSONObject resultJson = new JSONObject();
			// The count is the array length, e.g. three kataCds give downloads = 3; a missing
			// "kataCds" key gives an error response.
			resultJson.put("downloads", arrJson.length());

			responseJSON = createSuccessResponse(resultJson);

		} catch(Exception ex) {
			SDKLogger.error(ex.getMessage(), ex);

			responseJSON = createErrorResponse(PlistUtil.getString("message.getSunglassesModels.error"));
		}

		return responseJSON;
	}

	/**
	 * 		APIを呼び出してダウンロード数(3D試着モデル数)取得する。
	 *
	 * 		@param	jsonObject		APIに渡すパラメータ
	 * 		@return レスポンス結果
	 */
	private JSONObject callApi(JSONObject jsonObject) throws Exception {

		AppConf appConf = this.getAppConf();
		String uuid = this.getUuid();

		// クエリパラメータの作成
		String queryParams = QueryParamUtil.createArrayQueryParam(jsonObject, "kataCds");

		// The endpoint including its query string is both requested and signed, so the signed path
		// matches the URL actually called.
		String endPoint = "/sunglasses/models" + queryParams;

		String baseUrl = SDKHttpClient.getRestApiDomain();

		SDKHttpClient httpClient = new SDKHttpClient();

		httpClient.setSReqMethod("GET");
		httpClient.setSUrl(baseUrl + endPoint);

		// One timestamp is used for both the signature and the request headers, so the two agree.
		String timeStamp = createTimestamp();

		String signature = SDKSign
				.signRequest("GET", SDKHttpClient.getRestApiFqdn(),
						endPoint, timeStamp, "application/json", "",
						appConf.getAppId(), appConf.getAppKey());

		httpClient.addMapRequestHttpHeaders(appConf.getAppId(),
				timeStamp, signature, uuid);

		// APIをコールする
		int resultCode = httpClient.procCallOut();

		JSONObject resultJSON;

		// A non-success HTTP status is not reported as an error; the caller sees zero models.
		if (getStatus(resultCode) != STATUSCODE_SUCCESS) {

			//	ダウンロード数の取得に失敗した場合は[0]で固定する
			JSONObject resultJson = new JSONObject();
			resultJson.put("sunglassesModels", new JSONArray());
			resultJSON = createSuccessResponse(resultJson);

		} else {

			//	サインチェック結果確認
			if(!checkResponseSignature(Integer.toString(resultCode), httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey())) {
				SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));

				//	ダウンロード数の取得に失敗した場合は[0]で固定する
				JSONObject resultJson = new JSONObject();
				resultJson.put("sunglassesModels", new JSONArray());
				resultJSON = createSuccessResponse(resultJson);

			} else {
				//	キャッシュ処理を行う
				// 		キャッシュ(Key名,レスポンスボディ,APIレスポンスのタイムスタンプ)
				saveResponseCache("getSunglassesModels", httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));

				//	 API呼び出しが正常に終了した場合
				resultJSON = createResponse(httpClient.getSResBody());
			}
		}

		return resultJSON;
	}

	/**
	 * An "errorCode" takes priority. An empty body, or a missing, null or empty
	 * "sunglassesModels", yields the no-argument success response. Otherwise the array is wrapped
	 * under "sunglassesModels".
	 */
	private JSONObject createResponse(String orgResponse) {

		JSONObject responseJSON;

		try {
			JSONObject jsonObject = new JSONObject(orgResponse);

			if (jsonObject.has("errorCode")) {

				//	API側からのエラーハンドリング
				responseJSON = parseApiErrorResponse(orgResponse);

			} else if (jsonObject.length() ==0 || !jsonObject.has("sunglassesModels") || jsonObject.isNull("sunglassesModels")) {
				//	レスポンスデータが存在しない場合

				//	ダウンロード数の取得に失敗した場合は[0]で固定する
				responseJSON = createSuccessResponse();

			} else {
				JSONArray sunglassesModelsJson = jsonObject.getJSONArray("sunglassesModels");

				//	レスポンスデータの作成
				if (sunglassesModelsJson.length() == 0) {

					//	ダウンロード数の取得に失敗した場合は[0]で固定する
					responseJSON = createSuccessResponse();

				} else {

					//	レスポンスデータの作成
					JSONObject resultJson = new JSONObject();
					resultJson.put("sunglassesModels", sunglassesModelsJson);

					responseJSON = createSuccessResponse(resultJson);
				}
			}

		} catch(Exception ex) {
			SDKLogger.error(ex.getMessage(), ex);

			responseJSON = createErrorResponse(PlistUtil.getString("message.getSunglassesModels.error"));
		}

		return responseJSON;
	}
}
