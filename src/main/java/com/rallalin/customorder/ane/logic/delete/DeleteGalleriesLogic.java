/*
 * Deletes one gallery through the REST API and turns the outcome into a JSON response object. proc
 * first checks network connectivity, then reads the gallery id from the parameter and builds the
 * /galleries/{id} path. It signs the request with the app id, app key and a timestamp, sends it,
 * and sorts the result into an API error, a signature mismatch or a success. validation separately
 * checks for a "gallery" object holding a "galleryId" string; proc does not call it.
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
 * ギャラリー削除
 */
public class DeleteGalleriesLogic extends CommonLogic {

  public JSONObject proc(JSONObject param) {

    JSONObject response = null;

    FREContext context = JINSCustomOrderContext.getInstance();
    // Connectivity is checked before the try block, so an offline device gets the offline message
    // before any request is built.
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
      JSONObject gallery = param.getJSONObject("gallery");
      // A missing "gallery" object or "galleryId" makes getJSONObject or getString throw, and the
      // catch below turns that into the generic gallery-delete error.
      String galleryId = gallery.getString("galleryId");
      // Example: galleryId "42" gives "/galleries/42". The same resource string feeds both the URL
      // and the signature, so the two must stay identical.
      String sResource = "/galleries/"+ galleryId;

      String httpMethod = "DELETE";
      SDKHttpClient httpClient = new SDKHttpClient();
      httpClient.setSReqMethod(httpMethod);
      httpClient.setSUrl(SDKHttpClient.getRestApiDomain()+sResource);

      String sTimestamp = createTimestamp();
      // The empty reqBody is what gets signed, so sending a body with this request would break the
      // signature match.
      String sSignature = SDKSign.signRequest(httpMethod,SDKHttpClient.getRestApiFqdn(),sResource,sTimestamp,"application/json",reqBody,appConf.getAppId(),appConf.getAppKey());

      httpClient.addMapRequestHttpHeaders(appConf.getAppId(),sTimestamp,sSignature,sStUuid);

      // リクエスト送信を実行
      int status = httpClient.procCallOut();

      // エラーの場合はAPIのエラーを返す
      if( getStatus(status) != STATUSCODE_SUCCESS ){
        // A non-success status returns the API's own error parsed from the body, and the response
        // signature is not checked on this path.
        response =  parseApiErrorResponse(httpClient.getSResBody());

      // 署名のチェックに失敗した場合はメッセージを返す
      } else if (!checkResponseSignature(Integer.toString(status),httpClient.getSResBody(),httpClient.getMapResponseHttpHeaders(), appConf.getAppId(), appConf.getAppKey())) {
        SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
        response = createErrorResponse(PlistUtil.getString("message.deleteGalleries.error"));

      // 成功した場合は成功を返す
      } else {
        // On success nothing from the response body is returned to the caller.
        response =  createSuccessResponse();
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.deleteGalleries.error"));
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

      JSONObject gallery = new JSONObject();

      try {
        gallery = param.getJSONObject("gallery");
      } catch (Exception e) {
        SDKLogger.error(e.getMessage(), e);
      }

      // This runs only when the gallery object check passed. If reading the object still fails,
      // the empty JSONObject above is validated instead of null.
      validationString("galleryId", gallery, message, "gallery");
    }
    return message;
  }
}
