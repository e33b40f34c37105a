/*
 * Supports model syncing in three ways: it fetches model data for a list of kataCds, turns the
 * caller's file list into a map from kataCd to updatedAt, and counts the codes to download. Each
 * public method takes its parameters as a JSON string and parses it first, so malformed input
 * becomes the models error response. procAsync calls callApi, which builds a query from the
 * kataCds array, signs and sends the request, and verifies the response signature. callApi then
 * caches a verified body under "getModels" and parses it through createResponse. A failed status
 * or signature is reported as a success with an empty models array, and no connectivity check is
 * made.
 */
package com.rallalin.customorder.ane.logic.get;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.QueryParamUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetModelsCountLogic extends CommonLogic {

    /*
     * 処理
     */
    public JSONObject procAsync(String paramString) {

        JSONObject oRes;

        try {
            // Throws on malformed JSON, which the catch below reports as the models error.
            JSONObject param = new JSONObject(paramString);

            //レスポンス情報を取得する。
            oRes = callApi(param);

        }
        catch(Exception e) {
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getModels.error"));
        }

        return oRes;
    }

    /*
     * 引数から同期処理対象の型番、同期日時(JSON)を取得する処理
     */
    public JSONObject getIncludeFiles(String paramString) {

        JSONObject oRes;

        try {
            JSONObject param = new JSONObject(paramString);

            //入れ物になるJSONOBJECTを生成
            oRes = new JSONObject();

            // Without includeFiles, the result is an empty object, not an error.
            if (param.has("includeFiles")) {
                JSONArray  includeFiles = param.getJSONArray("includeFiles");

                // 取得したjsonからkey-valueに変換
                for (int i = 0; i < includeFiles.length(); i++) {
                    JSONObject data = includeFiles.getJSONObject(i);
                    String kataCd = data.getString("kataCd");
                    String updatedAt = data.getString("updatedAt");

                    // put overwrites earlier values, so a repeated kataCd keeps the last
                    // updatedAt; for example, entries (A, t1) then (A, t2) leave A mapped to t2.
                    oRes.put(kataCd, updatedAt);
                }
            }
        }
        catch(Exception e) {
            // On an entry missing kataCd or updatedAt, the partly filled map is discarded and the
            // standard error shape is returned in its place.
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getModels.error"));
        }

        return oRes;
    }

    /*
     * ダウンロード件数のレスポンスJSONを作成する。
     */
    public JSONObject createResponseDownloadCount(String parameter) {

        JSONObject oRes;

        try {
            JSONObject oRest = new JSONObject(parameter);

            JSONArray modelCds = oRest.getJSONArray("kataCds");

            JSONObject oResult = new JSONObject();
            // Only the array length is used; for example, kataCds ["A","B","C"] gives downloads 3,
            // and duplicates are counted each time.
            oResult.put("downloads", modelCds.length());
            //正常時のレスポンス情報を取得する。
            oRes = createSuccessResponse(oResult);
        }
        catch(Exception e) {
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getModels.error"));
        }

        return oRes;
    }

    /*
     * モデル情報取得APIを呼び出してレスポンスJSONを作成する。
     */
    private JSONObject callApi(JSONObject param) throws Exception {

        JSONObject oRes;

        String timestamp, signature;
        AppConf appConf = getAppConf();
        String uuid = getUuid();

        //リクエストパラメータの編集
        String querys = QueryParamUtil.createArrayQueryParam(param, "kataCds");

        // Used for both the URL and the signature, so the signature covers the requested codes.
        String subpath = "/models" + querys;
        //HTTPクライアントの作成
        SDKHttpClient objAPIGetRequest = new SDKHttpClient();
        objAPIGetRequest.setSReqMethod("GET");

        //URIの作成
        objAPIGetRequest.setSUrl(SDKHttpClient.getRestApiDomain() + subpath);

        timestamp = createTimestamp();
        String contentType = "application/json";
        signature = SDKSign.signRequest("GET",
                SDKHttpClient.getRestApiFqdn(), subpath, timestamp,
                contentType, "", appConf.getAppId(), appConf.getAppKey());

        //リクエストヘッダーのセット
        objAPIGetRequest.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, signature, uuid);
        int nStatusCode = objAPIGetRequest.procCallOut();

        if (getStatus(nStatusCode) != STATUSCODE_SUCCESS) {

            // Failure yields a success carrying an explicit empty models array, so the caller sees
            // no models rather than an error, and the cache is not read.
            JSONObject oResult = new JSONObject();
            oResult.put("models", new JSONArray());
            oRes = createSuccessResponse(oResult);
        }
        else {
            //レスポンス情報を用いた署名検証
            boolean signatureCheck = checkResponseSignature(Integer.toString(nStatusCode), objAPIGetRequest.getSResBody(),
                    objAPIGetRequest.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey());

            if (!signatureCheck) {
                SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));

                JSONObject oResult = new JSONObject();
                oResult.put("models", new JSONArray());
                oRes = createSuccessResponse(oResult);
            }
            else {
                //成功時のレスポンス情報から作成
                //レスポンスJSONの作成
                saveResponseCache("getModels", objAPIGetRequest.getSResBody(),
                        objAPIGetRequest.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));
                // The raw body was cached just above, before this parse checks for errorCode.
                oRes = createResponse(objAPIGetRequest.getSResBody());
            }
        }

        return oRes;
    }

    /*
     * モデル情報のレスポンスJSONを作成する。
     */
    private JSONObject createResponse(String sJson) {

        JSONObject oRes;

        try {
            JSONObject oRest = new JSONObject(sJson);

            if (oRest.has("errorCode")) {
                oRes = parseApiErrorResponse(sJson);
            }
            else {
                // An empty object, a missing models key or a null value all give the no-argument
                // success response, which differs from the explicit empty array returned on
                // request failure.
                if (oRest.length() == 0 || !oRest.has("models") || oRest.isNull("models")) {
                    oRes = createSuccessResponse();
                }
                else {
                    JSONArray models = oRest.getJSONArray("models");

                    // An empty array is treated the same as missing models.
                    if (models.length() == 0) {
                        oRes = createSuccessResponse();
                    }
                    else {
                        JSONObject oResult = new JSONObject();
                        // Only the models array is passed on, and any other fields of the body are
                        // dropped.
                        oResult.put("models", models);
                        //正常時のレスポンス情報を取得する。
                        oRes = createSuccessResponse(oResult);
                    }
                }
            }

        }
        catch(Exception e) {
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getModels.error"));
        }

        return oRes;
    }
}
