/*
 * Updates the current user's record with a signed PUT to /users/{uuid}, sending the caller's JSON
 * string unchanged. proc returns the raw status code, or STATUSCODE_FAIL on a signature mismatch
 * or exception, and leaves either the response body or an error message on the base class for the
 * caller. validation only checks that a user object is present.
 */
package com.rallalin.customorder.ane.logic.save;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SaveUserLogic extends CommonLogic {

    public int proc(String param) {
        try {
            AppConf appConf = this.getAppConf();
            String uuid = this.getUuid();

            String endPoint = "/users/" + uuid;

            SDKHttpClient client = new SDKHttpClient();
            client.setSReqMethod("PUT");
            client.setSUrl(SDKHttpClient.getRestApiDomain() + endPoint);

            String timestamp = this.createTimestamp();

            // The string is not parsed, so it is signed and sent exactly as received, and
            // malformed JSON reaches the API as is.
            String jsonStr = param;

            String reqSignature = SDKSign.signRequest(
                    "PUT",
                    SDKHttpClient.getRestApiFqdn(),
                    endPoint,
                    timestamp,
                    "application/json",
                    jsonStr,
                    appConf.getAppId(),
                    appConf.getAppKey());

            // The timestamp and signature passed here must be the ones just used for signing, so
            // both are computed once and reused.
            client.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, reqSignature, uuid);
            client.setSBody(jsonStr);

            int rc = client.procCallOut();

            // Only success responses are signature-checked; on a mismatch the body is not stored
            // and STATUSCODE_FAIL replaces the code.
            if (this.getStatus(rc) == STATUSCODE_SUCCESS) {
                if (!checkResponseSignature(
                        Integer.toString(rc),
                        client.getSResBody(),
                        client.getMapResponseHttpHeaders(),
                        appConf.getAppId(),
                        appConf.getAppKey())) {

                    SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
                    this.setMessage(PlistUtil.getString("message.saveUser.error"));

                    rc = STATUSCODE_FAIL;
                    return rc;
                } else {
                    this.setJsonStr(client.getSResBody());
                }
            } else {
                // Error bodies are stored too, and the API's own code is returned.
                this.setJsonStr(client.getSResBody());
            }
            return rc;
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            this.setMessage(PlistUtil.getString("message.saveUser.error"));
            return STATUSCODE_FAIL;
        }
    }

    public Map<String, String> validation(JSONObject param) throws Exception {
        Map<String, String> messages = new HashMap<String, String>();
        // Nothing inside the user object is checked here.
        this.validationObject("user", param, messages, null);
        return messages;
    }

}
