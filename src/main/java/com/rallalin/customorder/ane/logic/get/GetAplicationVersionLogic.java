/*
 * Fetches the application version with a signed GET to the services versions endpoint and returns
 * a response JSON holding only an aplicationVersion field. When the device is offline, proc
 * returns the offline error at once. When the call returns a non-success status or a response
 * signature that does not verify, proc falls back to the last body cached under
 * "getAplicationVersion". With no cache, it uses the blank response constant. Live and cached
 * bodies alike pass through createResponse, so both are shaped the same way.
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

import org.json.JSONObject;

/**
 * アプリバージョン取得の処理を実装したクラスです。
 *
 */
public class GetAplicationVersionLogic extends CommonLogic {

    /*
     * 処理
     */
    public JSONObject proc() {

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

            // Used for both the URL and the signature, so the signed path always matches the
            // requested one.
            String subpath = "/services/versions";
            //HTTPクライアントの作成
            SDKHttpClient objAPIGetRequest = new SDKHttpClient();
            objAPIGetRequest.setSReqMethod("GET");

            //URIの作成
            objAPIGetRequest.setSUrl(SDKHttpClient.getRestApiDomain() + subpath);

            // Created once, so the signature and the timestamp header carry the same value.
            timestamp = createTimestamp();
            String contentType = "application/json";
            signature = SDKSign.signRequest("GET",
                    SDKHttpClient.getRestApiFqdn(), subpath, timestamp,
                    contentType, "", appConf.getAppId(), appConf.getAppKey());

            //リクエストヘッダーのセット
            objAPIGetRequest.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, signature, uuid);
            int nStatusCode = objAPIGetRequest.procCallOut();

            // An error status does not produce an error response here; the caller gets the last
            // cached version instead.
            if ( getStatus(nStatusCode) != STATUSCODE_SUCCESS) {
                //ローカルストレージの内容を返す。
                oRes = createResponseLocalStorage();
            }
            else {
                //レスポンス情報を用いた署名検証
                boolean signatureCheck = checkResponseSignature(Integer.toString(nStatusCode), objAPIGetRequest.getSResBody(),
                        objAPIGetRequest.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey());

                if ( !signatureCheck ) {
                    SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));

                    //ローカルストレージの内容を返す。
                    oRes = createResponseLocalStorage();
                }
                else {
                    //成功時のレスポンス情報から作成
                    //レスポンスJSONの作成
                    saveResponseCache("getAplicationVersion", objAPIGetRequest.getSResBody(),
                            objAPIGetRequest.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));
                    // The verified body was cached just above, before this parse, so a later
                    // failed call replays it through this same method.
                    oRes = createResponse(objAPIGetRequest.getSResBody());
                }
            }

        }
        catch(Exception e) {
            // Only exceptions escaping the steps above reach here, and the cache fallback is not
            // tried on this path.
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getAplicationVersion.error"));
        }

        return oRes;
    }

    /*
     * アプリバージョンのレスポンスJSONの作成する。
     */
    private JSONObject createResponse(String sJson) {

        JSONObject oRes;

        try {
            JSONObject oRest = new JSONObject(sJson);

            // Only aplicationVersion is copied out, and any other fields of the body are dropped.
            if ( !oRest.has("errorCode") ) {
                //正常時のレスポンス情報を取得する。
                JSONObject oResult = new JSONObject();
                // getString throws when the field is absent or null, which the catch below turns
                // into the version error message.
                oResult.put("aplicationVersion", oRest.getString("aplicationVersion"));
                oRes = createSuccessResponse(oResult);
            }
            else {
                oRes = parseApiErrorResponse(sJson);
            }

        }
        catch(Exception e) {
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getAplicationVersion.error"));
        }

        return oRes;
    }

    /*
     * ローカルストレージから情報を取得してレスポンスJSONの作成する。
     */
    private JSONObject createResponseLocalStorage() {

        JSONObject oRes;

        try {

            // Reads the same key that proc saves under, so it returns the latest verified body if
            // one was stored.
            ResponseCache responseCache = super.getResponseCache("getAplicationVersion");
            // With no cache, the blank constant goes through the same parsing, so unless it holds
            // errorCode or aplicationVersion the result is the version error message.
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
            // Covers failures in reading the cache itself, since parse failures are already
            // handled inside createResponse.
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getAplicationVersion.error"));
        }

        return oRes;
    }
}
