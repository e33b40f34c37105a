/*
 * Fetches the current device user's record from the REST API at /users/{uuid} and returns it as a
 * JSON response, using a locally cached copy whenever a live answer can't be used. proc checks
 * connectivity, signs a GET with the app credentials and sends it. If there is no network, the
 * status calls for the cache, or the response signature fails, it hands off to
 * createResponseLocalStorage. A verified body is first saved to the response cache under "getUser"
 * and then parsed by createResponse. The cache path also ends in createResponse, so live and
 * cached data come out in the same shape.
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

public class GetUserLogic extends CommonLogic {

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
			// Offline, no request is built at all, and the caller gets the last cached body, or
			// the blank response, instead of an error.
			if (!networkUtil.isConnected(context.getActivity()
					.getApplicationContext())) {
				// ローカルストレージ処理
				respJson = this.createResponseLocalStorage();
			} else {
				// 認証情報
				AppConf appConf = this.getAppConf();
				// UUID
				String uuid = this.getUuid();
				// エンドポイント
				String endpoint = "/users/" + uuid;

				// HTTPクライアント
				SDKHttpClient client = new SDKHttpClient();
				client.setSReqMethod("GET");
				client.setSUrl(SDKHttpClient.getRestApiDomain() + endpoint);

				// Created once and used for both the signature and the request headers, so the
				// signed timestamp and the sent one match.
				String currentDatetime = this.createTimestamp();
				// The signature covers method, host, path, timestamp, content type and an empty
				// body, since a GET sends none.
				String signature = SDKSign.signRequest("GET",
						SDKHttpClient.getRestApiFqdn(), endpoint,
						currentDatetime, "application/json", "",
						appConf.getAppId(), appConf.getAppKey());
				// リクエストヘッダセット
				client.addMapRequestHttpHeaders(appConf.getAppId(),
						currentDatetime, signature, uuid);

				// 通信
				int resultStatus = client.procCallOut();
				// ステータスコードでキャッシュ利用判定
				if (this.isUseCacheStatus(this.getStatus(resultStatus))) {
					// ローカルストレージ処理
					respJson = this.createResponseLocalStorage();
				} else {
					// レスポンスシグネチャチェック
					if (this.checkResponseSignature(
							Integer.toString(resultStatus),
							client.getSResBody(),
							client.getMapResponseHttpHeaders(),
							appConf.getAppId(), appConf.getAppKey()) == false) {

						// A body whose signature does not match is neither cached nor parsed; the
						// caller gets the cached copy instead.
						SDKLogger.error(PlistUtil
								.getString("message.common.signatureNotEqual"));

						// ローカルストレージ処理
						respJson = this.createResponseLocalStorage();
					} else {

						// キャッシュへの保存
						this.saveResponseCache("getUser",
								client.getSResBody(),
								client.getMapResponseHttpHeaders().get(
										"X-JINSPAINT-Timestamp"));

						// レスポンス作成
						respJson = this.createResponse(client.getSResBody());
					}
				}
			}
		} catch (Exception e) {
			// Exceptions thrown anywhere in the flow outside the two helpers end in the generic
			// getUser error message, not in a cache read.
			SDKLogger.error(e.getMessage(), e);
			respJson = this.createErrorResponse(PlistUtil
					.getString("message.getUser.error"));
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
			// Throws on text that is not a JSON object, which the catch below turns into the
			// getUser error response.
			JSONObject resBodyJson = new JSONObject(resBodyStr);

			// The mere presence of an errorCode key marks the body as an API error, whatever its
			// value; for example {"errorCode":0} still goes to parseApiErrorResponse.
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
					.getString("message.getUser.error"));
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
			ResponseCache cache = this.getResponseCache("getUser");
			// With no cached entry, the blank response constant is parsed like a real body, so its
			// contents decide between success and error.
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
					.getString("message.getUser.error"));
		}

		return resp;

	}
}
