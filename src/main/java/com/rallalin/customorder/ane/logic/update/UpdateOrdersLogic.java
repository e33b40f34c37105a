/*
 * Updates an order by sending the caller's JSON as a signed PUT to /orders/<orderId>. Every
 * outcome is turned into a JSON response object. proc validates the input, signs and sends it,
 * then checks the HTTP status and the response signature. createResponse turns a successful body
 * into a success object, or into a parsed API error if the body carries "errorCode". Validation
 * failures, error statuses, signature mismatches and exceptions are all returned as JSON, never
 * thrown.
 */
package com.rallalin.customorder.ane.logic.update;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateOrdersLogic extends CommonLogic {

	//処理
	public JSONObject proc(String strParam) {
		JSONObject jsonObjRes = new JSONObject();

		try {

			JSONObject param = new JSONObject(strParam);

			//バリデーション
			Map<String, String> message = validation(param);
			// Validation errors return before any network call is made.
			if (!message.isEmpty()) {
				//バリデーション異常
				jsonObjRes = createValidationErrorResponse(message);
				return jsonObjRes;
			}

			AppConf appConf = getAppConf();
			String strUuid = getUuid();
			JSONObject jsonObjOrder = param.getJSONObject("order");
			String strOrderId = jsonObjOrder.getString("orderId");

			//URL
			String strEndPoint = "/orders/" + strOrderId;

			SDKHttpClient httpClient = new SDKHttpClient();
			httpClient.setSReqMethod("PUT");
			httpClient.setSUrl(SDKHttpClient.getRestApiDomain() + strEndPoint);

			//タイムスタンプ生成
			String strTimestamp = createTimestamp();

			String strContentType = "application/json";

			//パラメータJSON
			String strReqBody = param.toString();

			String strSignature = SDKSign.signRequest("PUT",
					SDKHttpClient.getRestApiFqdn(),
					strEndPoint, strTimestamp, strContentType,
					strReqBody, appConf.getAppId(), appConf.getAppKey());

			//HTTPヘッダ設定
			httpClient.addMapRequestHttpHeaders(appConf.getAppId(), strTimestamp, strSignature, strUuid);
			httpClient.setSBody(strReqBody);

			//API呼び出し
			int intStatus = httpClient.procCallOut();

			//ステータスコードの判定
			if (getStatus(intStatus) != STATUSCODE_SUCCESS) {
				// A non-success status is parsed as an API error without checking the response
				// signature.
				jsonObjRes = parseApiErrorResponse(httpClient.getSResBody());
				return jsonObjRes;
			}

			//署名チェック
			if (checkResponseSignature(Integer.toString(intStatus), httpClient.getSResBody(),
					httpClient.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey()) != true) {
				//警告 サービス機能のご利用に失敗しました。
				SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
				jsonObjRes =  createErrorResponse(PlistUtil.getString("message.updateOrders.error"));
				return jsonObjRes;
			}

			//JSONCreate
			jsonObjRes = createResponse(httpClient.getSResBody());

		} catch (Exception exception) {

			//警告 サービス機能のご利用に失敗しました。
			SDKLogger.error(exception.getMessage(), exception);

			// Covers malformed input JSON and any failure while signing or calling out, returning
			// the generic update error.
			jsonObjRes =  createErrorResponse(PlistUtil.getString("message.updateOrders.error"));
			return jsonObjRes;
		}

		return jsonObjRes;

	}

	/**
	 * JSONCreate
	 *
	 * @param String : ResBody
	 * @return JSONObject
	 */
	private JSONObject createResponse(String strResBody) {

		JSONObject jsonObjRes = new JSONObject();

		try {

			//レスポンスボディ
			JSONObject jsonObjMember = new JSONObject(strResBody);

			// A success status whose body still contains "errorCode" is treated as an API error.
			if (jsonObjMember.has("errorCode")) {
				jsonObjRes = parseApiErrorResponse(strResBody);
				return jsonObjRes;
			}

			jsonObjRes = createSuccessResponse(jsonObjMember);
			return jsonObjRes;

		} catch (Exception exception) {

			//警告 サービス機能のご利用に失敗しました。
			SDKLogger.error(exception.getMessage(), exception);

			// Reached when the response body is not a JSON object.
			jsonObjRes = createErrorResponse(PlistUtil.getString("message.updateOrders.error"));
			return jsonObjRes;
		}

	}

	//バリデーション
	public Map<String, String> validation(JSONObject param) throws Exception {

		Map<String, String> message = new HashMap<String, String>();

		//orderセクションチェック
		validationObject("order", param, message, null);
		if (!message.isEmpty()) {
			return message;
		}

		// If reading the object fails, this empty object is used instead, so "orderId" is reported
		// as missing rather than causing an exception.
		JSONObject jsonObjOrder = new JSONObject();
		try {
			jsonObjOrder = param.getJSONObject("order");
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
		}

		//注文データチェック
		validationString("orderId", jsonObjOrder, message, "order");

		return message;
	}

}
