/*
 * Looks up an address from a two-part postal code with a signed GET to the address search
 * endpoint, and returns the result as a response JSON. proc checks connectivity first. It then
 * builds the query, signs the request with the app ID and key from the stored app configuration,
 * sends it, and verifies the response signature before trusting the body. A verified body is
 * cached under "getAddress" and turned into the returned JSON by createResponse. Every failure
 * path here ends in an error response, and nothing is read back from the cache.
 */
package com.rallalin.customorder.ane.logic.get;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.path.android.jobqueue.network.NetworkUtil;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 住所情報取得の処理を実装したクラスです。
 *
 */
public class GetAddressLogic extends CommonLogic {

    /*
     * 処理
     */
    public JSONObject proc(JSONObject param) {

        JSONObject oRes;

        FREContext context = JINSCustomOrderContext.getInstance();

        try {
            // Offline is detected before any configuration or signing work, so no request is built
            // when the device has no connection.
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

            //HTTPクライアントの作成
            SDKHttpClient objAPIGetRequest = new SDKHttpClient();
            objAPIGetRequest.setSReqMethod("GET");

            //URIの作成
            List<NameValuePair> lNvp = new ArrayList<NameValuePair>();
            // getString throws if zipCode1 or zipCode2 is missing from param, and the catch below
            // turns that into the generic address error.
            lNvp.add(new BasicNameValuePair("zipCode1", param.getString("zipCode1")));
            lNvp.add(new BasicNameValuePair("zipCode2", param.getString("zipCode2")));
            // Encodes both parts as form parameters; for example, zipCode1=150 and zipCode2=0001
            // give "zipCode1=150&zipCode2=0001".
            String querys = URLEncodedUtils.format(lNvp, "UTF-8");

            String url = SDKHttpClient.getRestApiDomain() + "/address/search?" + querys;
            objAPIGetRequest.setSUrl(url);

            // The same timestamp goes into the signature and the request headers, so it is created
            // once and reused for both.
            timestamp = createTimestamp();
            String contentType = "application/json";
            // The signed path repeats the URL path and its query, so the signature covers the
            // postal code. The host is passed separately as the FQDN, and the body argument is
            // empty because a GET sends none.
            String subpath = "/address/search?" + querys;
            signature = SDKSign.signRequest("GET",
                    SDKHttpClient.getRestApiFqdn(), subpath, timestamp,
                    contentType, "", appConf.getAppId(), appConf.getAppKey());

            //リクエストヘッダーのセット
            objAPIGetRequest.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, signature, uuid);
            int nStatusCode = objAPIGetRequest.procCallOut();

            if ( getStatus(nStatusCode) != STATUSCODE_SUCCESS) {
                // A non-success status still carries a body, which is parsed as the API's error
                // payload.
                oRes = parseApiErrorResponse(objAPIGetRequest.getSResBody());
            }
            else {
                //レスポンス情報を用いた署名検証
                boolean signatureCheck = checkResponseSignature(Integer.toString(nStatusCode), objAPIGetRequest.getSResBody(),
                        objAPIGetRequest.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey());

                if ( !signatureCheck ) {
                    SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
                    oRes = createErrorResponse(PlistUtil.getString("message.getAddress.error"));
                }
                else {
                    //成功時のレスポンス情報から作成
                    //レスポンスJSONの作成
                    saveResponseCache("getAddress", objAPIGetRequest.getSResBody(),
                            objAPIGetRequest.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));
                    // The raw body was cached just above, before this parse looks for errorCode,
                    // so the cache keeps whatever verified body arrived.
                    oRes = createResponse(objAPIGetRequest.getSResBody());
                }
            }

        }
        catch(Exception e) {
            // Any exception from the steps above, such as a missing parameter or a failed call, is
            // logged and answered with the address error message.
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getAddress.error"));
        }

        return oRes;
    }

    /*
     * 住所検索APIのレスポンスJSONの作成する。
     */
    private JSONObject createResponse(String sJson) {

        JSONObject oRes;

        try {
            JSONObject oRest = new JSONObject(sJson);

            // A body that parses but carries errorCode is treated as an API error, even after a
            // success status and a valid signature.
            if ( !oRest.has("errorCode") ) {
                //正常時のレスポンス情報を取得する。
                oRes = createSuccessResponse(oRest);
            }
            else {
                oRes = parseApiErrorResponse(sJson);
            }

        }
        catch(Exception e) {
            // Reached when the body is not valid JSON or a response builder throws.
            SDKLogger.error(e.getMessage(), e);
            oRes = createErrorResponse(PlistUtil.getString("message.getAddress.error"));
        }

        return oRes;
    }
}
