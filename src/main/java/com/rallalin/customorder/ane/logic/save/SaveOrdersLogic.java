/*
 * Submits an order by forwarding the caller's JSON as a signed POST to /orders and returns the
 * outcome as JSON. The request is parsed and re-serialized, signed with the app id, key and a
 * fresh timestamp, and sent; the response then passes a status check, a response signature check
 * and an errorCode check, in that order. Each failure, and any exception, yields an error response
 * with the save-order message.
 */
package com.rallalin.customorder.ane.logic.save;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

import org.json.JSONObject;

public class SaveOrdersLogic extends CommonLogic {

    public JSONObject proc(String paramString) {
        try {
            // Parsing first sends malformed input to the catch before any request is built; the
            // re-serialized string, not the original text, is what gets signed and sent.
            JSONObject param = new JSONObject(paramString);

            AppConf appConf = this.getAppConf();
            String uuid = this.getUuid();

            String endPoint = "/orders";

            SDKHttpClient client = new SDKHttpClient();
            client.setSReqMethod("POST");
            client.setSUrl(SDKHttpClient.getRestApiDomain() + endPoint);

            String timestamp = this.createTimestamp();

            String jsonStr = param.toString();

            String reqSignature = SDKSign.signRequest(
                    "POST",
                    SDKHttpClient.getRestApiFqdn(),
                    endPoint,
                    timestamp,
                    "application/json",
                    jsonStr,
                    appConf.getAppId(),
                    appConf.getAppKey());

            client.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, reqSignature, uuid);
            client.setSBody(jsonStr);

            int sc = client.procCallOut();

            // Error statuses return the parsed API error without checking the response signature.
            if (this.getStatus(sc) != STATUSCODE_SUCCESS) {
                return this.parseApiErrorResponse(client.getSResBody());
            }

            if (!checkResponseSignature(
                    Integer.toString(sc),
                    client.getSResBody(),
                    client.getMapResponseHttpHeaders(),
                    appConf.getAppId(),
                    appConf.getAppKey())) {

                SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));

                return this.createErrorResponse(PlistUtil.getString("message.saveOrders.error"));
            }

            return this.createResponse(client.getSResBody());
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);

            return this.createErrorResponse(PlistUtil.getString("message.saveOrders.error"));
        }
    }

    private JSONObject createResponse(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // A success status can still carry errorCode, which is then handed to
            // parseApiErrorResponse.
            if (!json.has("errorCode")) {
                return this.createSuccessResponse(json);
            }

            return this.parseApiErrorResponse(jsonStr);
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);

            return this.createErrorResponse(PlistUtil.getString("message.saveOrders.error"));
        }
    }

}
