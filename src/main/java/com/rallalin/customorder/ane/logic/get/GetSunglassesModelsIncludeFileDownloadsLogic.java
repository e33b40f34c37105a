/*
 * Keeps a local copy of one S3 object of sunglasses model data and decides whether to fetch it
 * again by comparing the object's last-modified time with the "updatedAt" value in the request.
 * When a cache entry exists and S3 is not newer, the reply carries only kataCd with resultCode
 * DATA_NOT_FOUND and no path. Otherwise the old local copy is renamed to ".bk", the object is
 * downloaded, the cache entry under methodName is rewritten and the new path is returned.
 * Connection, metadata and download failures answer with the cached path, or with the error
 * message when no cache exists.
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

public class GetSunglassesModelsIncludeFileDownloadsLogic extends CommonLogic {

    /**
     * 【定数】コンテンツバケット名
     */
    private final String s3Bucket = PlistUtil.getString("bucket.contents");

    // S3上のファイル名
    private final String s3FileName;
    // S3上のパス
    private final String s3Path;
    // APIのレスポンスキャッシュで利用するキー（API名 + s3Path）
    private final String methodName;
    // ファイル用フォルダ
    private final File filesFld;

    /**
     * For a path "/models/a/model.zip" this gives s3Path "models/a/model.zip", s3FileName
     * "model.zip" and methodName "getSunglassesModelsmodels/a/model.zip". The leading character is
     * removed without a check, so the path must begin with a slash.
     */
    public GetSunglassesModelsIncludeFileDownloadsLogic(URL parseUrl, File filesFld) {
        // 先頭のスラッシュを除いたパスをS3のキーとする
        this.s3Path = parseUrl.getPath().substring(1);
        // 配列から最大インデックスのものだけを取得する（ファイル名）
        String[] divs = parseUrl.getPath().split("/");
        this.s3FileName = divs[divs.length - 1];
        // APIのレスポンスキャッシュで利用するキー
        this.methodName = "getSunglassesModels" + this.s3Path;
        this.filesFld = filesFld;
    }

    public JSONObject proc(JSONObject jsonObject) {
        JSONObject response = null;
        try {

            // Connection or metadata failures below answer from the cache, so a device without
            // network still receives the previously stored path.
            AppConf appConf = this.getAppConf();
            // DeviceID取得
            String deviceId = this.getUuid();

            // S3接続マネージャーの初期化
            S3Manager manager = new S3Manager();

            // S3へ接続する。失敗した場合はローカルキャッシュから応答する
            if (!manager.connectS3(appConf.getAppId(), appConf.getAppKey(), deviceId)) {
                SDKLogger.debug("S3への接続に失敗しました。");
                return this.createResponseLocalStorage(jsonObject);
            }

            // 対象ファイルのタイムスタンプを取得
            ObjectMetadata info = manager.getFileInfo(this.s3Bucket, this.s3Path);
            if (info == null) {
                SDKLogger.debug("S3上のファイル情報の取得に失敗しました。 bucket = %s, key = %s", this.s3Bucket, this.s3Path);
                return this.createResponseLocalStorage(jsonObject);
            }

            // ローカルキャッシュの存在確認
            ResponseCache responseCache = this.getResponseCache(this.methodName);
            // updatedAt is consulted only when a cache entry exists. Without one, the object is
            // downloaded whatever the request says.
            if (responseCache != null) {
                // ローカルキャッシュが存在するケース
                // S3上のオブジェクトの更新日時がリクエストの更新日時よりも後（新しい）場合はファイルダウンロードを行う

                SDKLogger.debug("ローカルキャッシュが存在します。更新日時を比較してファイルダウンロードするか判断します。");
                // 更新日時を比較する
                String updateAt = jsonObject.getString("updatedAt");
                if (!this.isFileDownload(info.getLastModified(), updateAt)) {
                    SDKLogger.debug("ローカルファイルは最新です。ファイルをダウンロードする必要はありません。");

                    // Built by hand instead of through createSuccessResponse, this reply carries
                    // kataCd and DATA_NOT_FOUND but no 3dmodelDataPath.
                    JSONObject ret = new JSONObject();
                    /** リクエストJSONオブジェクト */
                    JSONObject requestJSONObject = new JSONObject();
                    // IN
                    requestJSONObject.put("kataCd", jsonObject.getString("kataCd"));

                    ret.put("sunglassesModel", requestJSONObject);
                    ret.put("resultCode", ResultCodeConst.DATA_NOT_FOUND);
                    return ret;
                }

                // 現在のフォルダの退避
                if (!this.contentsFolderBackup(responseCache.getJson())) {
                    SDKLogger.debug("現在の格納フォルダの退避に失敗しました。");
                    return this.createResponseLocalStorage(jsonObject);
                }
            }

            // ファイルダウンロード用のローカルファイルパス
            File sunglassModelsRootFld = new File(this.filesFld, "sunglass-model-data");
            // Download target is filesFld/sunglass-model-data/<s3FileName>, the same path
            // saveLocalCache records as contentsRootPath.
            File sunglassesModelsContentsRootFld = new File(sunglassModelsRootFld, this.s3FileName);
            // S3からファイルをダウンロードする
            if (!manager.downloadFile(this.s3Bucket, this.s3Path, sunglassesModelsContentsRootFld)) {
                SDKLogger.debug("S3上の新しいサングラス用モデルデータのダウンロードに失敗しました。バックアップディレクトリを復元します。bucket = %s, key = %s, downloadZipPath = %s", this.s3Bucket, this.s3Path, sunglassesModelsContentsRootFld);
                // ダウンロードに失敗したため、バックアップしていたフォルダの名前を元に戻す
                return this.recoveryAndCreateResponseLocalStorage(responseCache.getJson(), jsonObject);
            }

            // ローカルキャッシュを作成または更新
            this.saveLocalCache(info.getLastModified(), sunglassesModelsContentsRootFld);

            // ここにたどり着く場合は正常にファイルをダウンロードできたことに他ならない
            // 外側の関数への入力と合わせてレスポンスパラメータを構築して返す
            jsonObject.put("3dmodelDataPath", sunglassesModelsContentsRootFld.getAbsolutePath());

            response = createResponse(jsonObject.toString());
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            return this.createErrorResponse(PlistUtil.getString("message.getSunglassesModels.error"));
        }

        return response;
    }

    /**
     * Reduces the request to {"sunglassesModel": {kataCd, 3dmodelDataPath}} and drops every other
     * field. If either key is missing, getString throws and the error response is returned.
     */
    private JSONObject createResponse(String json) {
        JSONObject ret = null;
        try {
            JSONObject jsonObject = new JSONObject(json);

            /** リクエストJSONオブジェクト */
            JSONObject requestJSONObject = new JSONObject();
            /** レスポンスJSONオブジェクト */
            JSONObject responseJSONObject = new JSONObject();

            // IN
            requestJSONObject.put("kataCd", jsonObject.getString("kataCd"));
            requestJSONObject.put("3dmodelDataPath", jsonObject.getString("3dmodelDataPath"));

            // OUT
            responseJSONObject.put("sunglassesModel", requestJSONObject);
            ret = this.createSuccessResponse(responseJSONObject);
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            return this.createErrorResponse(PlistUtil.getString("message.getSunglassesModels.error"));
        }

        return ret;
    }

    /**
     * Reads contentsRootPath from the cached JSON and reports it as 3dmodelDataPath without
     * checking the disk. A missing cache entry yields the error message.
     */
    private JSONObject createResponseLocalStorage(JSONObject jsonObject) {
        try {
            ResponseCache responseCache = this.getResponseCache(this.methodName);
            if (responseCache == null) {
                return this.createErrorResponse(PlistUtil.getString("message.getSunglassesModels.error"));
            }

            jsonObject.put("3dmodelDataPath", new JSONObject(responseCache.getJson()).getString("contentsRootPath"));
            return this.createResponse(jsonObject.toString());
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            return this.createErrorResponse(PlistUtil.getString("message.getSunglassesModels.error"));
        }
    }

    /**
     * Returns true unless appTimestamp is set and the S3 time is not strictly later. For example,
     * S3 at 10:00:05 UTC against "...T10:00:00Z" gives true, and equal seconds give false. There
     * is no catch here, so an updatedAt in another format throws up to proc and becomes the error
     * response.
     */
    private boolean isFileDownload(Date s3FileLastModified, String appTimestamp) {
        boolean ret = true;

        if (!appTimestamp.isEmpty()) {
            DateTime s3FileLastModifiedDt = new DateTime(s3FileLastModified.getTime(), DateTimeZone.UTC);
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(DateTimeZone.UTC);
            DateTime responseCacheDt = formatter.parseDateTime(appTimestamp);

            SDKLogger.debug("s3FileLastModifiedDt = %s, responseCacheDt = %s", s3FileLastModifiedDt, responseCacheDt);
            ret = s3FileLastModifiedDt.isAfter(responseCacheDt);
        }

        return ret;
    }

    /**
     * Deletes any older "<contentsRootPath>.bk" so that the rename has a free target, then moves
     * the current folder there. Unreadable cache JSON is logged and yields false.
     */
    private boolean contentsFolderBackup(String json) {
        boolean ret = false;

        try {
            JSONObject jsonObject = new JSONObject(json);

            String contentsRootPath = jsonObject.getString("contentsRootPath");

            // 現在のコンテンツフォルダ
            File contentsFld = new File(contentsRootPath);
            File renameFld = new File(contentsRootPath + ".bk");

            if (renameFld.exists()) {
                SDKLogger.debug("古いバッ\tクアップディレクトリを削除します。 renameFld = %s", renameFld);
                DirectoryUtils.deleteRecursively(renameFld);
            }

            SDKLogger.debug("contentsFld = %s, renameFld = %s", contentsFld, renameFld);
            // A folder that no longer exists counts as backed up, so a download can still replace
            // a copy that was deleted from disk.
            ret = contentsFld.renameTo(renameFld) || !contentsFld.exists();
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
        }

        return ret;
    }

    /**
     * Restores the ".bk" folder to contentsRootPath. A failed rename is only logged, and the reply
     * from the cache may then name a missing path.
     */
    private JSONObject recoveryAndCreateResponseLocalStorage(String json, JSONObject request) {
        JSONObject ret = null;

        try {
            JSONObject jsonObject = new JSONObject(json);

            String contentsRootPath = jsonObject.getString("contentsRootPath");

            // 現在のコンテンツフォルダ
            File contentsFld = new File(contentsRootPath);
            File renameFld = new File(contentsRootPath + ".bk");

            boolean successFlag = renameFld.renameTo(contentsFld);
            if (!successFlag) {
                SDKLogger.error("Can't renameTo filePath " + renameFld.getAbsolutePath());
            }

            ret = this.createResponseLocalStorage(request);
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            ret = this.createErrorResponse(PlistUtil.getString("message.getSunglassesModels.error"));
        }

        return ret;
    }

    /**
     * Formats the S3 last-modified time as "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC and drops
     * milliseconds. This is the same pattern isFileDownload expects for updatedAt. The JSON keeps
     * the absolute download path for later fallbacks and backups.
     */
    private void saveLocalCache(Date s3FileLastModified, File sunglassesModelsContentsRootFld) throws Exception {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(DateTimeZone.UTC);
        String timestamp = formatter.print(s3FileLastModified.getTime());

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("timestamp", timestamp);
        jsonObject.put("contentsRootPath", sunglassesModelsContentsRootFld.getAbsolutePath());

        SDKLogger.debug("ローカルキャッシュ保存前 = %s", jsonObject.toString());
        this.saveResponseCache(this.methodName, jsonObject.toString(), timestamp);
    }
}
