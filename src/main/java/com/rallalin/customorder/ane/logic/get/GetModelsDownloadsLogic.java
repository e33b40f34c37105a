/*
 * Resolves the local path of a 3D model data file kept in S3, downloading it into the app's files
 * folder only when the S3 copy is newer than the timestamp held in the response cache. proc
 * connects to S3, reads the object metadata, and compares its last-modified time with the cached
 * timestamp. If a download is needed, it moves the previously recorded path to a .bk sibling,
 * downloads the file, and rewrites the cache entry. Early exits (no S3 connection, no metadata,
 * cache still current, failed backup) build the response from the cache, and a failed download
 * first renames the .bk back. The cache entry keyed by methodName is the only state carried
 * between calls.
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
 * モデル情報/modelsの3Dモデルデータダウンロード有りのロジック
 */
public class GetModelsDownloadsLogic extends CommonLogic {
    // S3のバケット、ファイルパスのキー名、ファイル名
    private final String s3Bucket = PlistUtil.getString("bucket.contents");
    private final String s3Path;
    private final String s3FileName;
    private final String methodName;
    private final File filesFld;

    public GetModelsDownloadsLogic(URL parseUrl, File filesFld) {
        // The URL path minus its leading slash is the S3 key: for a path of /models/a/b.zip the
        // key is models/a/b.zip.
        this.s3Path = parseUrl.getPath().substring(1);
        // S3のファイル名を取得
        String[] pathElements = parseUrl.getPath().split("/");
        // The last path segment names the local file (b.zip in that example); String.split drops
        // trailing empty strings, so a path ending in a slash takes the segment before it.
        this.s3FileName = pathElements[pathElements.length - 1];
        // Cache key for this object, e.g. getModelsmodels/a/b.zip; URLs with the same path share
        // one cache entry whatever their host.
        this.methodName = "getModels" + this.s3Path;
        this.filesFld = filesFld;
    }

    public JSONObject proc(JSONObject jsonObject) {
        JSONObject responseJson;
        try {
            AppConf appConf = this.getAppConf();
            String uuid = this.getUuid();
            S3Manager s3 = new S3Manager();
            // S3に接続
            boolean s3ConnectFlg = s3.connectS3(appConf.getAppId(), appConf.getAppKey(), uuid);
            if (!s3ConnectFlg) {
                // S3への接続失敗
                SDKLogger.debug("S3への接続に失敗しました。");
                // ローカルストレージからレスポンス作成
                responseJson = this.createResponseLocalStorage(jsonObject);
                return responseJson;
            }
            // 比較用にファイルの最終更新日時を取得
            ObjectMetadata meta = s3.getFileInfo(this.s3Bucket, this.s3Path);
            // Without metadata there is no last-modified time to compare against, so the cached
            // path is returned instead of downloading.
            if (meta == null) {
                // S3上のファイル情報取得失敗(ファイルが存在しない)
                SDKLogger.debug("S3上のファイル情報の取得に失敗しました。 bucket = %s, key = %s", this.s3Bucket, this.s3Path);
                // ローカルストレージからレスポンス作成
                responseJson = this.createResponseLocalStorage(jsonObject);
                return responseJson;
            }

            File modelsRootFld;
            // ローカルキャッシュ取得
            ResponseCache cache = this.getResponseCache(this.methodName);
            // With no cache entry the comparison and backup are skipped and the file is always
            // downloaded.
            if (cache != null) {
                // ローカルキャッシュが存在する
                SDKLogger.debug("ローカルキャッシュが存在します。更新日時を比較してファイルダウンロードするか判断します。");
                // The decision rests only on last-modified times; isFileDownload keeps the local
                // file when the S3 time is equal or older.
                boolean downloadFlg = this.isFileDownload(meta.getLastModified(), cache.getJson());
                if (!downloadFlg) {
                    // ローカルファイルが最新の場合
                    SDKLogger.debug("ローカルファイルは最新です。ファイルをダウンロードする必要はありません。");
                    // ローカルストレージからレスポンス作成
                    return this.createResponseLocalStorage(jsonObject);
                }
                // ローカルファイルが最新でない場合
                // ローカルファイルの退避(.bkフォルダに)
                boolean backupFlg = this.contentsFolderBackup(cache.getJson());
                // Stops before downloading so the recorded path stays where it is and the cache
                // still describes it.
                if (!backupFlg) {
                    // フォルダの退避に失敗
                    SDKLogger.debug("現在の格納フォルダの退避に失敗しました。");
                    // ローカルストレージからレスポンス作成
                    return this.createResponseLocalStorage(jsonObject);
                }
            }

            // filesフォルダ配下のmodel-dataフォルダパス取得
            modelsRootFld = new File(this.filesFld, "model-data");
            // ダウンロードファイルのパス
            File downloadFilePath = new File(modelsRootFld, this.s3FileName);

            // 3Dモデルデータファイルをダウンロード
            boolean downloadFlg = s3.downloadFile(this.s3Bucket, this.s3Path, downloadFilePath);
            // The cache still holds the old entry at this point, so restoring the .bk path and
            // then reading the cache yields the previous file's path.
            if (!downloadFlg) {
                // S3上の新しいモデルデータファイルのダウンロードに失敗
                // バックアップを復元
                SDKLogger.debug("S3上の新しいモデルデータファイルのダウンロードに失敗しました。バックアップディレクトリを復元します。" +
                        "bucket = %s, key = %s, downloadZipPath = %s", this.s3Bucket, this.s3Path, downloadFilePath);
                responseJson = this.recoveryAndCreateResponseLocalStorage(cache.getJson(), jsonObject);
                return responseJson;
            }

            // ローカルキャッシュ保存
            this.saveLocalCache(meta.getLastModified(), downloadFilePath);

            // The request object is modified in place so createResponse can read kataCd and the
            // new path from it.
            jsonObject.put("3dmodelDataPath", downloadFilePath.getAbsolutePath());
            responseJson = this.createResponse(jsonObject.toString());

            return responseJson;
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            return this.createErrorResponse(PlistUtil.getString("message.getModels.error"));
        }
    }

    /**
     * レスポンスJSON作成
     *
     * @param jsonStr payloadのJSON文字列
     * @return レスポンスJSON
     */
    private JSONObject createResponse(String jsonStr) {
        JSONObject responseJson;

        try {
            // Reparses the string so that only kataCd and 3dmodelDataPath are copied into model; a
            // request missing either key throws JSONException and yields the error response
            // instead.
            JSONObject json = new JSONObject(jsonStr);
            JSONObject jsonRequest = new JSONObject();
            JSONObject request = new JSONObject();

            jsonRequest.put("kataCd", json.getString("kataCd"));
            jsonRequest.put("3dmodelDataPath", json.getString("3dmodelDataPath"));
            request.put("model", jsonRequest);
            responseJson = this.createSuccessResponse(request);
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            responseJson = this.createErrorResponse(PlistUtil.getString("message.getModels.error"));
        }

        return responseJson;
    }

    /**
     * ローカルストレージのデータを取得してレスポンス作成
     *
     * @param jsonObject リクエストJSON
     * @return レスポンスJSON
     */
    private JSONObject createResponseLocalStorage(JSONObject jsonObject) {
        JSONObject responseJson;

        try {
            // Reads the cache afresh rather than reusing the caller's entry, so after a recovery
            // it returns whatever path is recorded there; with no entry no file is known locally,
            // hence the error response.
            ResponseCache responseCache = this.getResponseCache(this.methodName);
            if (responseCache == null) {
                responseJson = this.createErrorResponse(PlistUtil.getString("message.getModels.error"));
            } else {
                // The cached contentsRootPath becomes 3dmodelDataPath, changing the caller's
                // request object as a side effect.
                jsonObject.put("3dmodelDataPath", new JSONObject(responseCache.getJson()).getString("contentsRootPath"));
                return this.createResponse(jsonObject.toString());
            }
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            responseJson = this.createErrorResponse(PlistUtil.getString("message.getModels.error"));
        }

        return responseJson;
    }

    /**
     * ローカルファイルが最新か判定
     *
     * @param s3FileLastModified S3ファイルの最終更新日
     * @param cacheJsonStr       ローカルキャッシュデータ
     * @return ファイルダウンロードが必要な場合 = true
     * ローカルバージョンが最新の場合 = false
     */
    private boolean isFileDownload(Date s3FileLastModified, String cacheJsonStr) {
        // Starts as true, so a missing or empty timestamp, or cache JSON that fails to parse,
        // leads to a download.
        boolean downloadFlg = true;
        try {
            String timestamp = new JSONObject(cacheJsonStr).optString("timestamp", "");
            if (!timestamp.isEmpty()) {
                DateTime s3FileLastModifiedDt = new DateTime(s3FileLastModified.getTime(), DateTimeZone.UTC);
                // Same second-precision UTC pattern that saveLocalCache prints, so stored values
                // parse back; any other format makes parseDateTime throw IllegalArgumentException,
                // which this catch does not handle and proc turns into an error response.
                DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                        .withZone(DateTimeZone.UTC);
                DateTime responseCacheDt = format.parseDateTime(timestamp);
                SDKLogger.debug("s3FileLastModifiedDt = %s, responseCacheDt = %s", s3FileLastModifiedDt, responseCacheDt);

                // Strictly after: if the S3 time and the cached time are both 10:00:00Z, isAfter
                // is false and the local file is kept.
                downloadFlg = s3FileLastModifiedDt.isAfter(responseCacheDt);
            }
        } catch (JSONException e) {
            SDKLogger.error(e.getMessage(), e);
        }

        return downloadFlg;
    }

    /**
     * ローカルファイルのバックアップ
     *
     * @param cacheJsonStr ローカルキャッシュデータ
     * @return フォルダ退避成功 = true
     * 失敗 = false
     */
    private boolean contentsFolderBackup(String cacheJsonStr) {
        // Stays false on any exception, which makes proc fall back to the cached response.
        boolean result = false;
        try {
            String contentsFldPath = new JSONObject(cacheJsonStr).getString("contentsRootPath");
            File contentsFld = new File(contentsFldPath);
            File renameFld = new File(contentsFldPath + ".bk");
            // 古いバックアップディレクトリを削除
            if (renameFld.exists()) {
                SDKLogger.debug("古いバックアップディレクトリを削除します。 renameFld = %s", renameFld);
                DirectoryUtils.deleteRecursively(renameFld);
            }
            SDKLogger.debug("contentsFld = %s, renameFld = %s", contentsFld, renameFld);

            // True when the move worked or when nothing exists at the recorded path, so a local
            // copy that has disappeared does not block the download.
            result = contentsFld.renameTo(renameFld) || !contentsFld.exists();
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * バックアップを復元してローカルストレージのデータを取得してレスポンス作成
     *
     * @param cacheJsonStr ローカルキャッシュデータ
     * @param request リクエストデータ
     * @return レスポンスJSON
     */
    private JSONObject recoveryAndCreateResponseLocalStorage(String cacheJsonStr, JSONObject request) {
        JSONObject responseJson;
        try {
            JSONObject json = new JSONObject(cacheJsonStr);
            String contentsFldPath = json.getString("contentsRootPath");
            File contentsFld = new File(contentsFldPath);
            File backupFld = new File(contentsFldPath + ".bk");

            // A failed restore is only logged; the response is still built from the cache, whose
            // path may then point at nothing.
            if (!backupFld.renameTo(contentsFld)) {
                SDKLogger.error("Can't renameTo filePath " + backupFld.getAbsolutePath());
            }

            return this.createResponseLocalStorage(request);

        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            responseJson = this.createErrorResponse(PlistUtil.getString("message.getModels.error"));
        }

        return responseJson;
    }

    /**
     * ローカルキャッシュ保存
     *
     * @param s3FileLastModified      S3ファイルの最終更新日
     * @param modelsContentsRootFld ダウンロードしたファイルのパス
     * @throws Exception
     */
    private void saveLocalCache(Date s3FileLastModified, File modelsContentsRootFld) throws Exception {
        // Prints the S3 time in the pattern isFileDownload parses, dropping sub-second digits;
        // contentsRootPath records the downloaded file itself, which contentsFolderBackup later
        // renames.
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(DateTimeZone.UTC);
        String timestamp = format.print(s3FileLastModified.getTime());
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("contentsRootPath", modelsContentsRootFld.getAbsolutePath());
        this.saveResponseCache(this.methodName, json.toString(), timestamp);
    }
}
