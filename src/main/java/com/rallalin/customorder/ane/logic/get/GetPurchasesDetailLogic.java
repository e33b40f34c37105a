/*
 * Fetches one purchase of the current user: validation checks that the parameter holds a purchase
 * object with a purchaseId string, and proc builds /users/{uuid}/purchases/{purchaseId} from the
 * device UUID and that id, sends a signed GET and verifies the response. There is no cache
 * fallback: a non-success status is parsed as an API error and a failed signature gives the
 * getPurchasesDetail error. A verified body is cached under "getPurchasesDetail" and returned
 * whole unless it carries errorCode.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * [取得] JSのget.purchasesDetailメソッドロジッククラス
 */
public class GetPurchasesDetailLogic extends CommonLogic {

  /**
   * 処理を実行します。
   * 
   * @param param
   *            JS側から渡されるARGV
   * @return 実行結果JSONObject
   */
  public JSONObject proc(JSONObject param) {
    JSONObject result;
    FREContext context = JINSCustomOrderContext.getInstance();
    try {
      NetworkUtil networkUtil = new NetworkUtilImpl(context.getActivity().getApplicationContext());
      if (!networkUtil.isConnected(context.getActivity().getApplicationContext())) {
        result = this.createErrorResponse(PlistUtil.getString("message.common.offline"));
        return result;
      }
      final AppConf CONF = this.getAppConf();
      // The UUID is used both in the path and in the request headers.
      final String UUID = this.getUuid();

      JSONObject purchase = param.getJSONObject("purchase");
      // purchaseId is appended unchanged, so UUID "U" and id "42" give "/users/U/purchases/42"; a
      // missing purchase or purchaseId throws into the catch below.
      final String END_POINT = "/users/" + UUID + "/purchases/"
          + purchase.getString("purchaseId");

      SDKHttpClient httpClient = new SDKHttpClient();
      httpClient.setSReqMethod("GET");
      httpClient.setSUrl(SDKHttpClient.getRestApiDomain() + END_POINT);

      String body = "";
      String timestamp = this.createTimestamp();
      String sign = SDKSign.signRequest("GET",
          SDKHttpClient.getRestApiFqdn(), END_POINT, timestamp,
          "application/json", body, CONF.getAppId(), CONF.getAppKey());

      httpClient.addMapRequestHttpHeaders(CONF.getAppId(), timestamp, sign, UUID);
      int status = httpClient.procCallOut();

      // Any status other than success is parsed as an API error from the response body, without a
      // cache fallback.
      if (this.getStatus(status) != STATUSCODE_SUCCESS) {
        result = this.parseApiErrorResponse(httpClient.getSResBody());
        return result;
      }

      // 受信データの署名チェックを行い、問題なければ成功とする
      boolean isCheck = this.checkResponseSignature(Integer.toString(status),
          httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders(),
          CONF.getAppId(), CONF.getAppKey());
      if (!isCheck) {
        SDKLogger.error(PlistUtil
            .getString("message.common.signatureNotEqual"));
        result = this.createErrorResponse(PlistUtil
            .getString("message.getPurchasesDetail.error"));
        return result;
      }
      // The cache key is fixed and does not include the purchaseId.
      this.saveResponseCache("getPurchasesDetail", httpClient.getSResBody(),
          httpClient.getMapResponseHttpHeaders().get(
              "X-JINSPAINT-Timestamp"));
      result = this.createResponse(httpClient.getSResBody());
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      result = this.createErrorResponse(PlistUtil
          .getString("message.getPurchasesDetail.error"));
    }
    return result;
  }

  private JSONObject createResponse(String responseBody) {
    JSONObject result;
    try {
      JSONObject responseObj = new JSONObject(responseBody);
      // errorCodeがある場合、エラー
      if (responseObj.has("errorCode")) {
        result = this.parseApiErrorResponse(responseBody);
      } else {
        result = this.createSuccessResponse(responseObj);
      }
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      result = this.createErrorResponse(PlistUtil
          .getString("message.getPurchasesDetail.error"));
    }
    return result;
  }

  /**
   * Returns the collected errors, empty when the parameter is valid. If the purchase object itself
   * fails validation, the method returns at once so purchaseId is never checked against an object
   * that is absent.
   */
  public Map<String, String> validation(JSONObject param) throws Exception {
    Map<String, String> errors = new HashMap<String, String>();
    String parentKey = "purchase";
    this.validationObject(parentKey, param, errors, null);
    if (!errors.isEmpty()) {
      return errors;
    }

    // Starts as an empty object, so if getJSONObject throws, validationString still receives a
    // non-null object and reports purchaseId under its own rules.
    JSONObject obj = new JSONObject();
    try {
      obj = param.getJSONObject("purchase");
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
    }

    String key = "purchaseId";
    // parentKey is passed as the parent name so that errors for purchaseId are reported under
    // purchase.
    this.validationString(key, obj, errors, parentKey);

    return errors;
  }

}
