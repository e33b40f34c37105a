/*
 * Keeps a local copy of the static-contents zip from S3 and returns the folder path it is unpacked
 * into. When offline, when the S3 connection or metadata lookup fails, or when the cached
 * timestamp is not older than the S3 last-modified time, the path from the "getStaticContents"
 * cache is returned. Otherwise the current folder is renamed to a ".bk" backup and the zip is
 * downloaded into the target folder and unpacked. Only after that succeeds are the S3 timestamp
 * and folder path saved to the cache. A failed download or unpack renames the backup back and
 * answers from the cache, and other exceptions become an error response.
 */
package com.rallalin.customorder.ane.logic.get;

import com.adobe.fre.FREContext;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.aws.S3Manager;
import com.rallalin.customorder.ane.common.util.DirectoryUtils;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.ZipCompress;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.dao.ResponseCache;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.path.android.jobqueue.network.NetworkUtil;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 静的ファイル取得処理<br>
 * 
 */
public class GetStaticContentsLogic extends CommonLogic {

	/**
	 * 処理実行
	 * 
	 * @return 実行結果JSONオブジェクト
	 */
	public JSONObject proc() {
		FREContext context = JINSCustomOrderContext.getInstance();

		/* レスポンスJSONオブジェクト */
		JSONObject response = null;
		try {
			// ネットワークが接続されているか
			NetworkUtil nu = new NetworkUtilImpl(context.getActivity()
					.getApplicationContext());
			// With no network, the last unpacked folder is still usable as long as its cache entry
			// exists.
			if (!nu.isConnected(context.getActivity().getApplicationContext())) {
				SDKLogger.debug("ネットワークがオフラインです。");

				/* ローカルのキャッシュファイルから情報取得 */
				response = createResponseLocalStorage();
			} else {

				/* 接続情報の取得 */
				AppConf appConf = getAppConf();

				/* UUID取得 */
				String uuid = getUuid();

				/* S3Manager生成、接続 */
				S3Manager s3Manager = new S3Manager();
				// The app id, key and UUID are used as S3 credentials; a failed connection falls
				// back to the cache just like offline.
				if (!s3Manager.connectS3(appConf.getAppId(),
						appConf.getAppKey(), uuid)) {
					SDKLogger.debug("S3への接続に失敗しました。");

					/* ローカルのキャッシュファイルから情報取得 */
					response = createResponseLocalStorage();
				} else {

					/* ファイル情報取得 */
					String bucket = PlistUtil.getString("bucket.contents");
					// The object key is the "JinsStaticContents" prefix plus the plist file name,
					// the same name used for the local zip file below.
					String s3Key = String.format("%s/%s",
							"JinsStaticContents",
							PlistUtil.getString("staticcontents.file"));
					ObjectMetadata metadata = s3Manager.getFileInfo(bucket,
							s3Key);
					// Without metadata there is no last-modified time to compare, so nothing is
					// downloaded.
					if (metadata == null) {
						SDKLogger.debug(
								"S3上のファイル情報の取得に失敗しました。 bucket = %s, key = %s", bucket, s3Key);

						/* ローカルのキャッシュファイルから情報取得 */
						response = createResponseLocalStorage();
					} else {

						/* キャッシュファイル取得 */
						ResponseCache responseCache = getResponseCache("getStaticContents");
						// With no cache entry, the timestamp check and the backup are skipped and
						// the download always runs.
						if (responseCache != null) {
							SDKLogger
									.debug("ローカルキャッシュが存在します。更新日時を比較してファイルダウンロードするか判断します。");

							/* タイムスタンプ比較 */
							if (!isFileDownload(metadata.getLastModified(),
									responseCache.getJson())) {
								SDKLogger
										.debug("ローカルファイルは最新です。ファイルをダウンロードする必要はありません。");

								/* ローカルのキャッシュファイルから情報取得 */
								return createResponseLocalStorage();
							}

							// S3からファイルダウンロードの前にバックアップを作成する。
							if (!contentsFolderBackup(responseCache.getJson())) {
								SDKLogger
										.debug("現在の格納フォルダの退避に失敗しました。");
								return createResponseLocalStorage();
							}

						}

						/* 格納場所取得 */
						File filesFld = context.getActivity()
								.getApplicationContext().getFilesDir();
						// The zip is downloaded inside the same folder it is unpacked into, which
						// the backup step has just emptied by renaming it.
						File staticContentsRootFld = new File(filesFld,
								"JinsStaticContents");
						File downloadZipPath = new File(
								staticContentsRootFld,
								PlistUtil.getString("staticcontents.file"));

						/* ダウンロード */
						if (!s3Manager.downloadFile(bucket, s3Key,
								downloadZipPath)) {
							SDKLogger
									.debug("S3上の新しい静的ファイルのダウンロードに失敗しました。バックアップディレクトリを復元します。bucket = %s, key = %s, downloadZipPath = %s",
											bucket, s3Key, downloadZipPath);

							/* バックアップを復元 */
							// ダウンロードに失敗なので、S3ファイルをデリートせずにバックアップ復元する。
							response = recoveryAndCreateResponseLocalStorage(responseCache
									.getJson());

						} else {
							/* unzip */
							try {
								// On unzip failure the zip and the partly unpacked folder are
								// deleted and the ".bk" folder is renamed back before the cached
								// path is returned.
								ZipCompress.uncompress(downloadZipPath,
										staticContentsRootFld);
							} catch (IOException e) {
								SDKLogger.error(e.getMessage(), e);

								/* downloadZipPath削除 */
								if (!downloadZipPath.delete()) {
									SDKLogger.error("Can't delete downloadZipPath "
											+ downloadZipPath.getAbsolutePath());
								}
								DirectoryUtils.deleteRecursively(staticContentsRootFld);

								/* バックアップを復元 */
								return recoveryAndCreateResponseLocalStorage(responseCache
										.getJson());
							}

							/* downloadZipPath削除 */
							if (!downloadZipPath.delete()) {
								SDKLogger.error("Can't delete downloadZipPath "
										+ downloadZipPath.getAbsolutePath());
							}

							// zipでダウンロード→uncompressまで成功したら、局所キャッシュ保存
							/* 局所キャッシュを保存 */
							saveLocalCache(metadata.getLastModified(),
									staticContentsRootFld);

							/* レスポンス生成 */
							JSONObject staticContents = new JSONObject();
							// The caller only receives the root path; the timestamp stays internal
							// to the cache.
							staticContents.put("contentsRootPath",
									staticContentsRootFld.getAbsolutePath());
							response = createResponse(staticContents
									.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			response = createErrorResponse(PlistUtil
					.getString("message.getStaticContents.error"));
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
			JSONObject staticContentsJson = new JSONObject(jsonStr);
			// A jsonStr that is not valid JSON ends in the catch and becomes the static-contents
			// error.
			response = createSuccessResponse(staticContentsJson);

		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			response = createErrorResponse(PlistUtil
					.getString("message.getStaticContents.error"));
		}

		return response;
	}

	/**
	 * レスポンスのJSONオブジェクトを生成する（ローカルに保存されているレスポンスを取得）
	 * 
	 * @return レスポンスのJSONオブジェクト
	 */
	private JSONObject createResponseLocalStorage() {
		JSONObject response = null;
		try {

			/* レスポンスキャッシュから取得 */
			ResponseCache cache = getResponseCache("getStaticContents");
			// With no cache there is no folder to point to, so this fallback becomes an error
			// instead of an empty success.
			if (cache == null) {
				/*
				 * ローカルキャッシュの取得に失敗した場合は、APIからのレスポンスがないためエラーレスポンスを生成させる。
				 */
				response = createErrorResponse(PlistUtil
						.getString("message.getStaticContents.error"));
				return response;

			} else {
				// Only contentsRootPath is copied out, so the stored timestamp is never returned
				// to the caller.
				JSONObject staticContentsJson = new JSONObject(cache.getJson());
				JSONObject laStaticContentsJson = new JSONObject();
				laStaticContentsJson.put("contentsRootPath",
						staticContentsJson.getString("contentsRootPath"));
				response = createResponse(laStaticContentsJson.toString());
			}

		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			response = createErrorResponse(PlistUtil
					.getString("message.getStaticContents.error"));
		}
		return response;
	}

	/**
	 * 前回取得時と比較
	 * 
	 * @param s3FileLastModified
	 *            S3ファイルの更新日時
	 * @param cacheJsonStr
	 *            ローカルキャッシュのレスポンスを元にしたJSON文字列
	 * @return true：ダウンロードするべき。false：ダウンロード不要。
	 */
	private boolean isFileDownload(Date s3FileLastModified, String cacheJsonStr) {
		// The result defaults to true, so an empty timestamp or unreadable cache JSON both lead to
		// a download.
		boolean isDownload = true;
		try {
			// ローカルJSONファイルから内容を読み込み
			JSONObject localStoreInfo = new JSONObject(cacheJsonStr);

			String responseCacheJsonTimestamp = localStoreInfo.optString(
					"timestamp", "");
			if (!responseCacheJsonTimestamp.isEmpty()) {
				// lastModefiedが格納ファイルの更新日時より未来の日時なら、更新が必要
				DateTime s3FileLastModifiedDt = new DateTime(
						s3FileLastModified.getTime(), DateTimeZone.UTC);

				// This pattern must match the one in saveLocalCache, or stored timestamps would no
				// longer parse.
				DateTimeFormatter formatter = DateTimeFormat.forPattern(
						"yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(
						DateTimeZone.UTC);

				DateTime localDownloadDateTimeDt = formatter
						.parseDateTime(responseCacheJsonTimestamp);

				SDKLogger
						.debug("s3FileLastModifiedDt = %s, responseCacheDt = %s",
								s3FileLastModifiedDt, localDownloadDateTimeDt);

				// For example, if S3 reports a time one second later than the stored timestamp,
				// this is true and a download follows; an equal time gives false.
				isDownload = s3FileLastModifiedDt
						.isAfter(localDownloadDateTimeDt);
			}

		} catch (JSONException e) {
			SDKLogger.error(e.getMessage(), e);
		}
		return isDownload;
	}

	/**
	 * 現在の内容をバックアップする。 バックアップ時はフォルダ名の後ろに".bk"を付ける。
	 * 
	 * @param cacheJsonStr
	 *            ローカルキャッシュのレスポンスを元にしたJSON文字列
	 * @return true：成功。false：失敗。
	 */
	private boolean contentsFolderBackup(String cacheJsonStr) {
		boolean result = false;
		try {
			// ローカルJSONファイルから読み込み格納パスを取得
			JSONObject localStoreInfo = new JSONObject(cacheJsonStr);
			// A cache entry without contentsRootPath throws here, and the method returns false
			// through the catch.
			String contentsFldPath = localStoreInfo
					.getString("contentsRootPath");

			File contentsFld = new File(contentsFldPath);

			// フォルダ名を変更して置き換え対象と入れ替え
			File renameFld = new File(contentsFldPath + ".bk");

			// すでにbkフォルダがあれば削除
			if (renameFld.exists()) {
				SDKLogger.debug("古いバックアップディレクトリを削除します。 renameFld = %s",
						renameFld);
				DirectoryUtils.deleteRecursively(renameFld);
			}

			SDKLogger.debug("contentsFld = %s, renameFld = %s", contentsFld,
					renameFld);

			// フォルダ名変更
			result = contentsFld.renameTo(renameFld) || !contentsFld.exists();

		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * バックアップしていた内容から復元しレスポンス生成 レスポンスを作れるか否かがロールバック成功と同義。
	 * 
	 * @param cacheJsonStr
	 *            ローカルキャッシュのレスポンスを元にしたJSON文字列
	 * 
	 * @return 実行結果JSONオブジェクト
	 */
	private JSONObject recoveryAndCreateResponseLocalStorage(String cacheJsonStr) {
		JSONObject response = null;

		try {
			// ローカルJSONファイルから読み込み格納パスを取得
			JSONObject info = new JSONObject(cacheJsonStr);
			String contentsFldPath = info.getString("contentsRootPath");

			File contentsFld = new File(contentsFldPath);

			// bkフォルダをリネーム
			File backupFld = new File(contentsFldPath + ".bk");
			// A failed rename is only logged, and the response is still built from the cached
			// path; producing that response counts as a successful rollback.
			if (!backupFld.renameTo(contentsFld)) {
				SDKLogger.error("Can't renameTo filePath "
						+ backupFld.getAbsolutePath());
				// rename失敗しても、rollback成功という事にする。
			}

			/* ローカルのキャッシュファイルから情報取得 */
			response = createResponseLocalStorage();

		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			response = createErrorResponse(PlistUtil
					.getString("message.getStaticContents.error"));
		}

		return response;
	}

	/**
	 * 局所キャッシュを保存
	 * 
	 * @param s3FileLastModified
	 * @param staticContentsRootFld
	 */
	private void saveLocalCache(Date s3FileLastModified,
			File staticContentsRootFld) throws Exception {
		/* ローカルキャッシュ保存 */
		DateTimeFormatter formatter = DateTimeFormat.forPattern(
				"yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(
				DateTimeZone.UTC);
		// The S3 time is written in UTC at whole-second precision in the format isFileDownload
		// parses.
		String lastUpdateDate = formatter.print(s3FileLastModified.getTime());
		/* ローカルJSONファイルにS3ファイルの更新日時と格納パスを保存する */
		/* キャッシュにはJSON文字列が保存される為、ここで生成。フォーマットはDate型に変換できるように */
		JSONObject localStoreInfo = new JSONObject();
		localStoreInfo.put("timestamp", lastUpdateDate);
		localStoreInfo.put("contentsRootPath",
				staticContentsRootFld.getAbsolutePath());

		// The stored JSON holds "timestamp" and "contentsRootPath". These are what isFileDownload,
		// contentsFolderBackup, recoveryAndCreateResponseLocalStorage and GetSettlementsUrlLogic
		// read.
		saveResponseCache("getStaticContents", localStoreInfo.toString(),
				lastUpdateDate);
	}

}
