/*
 * Fetches the pattern stamp validation data from the fixed /psvalidations endpoint and falls back
 * to a local cache. proc checks connectivity first and returns an offline error when there is
 * none, while procAsync calls the API directly without that check. callApi signs and sends the GET
 * and stores a verified body under the single key getPatternStampValidations. On a failed call or
 * a bad signature it returns that cached copy instead. createResponse turns either body into a
 * success or error result.
 */
package com.rallalin.customorder.ane.logic.get;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.JINSCustomOrderConstant;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.dao.ResponseCache;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.path.android.jobqueue.network.NetworkUtil;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import org.json.JSONObject;

/**
 * Declares no fields of its own; each callApi call creates its own SDKHttpClient.
 */
public class GetPatternStampValidationsLogic extends CommonLogic {

  /**
   * パターンスタンプバリデーション取得処理を行う
   * @return json object
   */
  public JSONObject proc() {

    FREContext context = JINSCustomOrderContext.getInstance();

    JSONObject response = null;

    try {
      NetworkUtil nu = new NetworkUtilImpl(context.getActivity().getApplicationContext());

      if (nu.isConnected(context.getActivity().getApplicationContext())) {
        // === Call API ===
        response = callApi();
      } else {
        // オフライン時の処理
        response = createErrorResponse(PlistUtil.getString("message.common.offline"));
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getPatternStampValidations.error"));
    }

    return response;
  }

  /**
   * パターンスタンプバリデーション取得処理を非同期で行う
   * @return json object
   */
  public JSONObject procAsync() {

    JSONObject response = null;

    // There is no connectivity check here. When offline, the outcome depends on how procCallOut
    // fails: a non-success status leads to the cache, and an exception leads to the generic error
    // result.
    try {
      // === Call API ===
      response = callApi();
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getPatternStampValidations.error"));
    }

    return response;
  }

  /**
   * API呼出
   * @return json response
   */
  private JSONObject callApi() throws Exception {

    JSONObject response = null;

    // get config
    AppConf appConf = getAppConf();
    // The uuid is sent only in the headers; the endpoint does not contain it.
    String uuid = getUuid();

    // create endpoint
    String endpoint = "/psvalidations";

    // create http client
    SDKHttpClient sdkHttpClient = new SDKHttpClient();
    sdkHttpClient.setSReqMethod("GET");
    String targetUrl = SDKHttpClient.getRestApiDomain() + endpoint;
    sdkHttpClient.setSUrl(targetUrl);

    // create timestamp
    String timestamp = createTimestamp();

    String urlPath = SDKHttpClient.getRestApiFqdn();
    // The signature covers the fixed endpoint and an empty body. It uses the same timestamp that
    // goes into the header, so the two must not be created separately.
    String authorization = SDKSign.signRequest(
        "GET",
        urlPath,
        endpoint,
        timestamp,
        "application/json",
        "",
        appConf.getAppId(),
        appConf.getAppKey());

    // set header
    sdkHttpClient.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, authorization, uuid);

    // === create response ===
    // call api
    int status = sdkHttpClient.procCallOut();

    // A failed call returns the cached copy here, whereas proc returns an offline error when there
    // is no connection at all.
    if (getStatus(status) != STATUSCODE_SUCCESS) {
      // ローカルストレージ読み込み
      response = createResponseLocalStorage();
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
        // A body that fails verification is not cached, so the last verified copy stays in place.
        response = createResponseLocalStorage();
      } else {
        // --- save cache ---
        saveResponseCache(
            "getPatternStampValidations",
            sdkHttpClient.getSResBody(),
            sdkHttpClient.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));

        // create response
        response = createResponse(sdkHttpClient.getSResBody());
      }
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
      // A body with errorCode is returned as an API error, whether it came from the API or from
      // the cache.
      if (resultJson.has("errorCode") == false) {
        response = createSuccessResponse(resultJson);
      } else {
        response = parseApiErrorResponse(result);
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getPatternStampValidations.error"));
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
      ResponseCache responseCache = getResponseCache("getPatternStampValidations");

      // With nothing cached, BLANK_RESPONSE is converted as if it were a response body.
      if (responseCache == null) {
        // キャッシュがない場合、空データ0を出力する
        response = createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);

      } else {
        // create response
        response = createResponse(responseCache.getJson());
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getPatternStampValidations.error"));
    }

    return response;
  }
}
