/*
 * Downloads one sunglasses texture file from S3, identified by the object URL given to the
 * constructor, and keeps a local cache entry recording its S3 last-modified time and local path.
 * proc connects to S3, reads the object metadata, and compares it with the cached timestamp to
 * decide whether a new download is needed. Before downloading over an existing copy, it renames
 * that copy to a ".bk" backup, and it renames the backup back if the download fails. Every failure
 * path falls back to createResponseLocalStorage, which answers from the cache entry. Responses are
 * built from the caller's JSONObject, which proc fills with the texture path.
 */
package com.rallalin.customorder.ane.logic.get;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.aws.S3Manager;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サングラスリスト取得処理(サングラス別ダウンロード) Callout
 */
public class GetSunglassesDownloadsLogic extends CommonLogic {

    /**
     * S3バケット名
     */
    private final String s3Bucket = PlistUtil.getString("bucket.contents");

    /**
     * S3パス
     */
    private final String s3Path;

    /**
     * S3ファイル名
     */
    private final String s3FileName;

    /**
     * メソッド名
     */
    private final String methodName;

    /**
     * ファイルのルートフォルダ
     */
    private final File filesFld;

    /**
     * コンストラクタ<br>
     * 
     * @param parseUrl S3ファイルのURL<br>
     * @param filesFld ファイルのルートフォルダ<br>
     */
    public GetSunglassesDownloadsLogic(URL parseUrl, File filesFld) {
        // For a URL path "/a/b/c.zip", s3Path becomes "a/b/c.zip" (the S3 key), s3FileName "c.zip"
        // and methodName "getSunglassesa/b/c.zip". Each distinct object therefore gets its own
        // cache entry.
        s3Path = parseUrl.getPath().substring(1);
        String[] fileNames = parseUrl.getPath().split("/");
        s3FileName = fileNames[fileNames.length - 1];
        methodName = "getSunglasses" + s3Path;
        this.filesFld = filesFld;
    }

    /**
     * 詳細説明<br>
     * <br>
     * S3からサングラスの画像を取得する。
     *
     * @param jo JSONObject
     * @return JSONObject
     */
    public JSONObject proc(JSONObject jo) {
        JSONObject obj = null;
        try {
            // アプリ共通設定情報取得
            AppConf appConf = getAppConf();
            // uuid取得
            String sUuid = getUuid();
            // S3Manager
            S3Manager s3Manager = new S3Manager();
            // S3接続
            if (!s3Manager.connectS3(appConf.getAppId(),
                    appConf.getAppKey(), sUuid)) {
                // ログ出力（S3への接続に失敗しました。）
                SDKLogger.debug("S3\u3078\u306e\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
                // If the S3 connection fails, the method answers from whatever is cached, which is
                // an error when nothing is cached.
                obj = createResponseLocalStorage(jo);
                return obj;
            }

            // S3上のFile情報取得
            ObjectMetadata s3FileInfo = s3Manager.getFileInfo(s3Bucket, s3Path);
            // S3上のFile情報取得結果判定
            if (s3FileInfo == null) {
                // ログ出力（S3上のファイル情報の取得に失敗しました。 bucket = %s, key = %s）
                SDKLogger.debug("S3\u4e0a\u306e\u30d5\u30a1\u30a4\u30eb\u60c5\u5831\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002 bucket = %s, key = %s",
                        s3Bucket, s3Path);
                // Metadata is required because its last-modified time drives both the freshness
                // check and the saved cache timestamp.
                obj = createResponseLocalStorage(jo);
                return obj;
            }

            // ローカルキャッシュを取得
            ResponseCache responseCache = getResponseCache(methodName);
            // Without a cache entry this is a first download: there is no comparison and no
            // backup, so there is nothing to restore later.
            if (responseCache != null) {
                // ログ出力（ローカルキャッシュが存在します。更新日時を比較してファイルダウンロードするか判断します。）
                SDKLogger.debug("\u30ed\u30fc\u30ab\u30eb\u30ad\u30e3\u30c3\u30b7\u30e5\u304c\u5b58\u5728\u3057\u307e\u3059\u3002\u66f4\u65b0\u65e5\u6642\u3092\u6bd4\u8f03\u3057\u3066\u30d5\u30a1\u30a4\u30eb\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u3059\u308b\u304b\u5224\u65ad\u3057\u307e\u3059\u3002");
                // ファイルダウンロード必要判定
                if (!isFileDownload(s3FileInfo.getLastModified(),
                        responseCache.getJson())) {
                    // ログ出力（ローカルファイルは最新です。ファイルをダウンロードする必要はありません。）
                    SDKLogger.debug("\u30ed\u30fc\u30ab\u30eb\u30d5\u30a1\u30a4\u30eb\u306f\u6700\u65b0\u3067\u3059\u3002\u30d5\u30a1\u30a4\u30eb\u3092\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u3059\u308b\u5fc5\u8981\u306f\u3042\u308a\u307e\u305b\u3093\u3002");
                    // Here the cached copy is at least as new as S3, so no network transfer
                    // happens.
                    obj = createResponseLocalStorage(jo);
                    return obj;
                }
                // 現在の格納フォルダを退避
                if (!contentsFolderBackup(responseCache.getJson())) {
                    // ログ出力（現在の格納フォルダの退避に失敗しました。）
                    SDKLogger.debug("\u73fe\u5728\u306e\u683c\u7d0d\u30d5\u30a9\u30eb\u30c0\u306e\u9000\u907f\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
                    // When the backup fails, the download is not attempted, so an existing copy is
                    // never overwritten without a backup.
                    obj = createResponseLocalStorage(jo);
                    return obj;
                }
            }

            // サングラス画像ルートフォルダ取得
            File sunglassesRootFld = new File(filesFld, 
                    "sunglasses-texture-image");
            File downloadZipPath = new File(sunglassesRootFld, s3FileName);
            if (!s3Manager.downloadFile(s3Bucket, 
                    s3Path, downloadZipPath)) {
                // ログ出力（S3上の新しいテクスチャ画像ファイルのダウンロードに失敗しました。バックアップディレクトリを復元します。
                // bucket = %s, key = %s, downloadZipPath = %s）
                SDKLogger.debug("S3\u4e0a\u306e\u65b0\u3057\u3044\u30c6\u30af\u30b9\u30c1\u30e3\u753b\u50cf\u30d5\u30a1\u30a4\u30eb\u306e\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u30d0\u30c3\u30af\u30a2\u30c3\u30d7\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u3092\u5fa9\u5143\u3057\u307e\u3059\u3002bucket = %s, key = %s, downloadZipPath = %s",
                        s3Bucket, s3Path, downloadZipPath);
                // The restore runs only when a backup may exist, which requires a cache entry,
                // because only that branch ran contentsFolderBackup.
                if (responseCache == null) {
                    // 退避したフォルダがないため復元不要
                    obj = createResponseLocalStorage(jo);
                } else {
                    obj = recoveryAndCreateResponseLocalStorage(
                            responseCache.getJson(), jo);
                }
                return obj;
            }

            // ローカルキャッシュを保存
            saveLocalCache(s3FileInfo.getLastModified(), 
                    downloadZipPath);
            // 成功レスポンス作成
            jo.put("textureImagePath", 
                    downloadZipPath.getAbsolutePath());
            // jo is modified in place with the new absolute path. createResponse then requires jo
            // to also carry sku, kataCd, iroCd1 and both publication dates.
            obj = createResponse(jo.toString());

        } catch (Exception e) {
            // エラーログ出力
            SDKLogger.error(e.getMessage(), e);
            obj = createErrorResponse(PlistUtil.getString("message.getSunglasses.error"));
        }
        return obj;
    }

    /**
     * 
     * 作成レスポンス
     * @param response  レスポンス
     * @return JSONObject
     */
    private JSONObject createResponse(String response) {
        JSONObject obj = null;
        try {

            // Copies six required string fields into a "sunglass" object. If any of them is
            // missing, getString throws and the result is an error response.
            JSONObject jsonResponse = new JSONObject(response);

            JSONObject jsonRequest = new JSONObject();
            JSONObject json = new JSONObject();

            jsonRequest.put("sku", jsonResponse.getString("sku"));
            jsonRequest.put("kataCd",
                    jsonResponse.getString("kataCd"));
            jsonRequest.put("iroCd1",
                    jsonResponse.getString("iroCd1"));
            jsonRequest.put("textureImagePath",
                    jsonResponse.getString("textureImagePath"));
            jsonRequest.put("shinPublicStaDate",
                    jsonResponse.getString("shinPublicStaDate"));
            jsonRequest.put("shinPublicEndDate",
                    jsonResponse.getString("shinPublicEndDate"));

            json.put("sunglass", jsonRequest);
            obj = createSuccessResponse(json);
        } catch (Exception e) {
            // エラーログ出力
            SDKLogger.error(e.getMessage(), e);
            obj = createErrorResponse(PlistUtil.getString("message.getSunglasses.error"));
        }
        return obj;
    }

    /**
     * 
     * ローカルストレージからレスポンス作成
     * @param jo JSONObject
     * @return JSONObject
     */
    private JSONObject createResponseLocalStorage(JSONObject jo) {
        JSONObject obj = null;
        try {
            // ローカルキャッシュ取得
            ResponseCache responseCache = getResponseCache(methodName);
            // Unlike the list logic, a missing cache here yields an error rather than an empty
            // success, since there is no file to point to.
            if (responseCache == null) {
                obj = createErrorResponse(PlistUtil.getString("message.getSunglasses.error"));
            } else {
                JSONObject json = new JSONObject(responseCache.getJson());
                // The cached local path overwrites textureImagePath in the caller's object before
                // the response is built.
                jo.put("textureImagePath",
                        json.getString("contentsRootPath"));
                obj = createResponse(jo.toString());
            }
        } catch (Exception e) {
            // エラーログ出力
            SDKLogger.error(e.getMessage(), e);
            obj = createErrorResponse(PlistUtil.getString("message.getSunglasses.error"));
        }
        return obj;
    }

    /**
     * 
     * ファイルダウンロード必要判定の取得 
     * @param s3FileLastModified Date
     * @param cacheJsonStr String
     * @return boolean 
     */
    private boolean isFileDownload(Date s3FileLastModified,
            String cacheJsonStr) {
        // Starts as true, so an unreadable cache JSON (caught below) or a missing timestamp both
        // lead to a fresh download.
        boolean downloadFlg = true; 
        try {
            JSONObject jsonObject = new JSONObject(cacheJsonStr);
            String cacheTimeStamp = jsonObject.optString(
                    "timestamp", "");
            // optString with a "" default treats an absent timestamp the same as an empty one.
            if (!cacheTimeStamp.isEmpty()) {
                // S3ファイル更新日時をDateTime型へ変換
                DateTime s3FileLastModifiedDt = new DateTime(
                    s3FileLastModified.getTime(), DateTimeZone.UTC);
                // ローカルキャッシュの時間取得
                DateTimeFormatter dtfJSON = DateTimeFormat.forPattern(
                        "yyyy-MM-dd'T'HH:mm:ss'Z'").
                        withZone(DateTimeZone.UTC);
                // A timestamp that does not match the pattern makes Joda throw
                // IllegalArgumentException. That is not a JSONException, so it reaches proc's
                // catch and becomes an error response.
                DateTime responseCacheDt = dtfJSON.parseDateTime(cacheTimeStamp);

                // ログ出力
                SDKLogger.debug("s3FileLastModifiedDt = %s, responseCacheDt = %s",
                        s3FileLastModifiedDt, responseCacheDt);

                // Equal instants give false, so the file is downloaded only when S3 is strictly
                // newer. For example, a cached time of 10:00:00Z and an S3 time of 10:00:01Z means
                // download.
                downloadFlg = s3FileLastModifiedDt.isAfter(responseCacheDt);
            }

        } catch (JSONException e) {
            // エラーログ出力
            SDKLogger.error(e.getMessage(), e);
        }
        return downloadFlg;
    }

    /**
     * 
     * 現在の格納フォルダの退避
     * @param cacheJsonStr String
     * @return boolean 
     */
    private boolean contentsFolderBackup(String cacheJsonStr) {
        boolean renameFlg = false;
        try {
            // A cache entry without contentsRootPath throws here and returns false, so proc falls
            // back to the cache.
            JSONObject jsonObject = new JSONObject(cacheJsonStr);
            String contentsFilePath = jsonObject.getString(
                    "contentsRootPath");

            File contentsFld = new File(contentsFilePath);
            // The backup lives beside the current file under the same path plus ".bk", the same
            // name the recovery step renames back from.
            File renameFld = new File(contentsFilePath + ".bk");

            // 既存のバックアップディレクトリがあれば削除
            if (renameFld.exists()) {
                // ログ出力（古いバックアップディレクトリを削除します。 renameFld = %s）
                SDKLogger.debug("\u53e4\u3044\u30d0\u30c3\u30af\u30a2\u30c3\u30d7\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u3092\u524a\u9664\u3057\u307e\u3059\u3002 renameFld = %s",
                        renameFld);
                // Deleting a leftover backup first keeps at most one backup and frees the rename
                // target.
                DirectoryUtils.deleteRecursively(renameFld);
            }

            // コンテンツフォルダをリネーム
            SDKLogger.debug("contentsFld = %s, renameFld = %s", 
                    contentsFld, renameFld);
            // This returns false if the rename fails, and proc then skips the download. A current
            // file that no longer exists needs no backup.
            renameFlg = contentsFld.renameTo(renameFld) || !contentsFld.exists();

        } catch (Exception e) {
            // エラーログ出力
            SDKLogger.error(e.getMessage(), e);
        }
        return renameFlg;
    }

    /**
     * 
     * バックアップからコンテンツフォルダを復活させ、ローカルストレージからレスポンスボディの項目を作成
     * @param cacheJsonStr String
     * @param jo JSONObject
     * @return JSONObject
     */
    private JSONObject recoveryAndCreateResponseLocalStorage(
            String cacheJsonStr, JSONObject jo) {
        JSONObject obj = null;
        try {
            JSONObject cacheJson = new JSONObject(cacheJsonStr);
            // コンテンツフォルダに戻す
            String contentsFilePath = cacheJson.getString(
                    "contentsRootPath");
            File contentsFld = new File(contentsFilePath);
            File renameFld = new File(contentsFilePath + ".bk");
            // A failed restore is only logged. The response is still built from the cache entry,
            // which keeps pointing at contentsRootPath.
            if (!renameFld.renameTo(contentsFld)) {
                SDKLogger.error("Can't renameTo filePath " 
                        + renameFld.getAbsolutePath());
            }
            // ローカルストレージからレスポンス作成
            obj = createResponseLocalStorage(jo);
        } catch (Exception e) {
            // エラーログ出力
            SDKLogger.error(e.getMessage(), e);
            obj = createErrorResponse(
                    PlistUtil.getString("message.getSunglasses.error"));
        }
        return obj;
    }

    /**
     * 
     * ローカルキャッシュを保存
     * @param s3FileLastModified Date
     * @param sunglassesContentsRootFld File
     * @throws Exception 
     */
    private void saveLocalCache(Date s3FileLastModified,
            File sunglassesContentsRootFld) throws Exception {
        // 出力フォーマット
        DateTimeFormatter dtfJSON = DateTimeFormat.forPattern(
                "yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(DateTimeZone.UTC);
        // The S3 time is printed in UTC at second precision with the same pattern that
        // isFileDownload parses, so the two must stay identical.
        String timestamp = dtfJSON.print(s3FileLastModified.getTime());
        // JSON作成
        JSONObject json = new JSONObject();
        // The timestamp goes both inside the JSON, for the freshness check, and to
        // saveResponseCache as the entry's timestamp. contentsRootPath is the downloaded file's
        // own path, used later for backup, restore and cached responses.
        json.put("timestamp", timestamp);
        // コンテンツフォルダパス
        json.put("contentsRootPath",
                sunglassesContentsRootFld.getAbsolutePath());
        // サングラス画像キャッシュ保存
        saveResponseCache(methodName, json.toString(), timestamp);
    }
}
