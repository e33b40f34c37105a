/*
 * Fetches the list of lens options with a signed GET to the lensoptions endpoint and returns it as
 * a response JSON. proc and procAsync both delegate to callApi, and only proc checks connectivity
 * first. callApi signs and sends the request, verifies the response signature, caches a verified
 * body under "getLensOptions" and parses it. When the call fails by status or signature, callApi
 * answers from the cached body, or from the blank response constant when nothing is cached.
 * Exceptions from callApi propagate to the entry point that called it, which logs them and returns
 * the lens options error.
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
 * レンズオプション情報一覧取得の処理を実装したクラスです。
 *
 */
public class GetLensOptionsLogic extends CommonLogic {

    /*
     * 処理
     */
    public JSONObject proc() {

        JSONObject oRes;

        FREContext context = JINSCustomOrderContext.getInstance();

        try {

            NetworkUtil nu = new NetworkUtilImpl(context.getActivity().getApplicationContext());
            // When offline, the cache is not consulted and the offline error is returned instead.
            if ( !nu.isConnected(context.getActivity().getApplicationContext()) ) {
                //オフライン状態とする
                oRes = createErrorResponse(
                    PlistUtil.getString("message.common.offline"));
            }
            else {
                //レスポンス情報を取得する。
                oRes = callApi();
            }
        }
        catch(Exception e) {
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getLensOptions.error"));
        }

        return oRes;
    }

    /*
     * 処理
     */
    public JSONObject procAsync() {

        // There is no connectivity check here, so an offline device still attempts the request,
        // and anything callApi throws is caught below.
        JSONObject oRes;

        try {

            //レスポンス情報を取得する。
            oRes = callApi();

        }
        catch(Exception e) {
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getLensOptions.error"));
        }

        return oRes;
    }

    /**
     * Declares Exception so that failures in building or sending the request reach the callers'
     * catch blocks instead of the cache fallback.
     */
    private JSONObject callApi() throws Exception {

        JSONObject oRes;

        String timestamp, signature;
        AppConf appConf = getAppConf();
        String uuid = getUuid();

        String subpath = "/lensoptions";
        //HTTPクライアントの作成
        SDKHttpClient objAPIGetRequest = new SDKHttpClient();
        objAPIGetRequest.setSReqMethod("GET");

        //URIの作成
        objAPIGetRequest.setSUrl(SDKHttpClient.getRestApiDomain() + subpath);

        // One timestamp serves both the signature and the headers.
        timestamp = createTimestamp();
        String contentType = "application/json";
        signature = SDKSign.signRequest("GET",
                SDKHttpClient.getRestApiFqdn(), subpath, timestamp,
                contentType, "", appConf.getAppId(), appConf.getAppKey());

        //リクエストヘッダーのセット
        objAPIGetRequest.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, signature, uuid);
        int nStatusCode = objAPIGetRequest.procCallOut();

        // Any non-success status, server errors included, is answered from the cache rather than
        // as an error.
        if ( getStatus(nStatusCode) != STATUSCODE_SUCCESS) {
            //ローカルストレージより取得し、レスポンスを作成する。
            oRes = createResponseLocalStorage();
        }
        else {
            //レスポンス情報を用いた署名検証
            boolean signatureCheck = checkResponseSignature(Integer.toString(nStatusCode), objAPIGetRequest.getSResBody(),
                    objAPIGetRequest.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey());

            if ( !signatureCheck ) {
                SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));

                //ローカルストレージより取得し、レスポンスを作成する。
                oRes = createResponseLocalStorage();
            }
            else {
                //成功時のレスポンス情報から作成
                //レスポンス情報を保存
                saveResponseCache("getLensOptions", objAPIGetRequest.getSResBody(),
                        objAPIGetRequest.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));

                //レスポンスJSONの作成
                oRes = createResponse(objAPIGetRequest.getSResBody());
            }
        }

        // Every branch yields a response object; only exceptions leave this method without one.
        return oRes;
    }

    /*
     * レンズオプション情報一覧のレスポンスJSONの作成する。
     */
    private JSONObject createResponse(String sJson) {

        JSONObject oRes;

        try {
            JSONObject oRest = new JSONObject(sJson);

            // An errorCode in the body, whether live or cached, makes this an API error response.
            if (!oRest.has("errorCode")) {
                //正常時のレスポンス情報を取得する。
                oRes = createSuccessResponse(oRest);
            }
            else {
                oRes = parseApiErrorResponse(sJson);
            }

        }
        catch(Exception e) {
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getLensOptions.error"));
        }

        return oRes;
    }

    /*
     * ローカルストレージから情報を取得してレスポンスJSONの作成する。
     */
    private JSONObject createResponseLocalStorage() {

        JSONObject oRes;

        try {

            // Uses the key that callApi saves under, so the last verified lens option list is
            // replayed.
            ResponseCache responseCache = super.getResponseCache("getLensOptions");
            // With no cache, the blank constant is parsed like a real body, so it must be valid
            // JSON to avoid the error message.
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
            // Only cache read failures reach here, since parse failures are handled by
            // createResponse.
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getLensOptions.error"));
        }

        return oRes;
    }
}
