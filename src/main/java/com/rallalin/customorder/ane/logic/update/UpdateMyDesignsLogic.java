/*
 * Updates one of the user's saved designs. It uploads the design's local image files to S3, writes
 * the resulting URLs into the request's "myDesign" object, and sends the whole request as a signed
 * PUT to /users/<uuid>/mydesigns/<myDesignId>. proc drives the flow and uses uploadImages, which
 * returns the URLs in a fixed order. validation is a separate public check that proc does not
 * call: it returns a map of missing fields. proc returns a status code and hands back the response
 * body through setJsonStr or an error text through setMessage.
 */
package com.rallalin.customorder.ane.logic.update;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UpdateMyDesignsLogic extends CommonLogic {

	public int proc(String strParam) {

		try {

			String strUuid = getUuid();
			AppConf appConf = getAppConf();

			JSONObject jsonObjParam = new JSONObject(strParam);

			//S3にMyDesign画像をアップロード
			List<String> listUrl = uploadImages(jsonObjParam, appConf.getAppId(), appConf.getAppKey(), strUuid); 

			// uploadImages returns an empty list when "sku" is missing, when the S3 connection
			// fails, or when any upload fails. All three cases are reported as a network error.
			if (listUrl.isEmpty() == true) {
				setMessage(PlistUtil.getString("message.updateMyDesigns.error"));
				return STATUSCODE_ERROR_NETWORK;
			}

			//URL
			JSONObject jsonObjMyDesignParam = jsonObjParam.getJSONObject("myDesign");
			String strEndPoint = "/users/" + strUuid + "/mydesigns/" + jsonObjMyDesignParam.getString("myDesignId");

			SDKHttpClient httpClient = new SDKHttpClient();
			httpClient.setSReqMethod("PUT");
			httpClient.setSUrl(SDKHttpClient.getRestApiDomain() + strEndPoint);

			//タイムスタンプ生成
			String strTimestamp = createTimestamp();

			JSONObject jsonObjMyDesign = jsonObjParam.getJSONObject("myDesign");
			// These indexes follow uploadImages' list order. Images 1, 2, 3 and 7 sit at indexes 0
			// to 3, and images 4, 5 and 6 sit at indexes 4 to 6. If either order changes, URLs
			// land on the wrong keys. A slot whose path was an empty string carries an empty
			// string here.
			jsonObjMyDesign.put("myDesignImage1Url", listUrl.get(0));
			jsonObjMyDesign.put("myDesignImage2Url", listUrl.get(1));
			jsonObjMyDesign.put("myDesignImage3Url", listUrl.get(2));
			jsonObjMyDesign.put("myDesignImage7Url", listUrl.get(3));

			// When sunGlassFlag is 1 the list holds only four entries, so reading index 4 would
			// throw. In that case org.json's put with a null value removes the three keys instead
			// of sending them.
			if (jsonObjMyDesign.optInt("sunGlassFlag", 0) != 1) {
				jsonObjMyDesign.put("myDesignImage4Url", listUrl.get(4));
				jsonObjMyDesign.put("myDesignImage5Url", listUrl.get(5));
				jsonObjMyDesign.put("myDesignImage6Url", listUrl.get(6));
			} else {
				jsonObjMyDesign.put("myDesignImage4Url", null);
				jsonObjMyDesign.put("myDesignImage5Url", null);
				jsonObjMyDesign.put("myDesignImage6Url", null);
			}
			jsonObjParam.put("myDesign", jsonObjMyDesign);

			// The body is serialized once, and the same string is both signed and sent. The
			// signature therefore covers exactly the bytes in the request.
			strParam = jsonObjParam.toString();

			//署名生成
			String strSignature = SDKSign.signRequest("PUT",
					SDKHttpClient.getRestApiFqdn(),
					strEndPoint, strTimestamp, "application/json",
					strParam, appConf.getAppId(), appConf.getAppKey());

			//HTTPヘッダ設定
			httpClient.addMapRequestHttpHeaders(appConf.getAppId(), strTimestamp, strSignature, strUuid);
			httpClient.setSBody(strParam);

			//API呼び出し
			int intStatus = httpClient.procCallOut();

			//ステータスコードの判定
			if (getStatus(intStatus) != STATUSCODE_SUCCESS) {
				// On a non-success status the raw body is handed back unverified and the HTTP
				// status is returned as is. The response signature is checked only on success.
				setJsonStr(httpClient.getSResBody());
				return intStatus;
			}

			//署名チェック
			if (checkResponseSignature(Integer.toString(intStatus), httpClient.getSResBody(),
					httpClient.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey()) != true) {
				SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
				setMessage(PlistUtil.getString("message.updateMyDesigns.error"));
				return STATUSCODE_FAIL;
			}

			//レスポンスボディをセット
			setJsonStr(httpClient.getSResBody());

			return intStatus;

		} catch (Exception e) {
			// Any exception, such as a missing JSON key, malformed input or a list index out of
			// range, ends in STATUSCODE_FAIL with the generic update error text.
			SDKLogger.error(e.getMessage(), e);
			setMessage(PlistUtil.getString("message.updateMyDesigns.error"));
		}

		return STATUSCODE_FAIL;
	}

	/**
	 * MyDesign画像をS3にアップロードする。
	 *
	 * @param param リクエストパラメータ
	 * @param appId アプリID
	 * @param appKey アプリシークレット
	 * @param uuid UUID
	 * @return
	 *   アップロードに成功した場合はS3に格納したMyDesignのURLのList
	 *   アップロードに失敗した場合は空のList
	 * @throws Exception
	 */
	private List<String> uploadImages(JSONObject param, String appId, String appKey, String uuid) throws Exception {

		//画像パス
		JSONObject jsonObjMyDesignParam = param.getJSONObject("myDesign");
		// getString throws if a required path key is absent, so a missing path raises an exception
		// before the sku check below.
		String strMyDesignImage1Path = jsonObjMyDesignParam.getString("myDesignImage1Path");
		String strMyDesignImage2Path = jsonObjMyDesignParam.getString("myDesignImage2Path");
		String strMyDesignImage3Path = jsonObjMyDesignParam.getString("myDesignImage3Path");
		String strMyDesignImage7Path = jsonObjMyDesignParam.getString("myDesignImage7Path");
		String strMyDesignImage4Path = "";
		String strMyDesignImage5Path = "";
		String strMyDesignImage6Path = "";

		if (jsonObjMyDesignParam.optInt("sunGlassFlag", 0) != 1) {
			strMyDesignImage4Path = jsonObjMyDesignParam.getString("myDesignImage4Path");
			strMyDesignImage5Path = jsonObjMyDesignParam.getString("myDesignImage5Path");
			strMyDesignImage6Path = jsonObjMyDesignParam.getString("myDesignImage6Path");
		}

		// A missing "sku" produces the same empty list as an upload failure, and it returns before
		// any S3 connection is made.
		if (jsonObjMyDesignParam.has("sku") == false) {
			return Collections.emptyList();
		}

		List<String> listMyDesignFilePath = new ArrayList<String>();
		listMyDesignFilePath.add(strMyDesignImage1Path);
		listMyDesignFilePath.add(strMyDesignImage2Path);
		listMyDesignFilePath.add(strMyDesignImage3Path);
		listMyDesignFilePath.add(strMyDesignImage7Path);

		// The order of additions here defines the indexes proc relies on. Images 4 to 6 are
		// appended after image 7 and only when sunGlassFlag is not 1.
		if (jsonObjMyDesignParam.optInt("sunGlassFlag", 0) != 1) {
			listMyDesignFilePath.add(strMyDesignImage4Path);
			listMyDesignFilePath.add(strMyDesignImage5Path);
			listMyDesignFilePath.add(strMyDesignImage6Path);
		}

				//S3接続
				S3Manager s3Manager = new S3Manager();
				if (s3Manager.connectS3(appId, appKey, uuid)) {

					// root path
					String fileRootPath = "%s/%s/%s";
					String strHashedUuid = SDKSign.hashSha256(uuid);
					String strPrefixMyDesign = "mydesigns";
					String strTimestampFileName = createFolderNameTimestamp();
					String s3FileRootPath = String.format(fileRootPath, strHashedUuid, strPrefixMyDesign, strTimestampFileName);
					String s3Bucket = PlistUtil.getString("bucket.mydesign");

					//URL
					List<String> listUrl = new ArrayList<String>();

					for (String strMyDesignFilePath : listMyDesignFilePath) {

						// 空文字チェック
						if (strMyDesignFilePath.isEmpty()) {
							listUrl.add(strMyDesignFilePath);
							continue;
						}

						//S3にMyDesignをアップロードする際に必要
						File tempFile = new File(strMyDesignFilePath);
						String strPath = String.format("%s/%s", s3FileRootPath, tempFile.getName());

						//リトライなし
						if (s3Manager.uploadFile(s3Bucket, strPath, tempFile) != true) {
							//警告 S3にMyDesignをアップロードできませんでした
							return Collections.emptyList();
						}

						//URL取得
						String strUrl = s3Manager.getURL(s3Bucket, strPath);
						listUrl.add(strUrl);

					}

					return listUrl;
				} else {
					//警告 S3にMyDesignをアップロードできませんでした
					return Collections.emptyList();
				}
	}

	public Map<String, String> validation(JSONObject param) throws Exception {

		Map<String, String> message = new HashMap<String, String>();

		//myDesignセクションチェック
		validationObject("myDesign", param, message, null);
		// Without a "myDesign" object the field checks are skipped and only that error is
		// returned.
		if (!message.isEmpty()) {
			return message;
		}

		// If reading the object fails, this empty object is used instead. The checks below then
		// record each field as missing rather than throwing.
		JSONObject jsonObjMyDesign = new JSONObject();
		try {
			jsonObjMyDesign = param.getJSONObject("myDesign");
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
		}

		//MyDesignデータチェック
		validationString("myDesignId", jsonObjMyDesign, message, "myDesign");
		validationString("sku", jsonObjMyDesign, message, "myDesign");
		validationString("myDesignImage1Path", jsonObjMyDesign, message, "myDesign");
		validationString("myDesignImage2Path", jsonObjMyDesign, message, "myDesign");
		validationString("myDesignImage3Path", jsonObjMyDesign, message, "myDesign");
		validationString("myDesignImage7Path", jsonObjMyDesign, message, "myDesign");

		// Paths 4 to 6 are required only when sunGlassFlag is not 1, which matches the branches in
		// proc and uploadImages.
		if (jsonObjMyDesign.optInt("sunGlassFlag", 0) != 1) {
			validationString("myDesignImage4Path", jsonObjMyDesign, message, "myDesign");
			validationString("myDesignImage5Path", jsonObjMyDesign, message, "myDesign");
			validationString("myDesignImage6Path", jsonObjMyDesign, message, "myDesign");
		}

		return message;
	}

}
