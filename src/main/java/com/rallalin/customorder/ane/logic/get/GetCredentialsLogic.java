/*
 * Requests AWS API credentials with a signed GET to the credentials endpoint and returns the raw
 * response body as a string. The app ID, key and device UUID come from the caller rather than from
 * stored configuration. There is no connectivity check and no response cache. An error status, a
 * response signature that does not verify, or any exception all yield an empty string, so callers
 * must treat "" as no credentials.
 */
package com.rallalin.customorder.ane.logic.get;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

/**
 * AWS API用クレデンシャル取得の処理を実装したクラスです。
 *
 */
public class GetCredentialsLogic extends CommonLogic {

    /*
     * 処理
     */
    public String proc(String appId, String appKey, String uuid) {

        String oRes;

        try {
            String timestamp, signature;

            String subpath = "/aws/credentials";
            //HTTPクライアントの作成
            SDKHttpClient objAPIGetRequest = new SDKHttpClient();
            objAPIGetRequest.setSReqMethod("GET");

            //URIの作成
            objAPIGetRequest.setSUrl(SDKHttpClient.getRestApiDomain() + subpath);

            // One timestamp feeds both the signature and the headers, so the server sees a
            // matching pair.
            timestamp = createTimestamp();
            String contentType = "application/json";
            signature = SDKSign.signRequest("GET",
                    SDKHttpClient.getRestApiFqdn(), subpath, timestamp,
                    contentType, "", appId, appKey);

            //リクエストヘッダーのセット
            objAPIGetRequest.addMapRequestHttpHeaders(appId, timestamp, signature, uuid);
            int nStatusCode = objAPIGetRequest.procCallOut();

            if ( getStatus(nStatusCode) != STATUSCODE_SUCCESS) {

                oRes = "";
            }
            else {
                //レスポンス情報を用いた署名検証
                boolean signatureCheck = checkResponseSignature(Integer.toString(nStatusCode), objAPIGetRequest.getSResBody(),
                        objAPIGetRequest.getMapResponseHttpHeaders(), appId, appKey);

                if ( !signatureCheck ) {
                    SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
                    oRes = "";
                }
                else {
                    // The body is returned unparsed, and reading its JSON is left to the caller.
                    oRes = objAPIGetRequest.getSResBody();
                }

            }

        }
        catch(Exception e) {
            SDKLogger.error(e.getMessage(), e);
            oRes = "";
        }

        return oRes;
    }
}
