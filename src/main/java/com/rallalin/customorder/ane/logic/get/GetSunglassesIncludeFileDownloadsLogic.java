/*
 * Fetches one sunglasses texture file from S3 at the path of a given URL. The file is downloaded
 * only when the S3 object is newer than the caller's "updatedAt" value; otherwise the response
 * comes from the local response cache. proc connects to S3 and reads the object metadata. It then
 * looks up the cache entry keyed by methodName and, before downloading, moves the folder recorded
 * there to a ".bk" name, renaming it back if the download fails. After a successful download,
 * saveLocalCache records the S3 last-modified time and the file's path as "contentsRootPath",
 * which createResponseLocalStorage later reads back as the texture path.
 */
package com.rallalin.customorder.ane.logic.get;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.aws.S3Manager;
import com.rallalin.customorder.ane.common.constant.ResultCodeConst;
import com.rallalin.customorder.ane.common.util.DirectoryUtils;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.dao.ResponseCache;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

import java.io.File;
import java.net.URL;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class GetSunglassesIncludeFileDownloadsLogic extends CommonLogic {

	//	ファイルが格納されるS3のバケット名
	private final String s3Bucket = PlistUtil.getString("bucket.contents");

	/**
	 * S3 object key, set once in the constructor; it also forms methodName, so both must stay in
	 * step.
	 */
	private final String s3Path;
	/**
	 * Last path segment; it names the downloaded file inside the texture folder.
	 */
	private final String s3FileName;
	/**
	 * Cache key for this object; a URL path of "/folder/sample.zip" gives
	 * "getSunglassesfolder/sample.zip", so each S3 object has its own cache entry.
	 */
	private final String methodName;
	/**
	 * Base directory; downloads go into its "sunglasses-texture-image" subfolder.
	 */
	private final File filesFld;
	
	/**
	 * The URL path must be non-empty, because substring(1) on an empty path throws.
	 */
	public 	GetSunglassesIncludeFileDownloadsLogic(URL parseUrl, File filesFld) {
		
		//	先頭の "/" を除いた "folder/sample.zip" という文字列をS3のパスとして利用する
		s3Path = parseUrl.getPath().substring(1);
		//	"folder/sample.zip" からファイル名を取得する
		String [] pathElements = parseUrl.getPath().split("/");
		// split drops trailing empty strings, so a path of "/a/b/" yields "b" here.
		s3FileName = pathElements[pathElements.length - 1];
		
		this.methodName = "getSunglasses" + s3Path;
		this.filesFld = filesFld;
	}

	/**
	 * The request must carry "sku", "kataCd", "iroCd1", "shinPublicStaDate" and
	 * "shinPublicEndDate" for createResponse, plus "updatedAt" when a cache entry exists. On
	 * success the request object itself gains "textureImagePath".
	 */
	public JSONObject proc(JSONObject jsonObject) {

		JSONObject responseJSON = null;
		
		try {

			//  AppConf情報の取得
			AppConf appConf = getAppConf();
			String uuid = getUuid();

			S3Manager s3 = new S3Manager();

			// When the connection fails, the cached response is returned, or an error response if
			// nothing is cached.
			if (!s3.connectS3(appConf.getAppId(), appConf.getAppKey(), uuid)) {

				SDKLogger.debug("S3への接続に失敗しました。");

				//	ローカルキャッシュを返却する
				responseJSON = createResponseLocalStorage(jsonObject);

			} else {

				//	KEYに指定されたパスのS3上のファイル情報を取得する
				ObjectMetadata fileInfo = s3.getFileInfo(s3Bucket, s3Path);

				if (fileInfo == null) {

					SDKLogger.debug("S3上のファイル情報の取得に失敗しました。 bucket = %s, key = %s", s3Bucket, s3Path);

					responseJSON = createResponseLocalStorage(jsonObject);

				} else {

					// The cache is consulted only after the S3 metadata was read. With no cache
					// entry, the file is downloaded unconditionally and no backup is made.
					ResponseCache rCache = getResponseCache(methodName);
					if (rCache != null) {

						SDKLogger.debug("ローカルキャッシュが存在します。更新日時を比較してファイルダウンロードするか判断します。");

						String updatedAt = jsonObject.getString("updatedAt");

						// An empty updatedAt forces a download; otherwise the download happens
						// only if the S3 time is strictly later.
						if (!isFileDownload(fileInfo.getLastModified(), updatedAt)) {

							SDKLogger.debug("ローカルファイルは最新です。ファイルをダウンロードする必要はありません。");
							
							// Up-to-date case: the response holds only the sku and the
							// DATA_NOT_FOUND result code, and is returned without going through
							// createSuccessResponse.
							JSONObject responseJson = new JSONObject();
							JSONObject sunglassJson = new JSONObject();
							sunglassJson.put("sku", jsonObject.getString("sku"));
							responseJson.put("sunglass", sunglassJson);
							responseJSON = responseJson;
							responseJSON.put("resultCode", ResultCodeConst.DATA_NOT_FOUND);

							return responseJSON;
						}

						// The backup must succeed before downloading so the previous contents can
						// be restored; if it fails, nothing is downloaded and the cached response
						// is returned.
						if (!contentsFolderBackup(rCache.getJson())) {
							SDKLogger.debug("現在の格納フォルダの退避に失敗しました。");

							return createResponseLocalStorage(jsonObject);
						}
					}

					//	テクスチャ画像ファイルダウンロード先
					File sdCardRootSunglassesFld = new File(filesFld, "sunglasses-texture-image");
					// Target file, e.g. <filesFld>/sunglasses-texture-image/sample.zip for the key
					// "folder/sample.zip".
					File fld = new File(sdCardRootSunglassesFld, s3FileName);

					//	新しいテクスチャ画像をダウンロードする
					if (!s3.downloadFile(s3Bucket, s3Path, fld)) {

						// The failure path renames the ".bk" folder back and answers from the
						// cache.
						SDKLogger.debug("S3上の新しいテクスチャ画像ファイルのダウンロードに失敗しました。バックアップディレクトリを復元します。bucket = %s, key = %s, downloadZipPath = %s", s3Bucket, s3Path, fld);

						//	バックアップディレクトリを復元してローカルキャッシュを返却する
						responseJSON = recoveryAndCreateResponseLocalStorage(rCache.getJson(), jsonObject);

					} else {

						//	ローカルキャッシュを保存してレスポンスを生成する
						saveLocalCache(fileInfo.getLastModified(), fld);
						// The cache is saved before the response is built, so a later failure in
						// createResponse still leaves the new cache entry in place.
						jsonObject.put("textureImagePath", fld.getAbsolutePath());
						responseJSON = createResponse(jsonObject.toString());
					}
				}
			}

		} catch(Exception ex) {
			// Any exception in the flow, such as a missing request key or an unparsable updatedAt,
			// ends here as an error response.
			SDKLogger.error(ex.getMessage(), ex);

			responseJSON = createErrorResponse(PlistUtil.getString("message.getSunglasses.error"));
		}

		return responseJSON;
	}

	/**
	 * Copies six fields into a "sunglass" object. If any field is missing, a JSONException is
	 * thrown and the whole response becomes an error.
	 */
	private JSONObject createResponse(String orgResponse) {
		JSONObject responseJSON = null;

		try {
			JSONObject sunglassesJson = new JSONObject(orgResponse);

			//	レスポンスデータの作成
			JSONObject sunglassJson = new JSONObject();
			JSONObject resultJson = new JSONObject();

			sunglassJson.put("sku", sunglassesJson.getString("sku"));
			sunglassJson.put("kataCd", sunglassesJson.getString("kataCd"));
			sunglassJson.put("iroCd1", sunglassesJson.getString("iroCd1"));
			sunglassJson.put("textureImagePath", sunglassesJson.getString("textureImagePath"));
			sunglassJson.put("shinPublicStaDate", sunglassesJson.getString("shinPublicStaDate"));
			sunglassJson.put("shinPublicEndDate", sunglassesJson.getString("shinPublicEndDate"));


			resultJson.put("sunglass", sunglassJson);

			responseJSON = createSuccessResponse(resultJson);

		} catch(Exception ex) {
			SDKLogger.error(ex.getMessage(), ex);

			responseJSON = createErrorResponse(PlistUtil.getString("message.getSunglasses.error"));
		}

		return responseJSON;
	}

	/**
	 * Reuses the caller's request and replaces its texture path with the cached
	 * "contentsRootPath", which is the path of the last downloaded file.
	 */
	private JSONObject createResponseLocalStorage(JSONObject jsonObject) {
		JSONObject responseJSON = null;

		try {
			ResponseCache rCache = getResponseCache(methodName);

			if (rCache == null) {

				responseJSON = createErrorResponse(PlistUtil.getString("message.getSunglasses.error"));

			} else {
				//	ローカルキャッシュの情報からレスポンスを生成する
				JSONObject json = new JSONObject(rCache.getJson());

				jsonObject.put("textureImagePath", json.getString("contentsRootPath"));

				responseJSON = createResponse(jsonObject.toString());
			}

		} catch(Exception ex) {
			SDKLogger.error(ex.getMessage(), ex);

			responseJSON = createErrorResponse(PlistUtil.getString("message.getSunglasses.error"));
		}

		return responseJSON;
	}

	//	ダウンロード判定
	private boolean isFileDownload(Date s3FileLastModified, String appTimestamp) {
		// Defaults to true, so an empty timestamp always triggers a download.
		boolean isFileDownload = true;

		if (!appTimestamp.isEmpty()) {
			// s3FileLastModifiedはUTC日時。明示的にUTCのDateTime型へ
			DateTime s3FileLastModifiedDt = new DateTime(s3FileLastModified.getTime(), DateTimeZone.UTC);
			//	"2011-09-02T04:47:21Z" 形式の文字列からDateTime型へ変換
			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(DateTimeZone.UTC);
			// Only the exact pattern with a literal 'Z' parses. Any other format throws, and
			// proc's catch turns that into an error response.
			DateTime responseCacheDt = formatter.parseDateTime(appTimestamp);

			SDKLogger.debug("s3FileLastModifiedDt = %s, responseCacheDt = %s", s3FileLastModifiedDt, responseCacheDt);

			//	S3上のファイルはアプリ内キャッシュより新しいか確認する
			isFileDownload = s3FileLastModifiedDt.isAfter(responseCacheDt);
		}

		// Equal instants give false (no download). The S3 time is compared at millisecond
		// precision against a seconds-only string, so an S3 time a few milliseconds past that
		// second counts as newer.
		return isFileDownload;
	}

	//	現在のファイル格納フォルダのバックアップを行う
	//	バックアップフォルダは"現在のファイル格納フォルダ名.bk"という形で作成される
	private boolean contentsFolderBackup(String cacheJsonStr) {
		boolean result = false;

		try {
			JSONObject json = new JSONObject(cacheJsonStr);
			String contentsFldPath = json.getString("contentsRootPath");

			//	現在のファイル格納フォルダ名を変更(バックアップ)
			File contentsFld = new File(contentsFldPath);
			File renameFld = new File(contentsFldPath + ".bk");

			//	前回のバックアップフォルダが残って存在していた場合は削除
			if (renameFld.exists()) {
				SDKLogger.debug("古いバッ\tクアップディレクトリを削除します。 renameFld = %s", renameFld);

				// The leftover backup is removed so the rename below does not collide with an
				// existing ".bk" folder.
				DirectoryUtils.deleteRecursively(renameFld);
			}

			//	ディレクトリ名を変更
			SDKLogger.debug("contentsFld = %s, renameFld = %s", contentsFld, renameFld);
			// Succeeds if the rename worked or if there was no folder to move, e.g. after it was
			// deleted. Fails only when the folder exists and could not be renamed.
			result = contentsFld.renameTo(renameFld) || !contentsFld.exists();

		} catch(Exception ex) {
			SDKLogger.error(ex.getMessage(), ex);
		}

		return result;
	}

	//	現在のファイル格納フォルダを復元してローカルキャッシュの情報からレスポンスを生成する
	private JSONObject recoveryAndCreateResponseLocalStorage(String cacheJsonStr, JSONObject request) {
		JSONObject responseJSON = null;

		try {
			JSONObject json = new JSONObject(cacheJsonStr);
			String contentsFldPath = json.getString("contentsRootPath");

			//	バックアップ中のファイル格納フォルダ名を変更前(現在)の名前に戻す
			File contentsFld = new File(contentsFldPath);
			File backupFld = new File(contentsFldPath + ".bk");

			// A failed restore is only logged; the cached response is still built and returned.
			if(!backupFld.renameTo(contentsFld)){
				SDKLogger.error("Can't renameTo filePath " + backupFld.getAbsolutePath());
			}

			//	ローカルキャッシュの情報からレスポンスを生成する
			responseJSON = createResponseLocalStorage(request);

		} catch(Exception ex) {
			SDKLogger.error(ex.getMessage(), ex);

			responseJSON = createErrorResponse(PlistUtil.getString("message.getSunglasses.error"));
		}

		return responseJSON;
	}

	//	ローカルキャッシュを保存する
	private void saveLocalCache(Date s3FileLastModified, File sunglassesContentsRootFld) throws Exception {
		// Same pattern that isFileDownload parses, so the stored timestamp is second-precision UTC
		// and milliseconds are dropped.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(DateTimeZone.UTC);
		String timestamp = formatter.print(s3FileLastModified.getTime());

		//	ローカルキャッシュの保存
		//	{"timestamp": "2014-11-30T02:38:04Z", "contentsRootPath": "C:\\folder\\sample", ...}
		JSONObject json = new JSONObject();
		json.put("timestamp", timestamp);
		json.put("contentsRootPath", sunglassesContentsRootFld.getAbsolutePath());

		SDKLogger.debug("ローカルキャッシュ保存前 = %s", json.toString());

		// The cache holds its own "timestamp", but isFileDownload compares against the caller's
		// updatedAt instead.
		saveResponseCache(methodName, json.toString(), timestamp);
	}
}
