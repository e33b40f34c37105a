/*
 * Deletes one of the current user's my-designs and returns the HTTP status as an int, leaving the
 * details in state held by CommonLogic. proc builds /users/{uuid}/mydesigns/{id} from the stored
 * user UUID and the id in the given JSON string. It then signs and sends a DELETE and stores
 * either the response body through setJsonStr or an error message through setMessage. The returned
 * status and the stored body or message belong together. validation checks for the "myDesign"
 * object and its "myDesignId" string.
 */
package com.rallalin.customorder.ane.logic.delete;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * マイデザイン削除
 */
public class DeleteMyDesignsLogic extends CommonLogic {

  public int proc(String sStJson) {
    // The initial 0 is never returned: it is replaced either by the call's result or by
    // STATUSCODE_FAIL in the catch.
    int status = 0;
    try {

      AppConf appConf = getAppConf();
      String sStUuid = getUuid();

      // リクエストのJSONを作成
      JSONObject jsonObject = new JSONObject(sStJson);
      JSONObject myDesignJson = jsonObject.getJSONObject("myDesign");

      String myDesignId = myDesignJson.getString("myDesignId");
      // The path is scoped by the UUID from getUuid, not by anything in the request. Example: uuid
      // "u1" with id "7" gives "/users/u1/mydesigns/7".
      String sResource = "/users/" + sStUuid + "/mydesigns/" + myDesignId;

      String httpMethod = "DELETE";
      SDKHttpClient httpClient = new SDKHttpClient();
      httpClient.setSReqMethod(httpMethod);
      httpClient.setSUrl(SDKHttpClient.getRestApiDomain()+sResource);

      String sTimestamp = createTimestamp();
      // signRequest signs no content for a DELETE, so this JSON is not part of the signature.
      String sReqJson = jsonObject.toString();
      String sSignature = SDKSign.signRequest(httpMethod,SDKHttpClient.getRestApiFqdn(),sResource,sTimestamp,"application/json",sReqJson,appConf.getAppId(),appConf.getAppKey());

      httpClient.addMapRequestHttpHeaders(appConf.getAppId(),sTimestamp,sSignature,sStUuid);

      // リクエスト送信を実行
      status = httpClient.procCallOut();

      // 署名のチェックに失敗した場合はメッセージを返す
      if (getStatus(status) == STATUSCODE_SUCCESS && !checkResponseSignature(Integer.toString(status),httpClient.getSResBody(),httpClient.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey())) {
        SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
        setMessage(PlistUtil.getString("message.deleteMyDesigns.error"));
        // This replaces the success status, so a response with a mismatched signature is reported
        // as a failure.
        status = STATUSCODE_FAIL;
      } else {
        setJsonStr(httpClient.getSResBody());
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      setMessage(PlistUtil.getString("message.deleteMyDesigns.error"));
      status = STATUSCODE_FAIL;
    }

    return status;
  }

  /**
   * validation
   */
  public Map<String, String> validation(JSONObject param) throws Exception {

    Map<String, String> message = new HashMap<String, String>();

    validationObject("myDesign", param, message, null);

    if (message.isEmpty()) {

      JSONObject myDesign = null;

      try {
        // If this lookup throws, myDesign stays null and is passed as null to validationString.
        myDesign = param.getJSONObject("myDesign");
      } catch (Exception e) {
        SDKLogger.error(e.getMessage(), e);
      }

      validationString("myDesignId", myDesign, message, "myDesign");
    }
    return message;
  }
}
