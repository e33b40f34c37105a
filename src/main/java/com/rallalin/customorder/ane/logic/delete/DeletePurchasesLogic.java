/*
 * Deletes one of the current user's purchases and returns the HTTP status as an int, keeping the
 * details in state held by CommonLogic. proc reads the purchase id from the given JSON string and
 * builds /users/{uuid}/purchases/{id} with the stored user UUID. It signs and sends a DELETE, then
 * stores either the response body through setJsonStr or an error message through setMessage.
 * validation checks for the "purchase" object and its "purchaseId" string.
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
 * 購入削除
 */
public class DeletePurchasesLogic extends CommonLogic {

  public int proc(String sStJson) {
    // The initial 0 is never returned, because it is overwritten by the call result or by
    // STATUSCODE_FAIL in the catch.
    int status = 0;
    try {

      AppConf appConf = getAppConf();
      String sStUuid = getUuid();

      // リクエストのJSONを作成
      JSONObject jsonObject = new JSONObject(sStJson);
      JSONObject purchaseJson = jsonObject.getJSONObject("purchase");

      String purchaseId = purchaseJson.getString("purchaseId");
      // Example: uuid "u1" with purchaseId "9" gives "/users/u1/purchases/9". The user comes from
      // getUuid, not from the request JSON.
      String sResource = "/users/" + sStUuid + "/purchases/" + purchaseId;

      // リクエスト情報を作成
      String httpMethod = "DELETE";
      SDKHttpClient httpClient = new SDKHttpClient();
      httpClient.setSReqMethod(httpMethod);
      httpClient.setSUrl(SDKHttpClient.getRestApiDomain()+sResource);

      String sTimestamp = createTimestamp();
      // signRequest signs no content for a DELETE, so this JSON is not part of the signature.
      String sReqJson = jsonObject.toString();
      String sSignature = SDKSign.signRequest(httpMethod,
          SDKHttpClient.getRestApiFqdn(),sResource,sTimestamp,
          "application/json",sReqJson,appConf.getAppId(),appConf.getAppKey());

      httpClient.addMapRequestHttpHeaders(appConf.getAppId(),sTimestamp,sSignature,sStUuid);

      // リクエスト送信を実行
      status = httpClient.procCallOut();

      // 署名のチェックに失敗した場合はメッセージを返す
      if (getStatus(status) == STATUSCODE_SUCCESS && !checkResponseSignature(Integer.toString(status),httpClient.getSResBody(),httpClient.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey())) {
        SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
        setMessage(PlistUtil.getString("message.deletePurchases.error"));
        // This turns a success with a bad signature into a failure, paired with the
        // purchase-delete message.
        status = STATUSCODE_FAIL;
      } else {
        setJsonStr(httpClient.getSResBody());
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      setMessage(PlistUtil.getString("message.deletePurchases.error"));
      // Malformed JSON, a missing "purchase" or "purchaseId", and call failures all return
      // STATUSCODE_FAIL with the same message.
      status = STATUSCODE_FAIL;
    }

    return status;
  }

  /**
   * validation
   */
  public Map<String, String> validation(JSONObject param) throws Exception {

    Map<String, String> message = new HashMap<String, String>();

    validationObject("purchase", param, message, null);

    if (message.isEmpty()) {

      // Starting from an empty object means validationString gets that object, not null, when the
      // purchase lookup throws.
      JSONObject purchase = new JSONObject();

      try {
        purchase = param.getJSONObject("purchase");
      } catch (Exception e) {
        SDKLogger.error(e.getMessage(), e);
      }

      validationString("purchaseId", purchase, message, "purchase");
    }
    return message;
  }
}
