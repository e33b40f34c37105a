/*
 * Fetches validation rules from /services/validations and returns them as JSON, keeping the last
 * verified response in the local cache under "getValidationRules". proc sends a signed GET with
 * the stored UUID. A non-success status or a failed response signature switches to
 * createResponseLocalStorage, which parses the cached body, or the blank response when none
 * exists. It uses the same createResponse as live data. Being offline, however, is reported as an
 * error rather than read from the cache. Only a body that passes the signature check is written to
 * the cache, together with the response's timestamp header.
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

public class GetValidationRulesLogic extends CommonLogic {

	/**
	 * プロセス
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public JSONObject proc() {
		// コンテキスト取得
		FREContext context = JINSCustomOrderContext.getInstance();

		JSONObject respJson = null;

		try {
			// ネットワーク接続判定
			NetworkUtil networkUtil = new NetworkUtilImpl(context
					.getActivity().getApplicationContext());
			// Offline yields the offline message directly; the cache is consulted only after a
			// request has actually been sent.
			if (!networkUtil.isConnected(context.getActivity()
					.getApplicationContext())) {
				respJson = this.createErrorResponse(PlistUtil
						.getString("message.common.offline"));
			} else {
				// 認証情報
				AppConf appConf = this.getAppConf();
				// UUID
				String uuid = this.getUuid();
				// エンドポイント
				String endpoint = "/services/validations";

				// HTTPクライアント
				SDKHttpClient client = new SDKHttpClient();
				client.setSReqMethod("GET");
				client.setSUrl(SDKHttpClient.getRestApiDomain() + endpoint);

				String currentDatetime = this.createTimestamp();
				String signature = SDKSign.signRequest("GET",
						SDKHttpClient.getRestApiFqdn(), endpoint,
						currentDatetime, "application/json", "",
						appConf.getAppId(), appConf.getAppKey());
				// リクエストヘッダセット
				client.addMapRequestHttpHeaders(appConf.getAppId(),
						currentDatetime, signature, uuid);

				// 通信
				int resultStatus = client.procCallOut();

				// Every non-success status falls back to the cache, so on this path an API error
				// body from the server never reaches the caller.
				if (this.getStatus(resultStatus) != STATUSCODE_SUCCESS) {
					// ローカルストレージ処理
					respJson = this.createResponseLocalStorage();
				} else {
					// レスポンスシグネチャチェック
					if (this.checkResponseSignature(
							Integer.toString(resultStatus),
							client.getSResBody(),
							client.getMapResponseHttpHeaders(),
							appConf.getAppId(), appConf.getAppKey()) == false) {

						// A mismatched signature is logged, and the body is discarded without
						// being cached or parsed.
						SDKLogger.error(PlistUtil
								.getString("message.common.signatureNotEqual"));

						// ローカルストレージ処理
						respJson = this.createResponseLocalStorage();
					} else {
						// キャッシュへの保存
						this.saveResponseCache("getValidationRules",
								client.getSResBody(),
								client.getMapResponseHttpHeaders().get(
										"X-JINSPAINT-Timestamp"));

						// レスポンス作成
						respJson = this.createResponse(client.getSResBody());
					}
				}
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);

			respJson = this.createErrorResponse(PlistUtil
					.getString("message.getValidationRules.error"));
		}

		return respJson;
	}

	/**
	 * 成功・想定外エラーレスポンス作成
	 * 
	 * @param resBodyStr
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private JSONObject createResponse(String resBodyStr) {
		JSONObject resp = null;

		try {
			// Text that is not a JSON object, including a corrupt cached entry, throws and becomes
			// the validation rules error response.
			JSONObject resBodyJson = new JSONObject(resBodyStr);

			// Any errorCode key, whatever its value, sends the body to parseApiErrorResponse;
			// otherwise the whole object is wrapped as success.
			if (!resBodyJson.has("errorCode")) {
				// 成功
				resp = this.createSuccessResponse(resBodyJson);
			} else {
				// エラー
				resp = this.parseApiErrorResponse(resBodyStr);
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			resp = this.createErrorResponse(PlistUtil
					.getString("message.getValidationRules.error"));
		}

		return resp;
	}

	/**
	 * ローカルストレージレスポンス作成
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private JSONObject createResponseLocalStorage() {
		JSONObject resp = null;

		try {
			// キャッシュ取得
			ResponseCache cache = this.getResponseCache("getValidationRules");
			// With nothing cached, the blank response constant goes through the same parsing, so
			// its contents decide the outcome.
			if (cache == null) {
				// レスポンスキャッシュなし時のレスポンス生成
				resp = this.createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);
			} else {
				// レスポンスキャッシュあり時のレスポンス生成
				resp = this.createResponse(cache.getJson());
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			resp = this.createErrorResponse(PlistUtil
					.getString("message.getValidationRules.error"));
		}

		return resp;
	}
}
