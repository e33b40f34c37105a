/*
 * Fetches the current user's design list from the REST API, or from the local response cache when
 * the device is offline or a response fails its signature check. proc builds a signed GET request
 * for the user's designs and sends it. On a verified success it stores the raw body under the
 * single key getMyDesigns and then turns it into a result. An API failure is parsed into an error
 * result instead. createResponse turns any body, live or cached, into a success or error result,
 * and createResponseLocalStorage supplies it with the cached or blank body.
 */
package com.rallalin.customorder.ane.logic.get;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.JINSCustomOrderConstant;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.QueryParamUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.dao.ResponseCache;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.path.android.jobqueue.network.NetworkUtil;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import org.json.JSONObject;

/**
 * マイデザインリスト取得ロジック
 */
public class GetMyDesignsLogic extends CommonLogic {

  /**
   * マイデザインリスト取得処理を行う
   * @param param
   *            Parameter
   * @return json object
   */
  public JSONObject proc(JSONObject param) {

    // The FRE context's activity supplies the Android application context that the connectivity
    // check needs.
    FREContext context = JINSCustomOrderContext.getInstance();

    JSONObject response = null;

    try {
      NetworkUtil nu = new NetworkUtilImpl(context.getActivity().getApplicationContext());

      if (nu.isConnected(context.getActivity().getApplicationContext())) {
        // === Call API ===
        // get config
        AppConf appConf = getAppConf();
        // The uuid forms part of the endpoint path and is also sent in the request headers below.
        String uuid = getUuid();

        // create endpoint
        String queryParam = QueryParamUtil.createNextKey(param);
        // The query from createNextKey is part of the endpoint, so it is signed. The cache key
        // below leaves it out, so every query shares one cache entry.
        String endpoint = "/users/" + uuid + "/mydesigns" + queryParam;

        // create http client
        SDKHttpClient sdkHttpClient = new SDKHttpClient();
        sdkHttpClient.setSReqMethod("GET");
        String targetUrl = SDKHttpClient.getRestApiDomain() + endpoint;
        sdkHttpClient.setSUrl(targetUrl);

        // create timestamp
        String timestamp = createTimestamp();

        String urlPath = SDKHttpClient.getRestApiFqdn();
        // Here the signed body is the JSON text of param. The signed timestamp is the same value
        // sent in the header below, so both must come from the single createTimestamp call above.
        String authorization = SDKSign.signRequest(
            "GET",
            urlPath,
            endpoint,
            timestamp,
            "application/json",
            param.toString(),
            appConf.getAppId(),
            appConf.getAppKey());

        // set header
        sdkHttpClient.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, authorization, uuid);

        // === create response ===
        // call api
        int status = sdkHttpClient.procCallOut();

        // When the status is not a success, the API's error body is parsed and returned, and the
        // cache is not read.
        if (getStatus(status) != STATUSCODE_SUCCESS) {
          // API Error
          response = parseApiErrorResponse(sdkHttpClient.getSResBody());
        } else {
          // === check response signature ===
          boolean signatureResult = checkResponseSignature(
              Integer.toString(status),
              sdkHttpClient.getSResBody(),
              sdkHttpClient.getMapResponseHttpHeaders(),
              appConf.getAppId(),
              appConf.getAppKey());
          if (signatureResult == false) {
            SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
            // A body whose signature does not match is neither cached nor returned; the last
            // cached list is used instead.
            response = createResponseLocalStorage();
          } else {
            // --- save cache ---
            saveResponseCache(
                "getMyDesigns",
                sdkHttpClient.getSResBody(),
                sdkHttpClient.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));

            // create response
            response = createResponse(sdkHttpClient.getSResBody());
          }
        }
      } else {
        // オフライン時の処理
        response = createResponseLocalStorage();
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      // Any exception, such as a missing activity or a failed signing, ends in the generic
      // getMyDesigns error result.
      response = createErrorResponse(PlistUtil.getString("message.getMyDesigns.error"));
    }

    return response;
  }

  /**
   * レスポンス生成<br>
   * 正常時
   * @param result Result
   * @return json object
   */
  private JSONObject createResponse(String result) {

    JSONObject response = null;

    try {
      JSONObject resultJson = new JSONObject(result);
      // A body that parses but carries errorCode is treated as an API error, even when it comes
      // from the cache or the blank response.
      if (resultJson.has("errorCode") == false) {
        response = createSuccessResponse(resultJson);
      } else {
        response = parseApiErrorResponse(result);
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getMyDesigns.error"));
    }

    return response;
  }

  /**
   * レスポンス生成<br>
   * ローカルストレージからの読み込み時
   * @return json object
   */
  private JSONObject createResponseLocalStorage() {

    JSONObject response = null;

    try {
      // --- read cache ---
      ResponseCache responseCache = getResponseCache("getMyDesigns");

      // With no cached entry, BLANK_RESPONSE goes through the same createResponse path, so the
      // caller gets that result rather than an error.
      if (responseCache == null) {
        // キャッシュがない場合、空データ0を出力する
        response = createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);

      } else {
        // create response

        response = createResponse(responseCache.getJson());
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getMyDesigns.error"));
    }

    return response;
  }
}
