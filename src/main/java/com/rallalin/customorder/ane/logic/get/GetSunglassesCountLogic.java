/*
 * Fetches the sunglasses list from the REST API and turns it into a success or error JSON response
 * for the caller. proc and procAsync both go through callApi, which signs a GET request, checks
 * the response signature and caches the raw body under "getSunglasses". Any failed status or
 * signature mismatch falls back to that cache. Whether the body comes live or from the cache,
 * createResponse keeps only the items whose publication window contains the current time.
 * createResponseDownloadCount and getIncludeFiles are separate helpers that reshape JSON the
 * caller passes in.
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

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * サングラスリスト取得処理(ダウンロード数) Callout
 */
public class GetSunglassesCountLogic extends CommonLogic {

    /**
     * 詳細説明<br>
     * <br>
     * REST API サングラスリスト取得
     * 
     * @param param JSONObject
     * @return JSONObject
     */
    public JSONObject proc(JSONObject param) {
        JSONObject obj = null;
        FREContext ctx = JINSCustomOrderContext.getInstance();
        try {
            NetworkUtil nu = new NetworkUtilImpl(
                    ctx.getActivity().getApplicationContext());
            // The connectivity check uses the activity's application context and happens before
            // any request. Offline returns an offline error message without consulting the cache,
            // unlike API failures, which fall back to the cached list.
            if (!nu.isConnected(
                    ctx.getActivity().getApplicationContext())) {
                obj = createErrorResponse(
                        PlistUtil.getString("message.common.offline"));
            } else {
                // REST API サングラスリスト取得
                obj = callApi();
            }
        } catch (Exception e) {
            // エラーログ出力
            SDKLogger.error(e.getMessage(), e);
            // callApi handles its own bad responses by falling back to the cache, so this catch
            // mainly sees exceptions thrown while building or sending the request.
            obj = createErrorResponse(
                    PlistUtil.getString("message.getSunglasses.error"));
        }
        return obj;
    }

    /**
     * 
     * サングラスリスト取得非同期処理
     * 
     * @return JSONObject
     */
    public JSONObject procAsync() {
        // Same path as proc but with no offline branch, so a failed call ends either in callApi's
        // cache fallback or in the catch below.
        JSONObject obj = null;
        try {
            // REST API サングラスリスト取得
            obj = callApi();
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
     * 作成レスポンス（ダウンロード数）
     * @param param JSONObject
     * @return JSONObject
     */
    public JSONObject createResponseDownloadCount(JSONObject param) {
        JSONObject obj = null;
        try {
            // Counts whatever "sunglasses" array param holds, with no date filtering here; an
            // empty array gives downloads 0. A missing key or a non-array value throws and becomes
            // the error response.
            JSONArray sunglasses = param.getJSONArray("sunglasses");
            JSONObject json = new JSONObject();
            json.put("downloads", sunglasses.length());
            // 成功レスポンス
            obj = createSuccessResponse(json);
        } catch (Exception e) {
            // エラーログ出力
            SDKLogger.error(e.getMessage(), e);
            obj = createErrorResponse(PlistUtil.getString("message.getSunglasses.error"));
        }
        return obj;
    }

    /**
     * Get Include Files
     * @param sIncludeFiles String
     * @return JSONObject
     */
    public JSONObject getIncludeFiles(String sIncludeFiles) {
        JSONObject obj = null;
        try {
            // Builds a flat map from sku to updatedAt. A later entry with the same sku overwrites
            // the earlier one, and input without "includeFiles" yields an empty object. A single
            // entry lacking sku or updatedAt replaces the whole result with an error response.
            JSONObject param = new JSONObject(sIncludeFiles);
            obj = new JSONObject();
            if (param.has("includeFiles")) {
                JSONArray includeFiles = param.getJSONArray("includeFiles");
                for (int i = 0; i < includeFiles.length(); i++) {
                    JSONObject json = includeFiles.getJSONObject(i);
                    String sku = json.getString("sku");
                    String updatedAt = json.getString("updatedAt");
                    obj.put(sku, updatedAt);
                }
            }
        } catch (Exception e) {
            // エラーログ出力
            SDKLogger.error(e.getMessage(), e);
            obj = createErrorResponse(PlistUtil.getString("message.getSunglasses.error"));
        }
        return obj;
    }

    /**
     * 詳細説明<br>
     * <br>
     * REST API を呼び出し、サングラスリストのレスポンスを作成する。
     * @return JSONObject
     * @throws Exception 例外
     */
    private JSONObject callApi() throws Exception {
        // アプリ共通設定
        AppConf appConf = getAppConf();
        // uuid
        String sUuid = getUuid();
        // URL
        String restEndPoint = "/sunglasses";
        // HTTPクライアント
        SDKHttpClient client = new SDKHttpClient();
        // メソッド
        client.setSReqMethod("GET");
        // エンドポイント
        client.setSUrl(SDKHttpClient.getRestApiDomain() + restEndPoint);
        // レスポンス署名検証用リクエスト日時
        String requestTimestamp = createTimestamp();
        // 署名情報
        String signature = SDKSign.signRequest(
                "GET", SDKHttpClient.getRestApiFqdn(), 
                restEndPoint, requestTimestamp, "application/json", "",
                appConf.getAppId(), appConf.getAppKey());
        // HTTPヘッダ設定
        client.addMapRequestHttpHeaders(appConf.getAppId(), 
                requestTimestamp, signature, sUuid);
        // API呼び出し
        int code = client.procCallOut();
        // The request above was signed over GET, the API FQDN, the endpoint, a single timestamp,
        // application/json and an empty body. That same timestamp is also sent in the headers, so
        // the two values must stay one variable.
        JSONObject obj = null;
        // Any code whose derived status is not success is served from the cached list rather than
        // reported as an error.
        if (getStatus(code) != STATUSCODE_SUCCESS) {
            obj = createResponseLocalStorage();
        } else {
            // The response signature covers the status code as a string, the body and the response
            // headers, checked with the same app id and key. The body is cached raw, before
            // filtering, so a later cache fallback re-filters against the clock at that time.
            boolean signatureCheck = checkResponseSignature(Integer.toString(code), 
                    client.getSResBody(), client.getMapResponseHttpHeaders(),
                    appConf.getAppId(), appConf.getAppKey());
            if (!signatureCheck) {
                // ログ出力
                SDKLogger.error(
                        PlistUtil.getString("message.common.signatureNotEqual"));
                // A signature mismatch is logged and treated like a failed call: the stale but
                // verified cache is used instead of the unverified body.
                obj = createResponseLocalStorage();
            } else {
                // レスポンスのタイムスタンプ取得
                String timestamp = client.getMapResponseHttpHeaders()
                        .get("X-JINSPAINT-Timestamp");
                // サングラスリストキャッシュ保存
                saveResponseCache("getSunglasses", 
                        client.getSResBody(), timestamp);
                // レスポンス作成
                obj = createResponse(client.getSResBody());
            }
        }
        return obj;
    }

    /**
     * 詳細説明<br>
     * <br>
     * 公開期間内のサングラスのみを含むレスポンスを作成する。
     * @param response レスポンスbody
     * @return JSONObject
     */
    private JSONObject createResponse(String response) {
        JSONObject obj = null;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // An API error payload takes priority over any list content in the same body.
            if (jsonResponse.has("errorCode")) {
                obj = parseApiErrorResponse(response);
            }  else if (jsonResponse.length() == 0
                    || !jsonResponse.has("sunglasses")
                    || jsonResponse.isNull("sunglasses")) {
                // An empty object, or a missing or null "sunglasses" key, counts as success with
                // no list rather than as an error.
                obj = createSuccessResponse();
            } else {
                //  成功レスポンス作成
                JSONArray resJSONArray = jsonResponse
                        .getJSONArray("sunglasses");
                if (resJSONArray.length() == 0) {
                    // サングラスが空の場合
                    obj = createSuccessResponse(); 
                } else {
                    // 現在の時分秒を取得
                    DateTime now = DateTime.now();
                    // JSON取得フォーマット
                    DateTimeFormatter dtfJSON = DateTimeFormat.forPattern(
                            "yyyy-MM-dd'T'HH:mm:ss'Z'")
                            .withZone(DateTimeZone.UTC);
                    JSONArray jsonResponseArray = new JSONArray();
                    // Each item must carry both dates in the exact UTC pattern with a literal Z.
                    // One missing or malformed date throws and turns the whole response into an
                    // error instead of skipping that item.
                    for (int i = 0; i < resJSONArray.length(); i++) {
                        JSONObject jsonSunglasses = 
                                resJSONArray.getJSONObject(i);
                        String shinPublicSta = jsonSunglasses
                                .getString("shinPublicStaDate");
                        String shinPublicEnd = jsonSunglasses
                                .getString("shinPublicEndDate");
                        DateTime shinPublicStaDate = dtfJSON
                                .parseDateTime(shinPublicSta);
                        DateTime shinPublicEndDate = dtfJSON
                                .parseDateTime(shinPublicEnd);
                        // 公開期間内のもののみ追加
                        if (!now.isBefore(shinPublicStaDate.getMillis())
                                && now.isBefore(shinPublicEndDate.getMillis())) {
                            jsonResponseArray.put(jsonSunglasses);
                        }
                    }
                    JSONObject json = new JSONObject();
                    json.put("sunglasses", jsonResponseArray);
                    obj = createSuccessResponse(json);
                }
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
     * ローカルストレージからレスポンス作成
     * @return JSONObject
     */
    private JSONObject createResponseLocalStorage() {
        JSONObject obj = null;
        try {
            // ローカルキャッシュ取得
            ResponseCache responseCache = getResponseCache(
                    "getSunglasses");
            // キャッシュがない場合は空のレスポンスを作成
            if (responseCache == null) {
                // With no cache, the constant blank body goes through the same createResponse
                // parsing, so the offline-and-uncached case still returns a response built by that
                // method.
                obj = createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);
            } else {
                obj = createResponse(responseCache.getJson());
            }
        } catch (Exception e) {
            // エラーログ出力
            SDKLogger.error(e.getMessage(), e);
            obj = createErrorResponse(PlistUtil.getString("message.getSunglasses.error"));
        }
        return obj;
    }
}
