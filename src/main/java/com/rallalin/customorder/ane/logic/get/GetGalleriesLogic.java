/*
 * Retrieves gallery placement data with a signed GET to the galleries endpoint, optionally
 * continued from a next-key taken from the request parameters. proc checks connectivity, builds
 * the query, signs and sends the request, then verifies the response signature. A verified body is
 * cached under "getGalleries" and returned through createResponse. A non-success status is
 * returned as the API error. A signature mismatch instead falls back to the cached body or, when
 * none exists, to the blank response constant.
 */
package com.rallalin.customorder.ane.logic.get;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.JINSCustomOrderConstant;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.QueryParamUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.dao.ResponseCache;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.path.android.jobqueue.network.NetworkUtil;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import org.json.JSONObject;

/**
 * ギャラリー配置情報取得の処理を実装したクラスです。
 *
 */
public class GetGalleriesLogic extends CommonLogic {

    /*
     * 処理
     */
    public JSONObject proc(JSONObject param) {

        JSONObject oRes;

        FREContext context = JINSCustomOrderContext.getInstance();

        try {
            NetworkUtil nu = new NetworkUtilImpl(context.getActivity().getApplicationContext());
            if ( !nu.isConnected(context.getActivity().getApplicationContext()) ) {
                //オフライン状態とする
                oRes = createErrorResponse(
                    PlistUtil.getString("message.common.offline"));
                return oRes;
            }

            String timestamp, signature;
            AppConf appConf = getAppConf();
            String uuid = getUuid();

            //リクエストパラメータの編集
            String querys = QueryParamUtil.createNextKey(param);

            // The signed path includes the query, so the next-key is covered by the signature.
            String subpath = "/galleries" + querys;
            //HTTPクライアントの作成
            SDKHttpClient objAPIGetRequest = new SDKHttpClient();
            objAPIGetRequest.setSReqMethod("GET");

            //URIの作成
            objAPIGetRequest.setSUrl(SDKHttpClient.getRestApiDomain() + subpath);

            // One timestamp is used for both the signature and the headers, so they match.
            timestamp = createTimestamp();
            String contentType = "application/json";
            signature = SDKSign.signRequest("GET",
                    SDKHttpClient.getRestApiFqdn(), subpath, timestamp,
                    contentType, "", appConf.getAppId(), appConf.getAppKey());

            //リクエストヘッダーのセット
            objAPIGetRequest.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, signature, uuid);
            int nStatusCode = objAPIGetRequest.procCallOut();

            if ( getStatus(nStatusCode) != STATUSCODE_SUCCESS) {
                // The body is parsed as the API's error payload, and no cache lookup happens on
                // this branch.
                oRes = parseApiErrorResponse(objAPIGetRequest.getSResBody());
            }
            else {
                //レスポンス情報を用いた署名検証
                boolean signatureCheck = checkResponseSignature(Integer.toString(nStatusCode), objAPIGetRequest.getSResBody(),
                        objAPIGetRequest.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey());

                if ( !signatureCheck ) {
                    SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
                    // Serves the last verified galleries body; the cache holds a single body
                    // whatever next-key was used to fetch it.
                    oRes = createResponseLocalStorage();
                }
                else {
                    //成功時のレスポンス情報から作成
                    //レスポンスJSONの作成
                    saveResponseCache("getGalleries", objAPIGetRequest.getSResBody(),
                            objAPIGetRequest.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));
                    oRes = createResponse(objAPIGetRequest.getSResBody());
                }

            }

        }
        catch(Exception e) {
            // Logs any exception thrown above and returns the galleries error message.
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getGalleries.error"));
        }

        return oRes;
    }

    /*
     * ギャラリー配置情報のレスポンスJSONの作成する。
     */
    private JSONObject createResponse(String sJson) {

        JSONObject oRes;

        try {
            JSONObject oRest = new JSONObject(sJson);

            // A body without errorCode is passed on whole.
            if ( !oRest.has("errorCode") ) {
                //正常時のレスポンス情報を取得する。
                oRes = createSuccessResponse(oRest);
            }
            else {
                oRes = parseApiErrorResponse(sJson);
            }

        }
        catch(Exception e) {
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getGalleries.error"));
        }

        return oRes;
    }

    /*
     * ローカルストレージから情報を取得してレスポンスJSONの作成する。
     */
    private JSONObject createResponseLocalStorage() {

        JSONObject oRes;

        try {

            // Reads the same key that proc writes, so the latest verified body is returned if one
            // exists.
            ResponseCache responseCache = super.getResponseCache("getGalleries");
            // The blank constant is parsed like a real body, so it must be valid JSON to avoid the
            // galleries error.
            if ( responseCache == null ) {

                //情報を取得できない場合は空のレスポンス情報を作成する。
                oRes = createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);
            }
            else {

                //情報を取得できた場合は取得した情報からレスポンス情報を作成する。
                oRes = createResponse(responseCache.getJson());
            }

        }
        catch(Exception e) {
            // Reached only when the cache read throws, since parse errors are caught inside
            // createResponse.
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getGalleries.error"));
        }

        return oRes;
    }
}
