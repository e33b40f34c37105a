/*
 * Registers this device with the REST API to obtain a UUID and stores it in the local database,
 * but only when no UUID is stored yet. proc first asks getUuid, and a non-empty value ends the
 * call with a plain success response. Otherwise it needs a network connection, sends a signed POST
 * to /devices and verifies the response signature. When the body has no errorCode, it saves
 * device.uuid with the current time through UuidDao.insertOrReplace. Failures come back as error
 * responses, and nothing is cached.
 */
package com.rallalin.customorder.ane.logic.get;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.dao.DBManager;
import com.rallalin.customorder.ane.dao.Uuid;
import com.rallalin.customorder.ane.dao.UuidDao;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.path.android.jobqueue.network.NetworkUtil;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import java.util.Date;

import org.json.JSONObject;

public class GetUuidLogic extends CommonLogic {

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
			// UUID確認
			String uuid = this.getUuid();
			// Both null and empty count as missing. An exception from getUuid is only logged, and
			// registration is then attempted anyway.
			if (uuid != null && !uuid.isEmpty()) {
				// UUIDが存在すれば処理を行わない
				respJson = this.createSuccessResponse();
				return respJson;
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
		}

		// APIおよびデータ取得処理を行う
		try {
			// ネットワーク接続判定
			NetworkUtil networkUtil = new NetworkUtilImpl(context
					.getActivity().getApplicationContext());
			// Being offline is reported as an error here, since this call has no cache to fall
			// back on.
			if (!networkUtil.isConnected(context.getActivity()
					.getApplicationContext())) {
				respJson = this.createErrorResponse(PlistUtil
						.getString("message.common.offline"));
			} else {
				// 認証情報
				AppConf appConf = this.getAppConf();
				// UUID
				String uuid = "";
				// エンドポイント
				String endpoint = "/devices";

				// HTTPクライアント
				SDKHttpClient client = new SDKHttpClient();
				client.setSReqMethod("POST");
				client.setSUrl(SDKHttpClient.getRestApiDomain() + endpoint);

				String currentDatetime = this.createTimestamp();
				String signature = SDKSign.signRequest("POST",
						SDKHttpClient.getRestApiFqdn(), endpoint,
						currentDatetime, "application/json", "",
						appConf.getAppId(), appConf.getAppKey());
				// リクエストヘッダセット
				client.addMapRequestHttpHeaders(appConf.getAppId(),
						currentDatetime, signature, uuid);

				// 通信
				int resultStatus = client.procCallOut();

				// Any status other than success is parsed as an API error body without checking
				// its signature.
				if (this.getStatus(resultStatus) != STATUSCODE_SUCCESS) {
					respJson = this.parseApiErrorResponse(client.getSResBody());
				} else {
					// レスポンスシグネチャチェック
					if (this.checkResponseSignature(
							Integer.toString(resultStatus),
							client.getSResBody(),
							client.getMapResponseHttpHeaders(),
							appConf.getAppId(), appConf.getAppKey()) == false) {

						SDKLogger.error(PlistUtil
								.getString("message.common.signatureNotEqual"));

						respJson = this.createErrorResponse(PlistUtil
								.getString("message.getUuid.error"));
					} else {
						String resBodyStr = client.getSResBody();
						JSONObject resBodyJson = new JSONObject(resBodyStr);
						// A success status can still carry errorCode in the body; that is reported
						// as an API error and nothing is stored.
						if (!resBodyJson.has("errorCode")) {
							// データベースに登録
							UuidDao dao = DBManager.newSession().getUuidDao();
							// getJSONObject and getString throw if device or uuid is missing, so a
							// malformed body reaches the catch below and no row is written.
							Uuid dbItem = new Uuid();

							// UUID
							dbItem.setUuId(resBodyJson.getJSONObject("device")
									.getString("uuid"));
							// レコード作成日
							Date now = new Date();
							dbItem.setCreateDate(now);
							// データベースに登録
							dao.insertOrReplace(dbItem);

							// 成功レスポンス作成
							respJson = this.createSuccessResponse();
						} else {
							// エラーレスポンス作成
							respJson = this.parseApiErrorResponse(resBodyStr);
						}
					}
				}
			}

		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);

			respJson = this.createErrorResponse(PlistUtil
					.getString("message.getUuid.error"));
		}

		return respJson;
	}

}
