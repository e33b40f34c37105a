/*
 * Deletes one order through the REST API and returns the outcome as a JSON response object. proc
 * checks network connectivity, reads the order id from the parameter and builds /orders/{id}. It
 * signs the request over an empty body with the app id, app key and a timestamp, then sends it.
 * The status and response signature choose between the API's error, a signature-mismatch error and
 * a plain success. validation, which proc does not call, checks for an "order" object with an
 * "orderId" string.
 */
package com.rallalin.customorder.ane.logic.delete;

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
 * 注文削除
 */
public class DeleteOrdersLogic extends CommonLogic {

  public JSONObject proc(JSONObject param) {

    JSONObject response = null;

    FREContext context = JINSCustomOrderContext.getInstance();
    // The offline check sits outside the try block, so an offline device returns the offline
    // message and no request is built.
    NetworkUtil networkUtil = new NetworkUtilImpl(context.getActivity().getApplicationContext());

    if (!networkUtil.isConnected(context.getActivity().getApplicationContext())) {
      response = createErrorResponse(PlistUtil.getString("message.common.offline"));
      return response;
    }

    try {

      AppConf appConf = getAppConf();
      String sStUuid = getUuid();

      // リクエストボディは空
      String reqBody = "";

      // リクエスト情報を作成
      JSONObject order = param.getJSONObject("order");
      String orderId = order.getString("orderId");
      // Example: orderId "1001" gives "/orders/1001". This string is used for both the URL and the
      // signature, so they must match.
      String sResource = "/orders/"+ orderId;

      String httpMethod = "DELETE";
      SDKHttpClient httpClient = new SDKHttpClient();
      httpClient.setSReqMethod(httpMethod);
      httpClient.setSUrl(SDKHttpClient.getRestApiDomain()+sResource);

      String sTimestamp = createTimestamp();
      // The signature covers the empty reqBody, so the request must go out without a body to
      // verify.
      String sSignature = SDKSign.signRequest(httpMethod,SDKHttpClient.getRestApiFqdn(),sResource,sTimestamp,"application/json",reqBody,appConf.getAppId(),appConf.getAppKey());

      httpClient.addMapRequestHttpHeaders(appConf.getAppId(),sTimestamp,sSignature,sStUuid);

      // リクエスト送信を実行
      int status = httpClient.procCallOut();

      // エラーの場合はAPIのエラーを返す
      if( getStatus(status) != STATUSCODE_SUCCESS ){
        // Any non-success status returns the API error parsed from the body, without checking the
        // response signature.
        response =  parseApiErrorResponse(httpClient.getSResBody());

      // 署名のチェックに失敗した場合はメッセージを返す
      } else if (!checkResponseSignature(Integer.toString(status),httpClient.getSResBody(),httpClient.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey())) {
        SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
        response = createErrorResponse(PlistUtil.getString("message.deleteOrders.error"));

      // 成功した場合は成功を返す
      } else {
        // A verified success returns a bare success response; the response body is not passed on.
        response =  createSuccessResponse();
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      // Missing "order" or "orderId" fields, signing failures and call failures all end here with
      // the same order-delete message.
      response = createErrorResponse(PlistUtil.getString("message.deleteOrders.error"));
    }
    return response;
  }

  /**
   * validation
   */
  public Map<String, String> validation(JSONObject param) throws Exception {

    Map<String, String> message = new HashMap<String, String>();

    validationObject("order", param, message, null);

    if (message.isEmpty()) {

      // If the lookup below throws, order stays null and is passed as null to validationString.
      JSONObject order = null;

      try {
        order = param.getJSONObject("order");
      } catch (Exception e) {
        SDKLogger.error(e.getMessage(), e);
      }

      validationString("orderId", order, message, "order");
    }
    return message;
  }
}
