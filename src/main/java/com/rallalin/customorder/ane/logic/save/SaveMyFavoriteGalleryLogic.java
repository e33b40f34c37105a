/*
 * Records a like for a gallery by sending a signed POST to /galleries/{galleryId}/likes and
 * returns the outcome as JSON. proc validates the request, builds the endpoint from
 * gallery.galleryId, signs the whole request JSON as the body and sends it. A non-success status,
 * a response signature mismatch, an errorCode in a success body, or any exception each ends in an
 * error response; only a signed, error-free body passes through createResponse as success.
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

public class SaveMyFavoriteGalleryLogic extends CommonLogic {

    public JSONObject proc(String paramString) {
        try {
            JSONObject param = new JSONObject(paramString);

            // Validation runs before any network call, so a missing gallery object or galleryId
            // returns the validation error without contacting the API.
            Map<String, String> message = this.validation(param);
            if (!message.isEmpty()) {
                // バリデーションエラー
                return this.createValidationErrorResponse(message);
            }

            AppConf appConf = this.getAppConf();
            String uuid = this.getUuid();

            String galleryId = param.getJSONObject("gallery").getString("galleryId");

            String endPoint = "/galleries/"
                    + galleryId
                    + "/likes";

            SDKHttpClient client = new SDKHttpClient();
            client.setSReqMethod("POST");
            client.setSUrl(SDKHttpClient.getRestApiDomain() + endPoint);

            String timestamp = this.createTimestamp();

            // The whole parsed request, gallery object included, becomes the body, and this same
            // string is both signed and sent.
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

            // Error statuses skip the signature check and are parsed from the API's error body.
            if (this.getStatus(sc) != STATUSCODE_SUCCESS) {
                return this.parseApiErrorResponse(client.getSResBody());
            }

            // The response signature is verified over status code, body and headers before the
            // body is used.
            if (!checkResponseSignature(
                    Integer.toString(sc),
                    client.getSResBody(),
                    client.getMapResponseHttpHeaders(),
                    appConf.getAppId(),
                    appConf.getAppKey())) {

                SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));

                return this.createErrorResponse(PlistUtil.getString("message.saveMyFavoriteGallery.error"));
            }

            return this.createResponse(client.getSResBody());
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);

            return this.createErrorResponse(PlistUtil.getString("message.saveMyFavoriteGallery.error"));
        }
    }

    private JSONObject createResponse(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // A body carrying errorCode is treated as an API error even though the HTTP status was
            // success.
            if (!json.has("errorCode")) {
                return this.createSuccessResponse(json);
            }
            return this.parseApiErrorResponse(jsonStr);
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);

            return this.createErrorResponse(PlistUtil.getString("message.saveMyFavoriteGallery.error"));
        }
    }

    public Map<String, String> validation(JSONObject param) throws Exception {
        Map<String, String> messages = new HashMap<String, String>();
        this.validationObject("gallery", param, messages, null);
        if (messages.isEmpty()) {
            // An empty object is used if the lookup fails, so the galleryId check below still
            // runs.
            JSONObject gallery = new JSONObject();
            try {
                gallery = param.getJSONObject("gallery");
            } catch (Exception e) {
                SDKLogger.error(e.getMessage(), e);
            }

            this.validationString("galleryId", gallery, messages, "gallery");
        }

        return messages;
    }
}
