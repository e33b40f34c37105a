/*
 * Sends a signed DELETE for a gallery's likes resource and returns the result as a JSON response.
 * Unlike the other delete logics here, proc runs its own validation first and returns a validation
 * error response before any request is built. After a success status with a matching response
 * signature, the body goes to createResponse, which still checks it for an "errorCode" field. Any
 * exception along the way, including unparseable JSON input or output, yields the generic
 * favorite-gallery delete error.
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
 * お気に入りギャラリー削除
 */
public class DeleteMyFavoriteGalleryLogic extends CommonLogic {

  public JSONObject proc(String sStJson) {

    JSONObject response = null;

    try {

      // リクエストのJSONを作成
      JSONObject jsonObject = new JSONObject(sStJson);

      // validation declares throws Exception, so a failure inside it lands in the catch below and
      // produces the generic error rather than field messages.
      Map<String, String> message = validation(jsonObject);

      if (!message.isEmpty()) {
        response = createValidationErrorResponse(message);
        return response;
      }

      AppConf appConf = getAppConf();
      String sStUuid = getUuid();

      // リクエスト情報を作成
      String reqBody = "";
      JSONObject galleryJson = jsonObject.getJSONObject("gallery");
      String galleryId = galleryJson.getString("galleryId");
      // Example: galleryId "42" gives "/galleries/42/likes". The path carries no user id, so the
      // UUID travels only in the headers added below.
      String sResource = "/galleries/"+ galleryId +"/likes";

      String httpMethod = "DELETE";
      SDKHttpClient httpClient = new SDKHttpClient();
      httpClient.setSReqMethod(httpMethod);
      httpClient.setSUrl(SDKHttpClient.getRestApiDomain()+sResource);

      String sTimestamp = createTimestamp();
      // The empty reqBody is what gets signed, so this request must be sent without a body to
      // match.
      String sSignature = SDKSign.signRequest(httpMethod,SDKHttpClient.getRestApiFqdn(),sResource,sTimestamp,"application/json",reqBody,appConf.getAppId(),appConf.getAppKey());

      httpClient.addMapRequestHttpHeaders(appConf.getAppId(),sTimestamp,sSignature,sStUuid);

      // リクエスト送信を実行
      int status = httpClient.procCallOut();

      // エラーの場合はAPIのエラーを返す
      if( getStatus(status) != STATUSCODE_SUCCESS ){
        response =  parseApiErrorResponse(httpClient.getSResBody());

      // 署名のチェックに失敗した場合はメッセージを返す
      } else if (!checkResponseSignature(Integer.toString(status),httpClient.getSResBody(),httpClient.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey())) {
        SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
        response = createErrorResponse(PlistUtil.getString("message.deleteMyFavoriteGallery.error"));

      // 成功した場合は成功を返す
      } else {
        // A success status alone does not count as success here; the body content decides the
        // outcome in createResponse.
        response = createResponse(httpClient.getSResBody());
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.deleteMyFavoriteGallery.error"));
    }

    return response;
  }

  /**
   * Turns the body of a success-status response into the returned JSON. A body containing
   * "errorCode" is reported as an API error, and any other body is wrapped by
   * createSuccessResponse. An empty or non-JSON body makes the JSONObject constructor throw, which
   * gives the generic error.
   */
  private JSONObject createResponse(String sStResBody) {

    JSONObject response;

    try {
      JSONObject resJSON = new JSONObject(sStResBody);

      if (resJSON.has("errorCode")) {
        response = parseApiErrorResponse(sStResBody);
      } else {
        response = createSuccessResponse(resJSON);
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.deleteMyFavoriteGallery.error"));
    }

    return response;
  }

  /**
   * validation
   */
  public Map<String, String> validation(JSONObject param) throws Exception {

    Map<String, String> message = new HashMap<String, String>();

    validationObject("gallery", param, message, null);

    if (message.isEmpty()) {

      // Starting from an empty object means validationString receives that object, not null, when
      // the gallery lookup throws.
      JSONObject gallery = new JSONObject();
      try {
        gallery = param.getJSONObject("gallery");
      } catch (Exception e) {
        SDKLogger.error(e.getMessage(), e);
      }

      validationString("galleryId", gallery, message, "gallery");
    }

    return message;
  }
}
