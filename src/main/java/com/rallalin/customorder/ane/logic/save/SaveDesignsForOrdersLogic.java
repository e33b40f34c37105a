/*
 * Uploads order design images to the mydesign S3 bucket and registers their URLs with
 * /orderdesigns in a signed POST. uploadImages builds the same ordered path list as the gallery
 * flow: images 1, 2, 3 and 7, then 4 to 6 unless sunGlassFlag is 1. It stores them under <sha256
 * of uuid>/orderdesigns/<folder timestamp>/ and returns every URL or an empty list. proc reads
 * those URLs by position into designImageNUrl fields, adds designTag, sku and sunGlassFlag, and
 * signs the exact body it sends. No user name or user image URL is required here.
 */
package com.rallalin.customorder.ane.logic.save;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.aws.S3Manager;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SaveDesignsForOrdersLogic extends CommonLogic {

	/**
	 * プロセス
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public JSONObject proc(String paramStr) {
		JSONObject respJson = null;

		try {
			JSONObject argJson = new JSONObject(paramStr);

			// UUID
			String uuid = this.getUuid();
			// 認証情報
			AppConf appConf = this.getAppConf();

			// S3にアップロード
			List<String> urls = this.uploadImages(argJson, appConf.getAppId(),
					appConf.getAppKey(), uuid);
			// Empty covers a failed S3 connection or any failed upload, and the API is not called.
			if (urls.isEmpty()) {
				respJson = this
						.createErrorResponse(PlistUtil
								.getString("message.saveDesignsForOrders.error"));
			} else {
				// エンドポイント
				String endpoint = "/orderdesigns";

				// HTTPクライアント
				SDKHttpClient client = new SDKHttpClient();
				client.setSReqMethod("POST");
				client.setSUrl(SDKHttpClient.getRestApiDomain() + endpoint);

				String currentDatetime = this.createTimestamp();

				// リクエストボディ作成
				JSONObject reqJsonTemp = new JSONObject();
				reqJsonTemp.put("designImage1Url", urls.get(0));
				reqJsonTemp.put("designImage2Url", urls.get(1));
				reqJsonTemp.put("designImage3Url", urls.get(2));
				// Index 3 is designImage7 because uploadImages adds it fourth, before images 4 to
				// 6.
				reqJsonTemp.put("designImage7Url", urls.get(3));

				// Must match the flag test in uploadImages; with the flag at 1 only four URLs
				// exist, so indices 4 to 6 are not read.
				if (argJson.optInt("sunGlassFlag", 0) != 1) {
					reqJsonTemp.put("designImage4Url", urls.get(4));
					reqJsonTemp.put("designImage5Url", urls.get(5));
					reqJsonTemp.put("designImage6Url", urls.get(6));
				} else {
					// org.json drops a key put with null, so these fields are absent from the sent
					// body.
					reqJsonTemp.put("designImage4Url", null);
					reqJsonTemp.put("designImage5Url", null);
					reqJsonTemp.put("designImage6Url", null);
				}

				reqJsonTemp.put("designTag", argJson.optString("designTag"));
				reqJsonTemp.put("sku", argJson.optString("sku"));
				// optString sends the flag as a JSON string, so 1 becomes "1", and it sends an
				// empty string when the argument lacks the key.
				reqJsonTemp.put("sunGlassFlag", argJson.optString("sunGlassFlag"));

				// The same string is signed and then set as the body, so both must stay identical.
				String body = reqJsonTemp.toString();

				// リクエストシグネチャ作成
				String signature = SDKSign.signRequest("POST",
						SDKHttpClient.getRestApiFqdn(), endpoint,
						currentDatetime, "application/json", body,
						appConf.getAppId(), appConf.getAppKey());

				// リクエストヘッダセット
				client.addMapRequestHttpHeaders(appConf.getAppId(),
						currentDatetime, signature, uuid);

				// リクエストボディセット
				client.setSBody(body);

				int resultStatus = client.procCallOut();

				if (this.getStatus(resultStatus) != STATUSCODE_SUCCESS) {
					// Non-success responses are parsed as API errors without a signature check.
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

						respJson = this
								.createErrorResponse(PlistUtil
										.getString("message.saveDesignsForOrders.error"));
					} else {
						// レスポンス作成
						respJson = this.createResponse(client.getSResBody());
					}
				}
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			respJson = this.createErrorResponse(PlistUtil
					.getString("message.saveDesignsForOrders.error"));
		}

		return respJson;
	}

	/**
	 * S3にアップロード
	 * 
	 * @param argJson
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<String> uploadImages(JSONObject argJson, String appId,
			String appKey, String uuid) throws Exception {

		// グループ1 designImage1Path ～ designImage3Path, designImage7Path
		// グループ2 designImage4Path ～ designImage6Path

		// 結果格納用
		List<String> resultUrls = Collections.emptyList();

		// 対象ファイルの約束
		List<String> filePathList = new ArrayList<String>();
		// グループ1
		filePathList.add(argJson.getString("designImage1Path"));
		// getString throws on any missing path, and proc turns that into the order design error
		// response.
		filePathList.add(argJson.getString("designImage2Path"));
		filePathList.add(argJson.getString("designImage3Path"));
		// フロントビュー画像
		filePathList.add(argJson.getString("designImage7Path"));

		// 常に確認
		if (argJson.optInt("sunGlassFlag", 0) != 1) {
			// グループ2はsunGlassFlag=1の時は扱わない
			filePathList.add(argJson.getString("designImage4Path"));
			// Needed only when sunGlassFlag is not 1; a missing or non-numeric flag counts as 0.
			filePathList.add(argJson.getString("designImage5Path"));
			filePathList.add(argJson.getString("designImage6Path"));
		}

		// S3にアップロード
		// S3ユーティリティの作成
		S3Manager manager = new S3Manager();
		// S3サービスへの接続
		if (manager.connectS3(appId, appKey, uuid)) {
			// S3に接続できた時

			// アップロード先のSubDirKey
			// {{UUIDのSHA-256ハッシュ値}}/orderdesigns/{{フォルダ名タイムスタンプ}}
			String subDirKey = String.format("%s/%s/%s",
					SDKSign.hashSha256(uuid), "orderdesigns",
					this.createFolderNameTimestamp());
			// アップロード先のバケット名
			String s3bucket = PlistUtil.getString("bucket.mydesign");

			// リソースURL格納用
			List<String> tmpUrls = new ArrayList<String>();
			// Each file key is the sub-directory plus the file name, so duplicate file names
			// overwrite the same key.
			for (String filePath : filePathList) {
				// ファイルオブジェクト
				File uploadFile = new File(filePath);
				// ファイル名からS3オブジェクトキーを作成
				// {{UUIDのSHA-256ハッシュ値}}/orderdesigns/{{フォルダ名タイムスタンプ}}/{{ファイル名}}
				String filename = String.format("%s/%s", subDirKey,
						uploadFile.getName());

				// アップロード
				if (manager.uploadFile(s3bucket, filename, uploadFile) == false) {
					// アップロードに失敗
					return resultUrls;
				}
				// アップロードしたファイルのURLを取得
				// 取得方法:getURL(バケット名, S3オブジェクトキー)
				String url = manager.getURL(s3bucket, filename);
				// リソースURL配列に追加
				tmpUrls.add(url);
			}
			// Reached only when every upload succeeded; a failed connection or any failed upload
			// leaves the empty list.
			resultUrls = tmpUrls;
		}
		return resultUrls;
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
			// Unparseable text throws into the catch below and yields the order design error
			// response.
			JSONObject resBodyJson = new JSONObject(resBodyStr);

			// Any errorCode key, whatever its value, routes the body to parseApiErrorResponse.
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
					.getString("message.saveDesignsForOrders.error"));
		}

		return resp;
	}
}
