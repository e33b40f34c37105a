/*
 * Fetches patterns from the REST API with a query built from patternIds, and falls back to a
 * per-query local cache. proc checks connectivity and returns an offline error when there is none,
 * while procAsync takes the parameters as a JSON string and skips that check. Both go through
 * callApi, which builds /patterns plus the query, then signs and sends the GET. It caches a
 * verified body under getPatterns plus that endpoint. On a failed call or a bad signature it reads
 * the entry for the same endpoint. createResponse converts the body into a success or error
 * result.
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
 * Declares no fields; all request state lives in local variables of callApi.
 */
public class GetPatternsLogic extends CommonLogic {

  /**
   * パターン取得処理を行う
   * @param param
   *            Parameter
   * @return json object
   */
  public JSONObject proc(JSONObject param) {

    FREContext context = JINSCustomOrderContext.getInstance();

    JSONObject response = null;

    try {
      NetworkUtil nu = new NetworkUtilImpl(context.getActivity().getApplicationContext());

      if (nu.isConnected(context.getActivity().getApplicationContext())) {
        // === Call API ===
        response = callApi(param);
      } else {
        // オフライン時の処理
        response = createErrorResponse(PlistUtil.getString("message.common.offline"));
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getPatterns.error"));
    }

    return response;
  }

  /**
   * パターン取得処理を非同期で行う
   * @param paramString
   *            Parameter (JSON文字列)
   * @return json object
   */
  public JSONObject procAsync(String paramString) {

    JSONObject response = null;

    try {
      // A string that is not valid JSON throws here and ends in the generic getPatterns error
      // result.
      JSONObject param = new JSONObject(paramString);

      // === Call API ===
      response = callApi(param);
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getPatterns.error"));
    }

    return response;
  }

  /**
   * API呼出（パターン取得処理）
   * @param param リクエストパラメータ
   * @return json response
   */
  private JSONObject callApi(JSONObject param) throws Exception {

    JSONObject response = null;

    // get config
    AppConf appConf = getAppConf();
    String uuid = getUuid();

    // create endpoint
    String queryParam = QueryParamUtil.createArrayQueryParam(param, "patternIds");
    // The query from createArrayQueryParam becomes part of the endpoint, so it is signed and is
    // also part of the cache key. Requests with different ids therefore keep separate cache
    // entries.
    String endpoint = "/patterns" + queryParam;

    // create http client
    SDKHttpClient sdkHttpClient = new SDKHttpClient();
    sdkHttpClient.setSReqMethod("GET");
    String targetUrl = SDKHttpClient.getRestApiDomain() + endpoint;
    sdkHttpClient.setSUrl(targetUrl);

    // create timestamp
    String timestamp = createTimestamp();

    String urlPath = SDKHttpClient.getRestApiFqdn();
    // The signature covers the endpoint with its query and an empty body, and it uses the
    // timestamp sent in the header.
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

    // On a non-success status the cache entry for this exact endpoint is read. A query that was
    // never answered before yields the blank response.
    if (getStatus(status) != STATUSCODE_SUCCESS) {
      // ローカルストレージ読み込み
      response = createResponseLocalStorage(endpoint);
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
        // A body that fails verification is logged and dropped, not cached.
        response = createResponseLocalStorage(endpoint);
      } else {
        // --- save cache ---
        saveResponseCache(
            "getPatterns" + endpoint,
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
      // An errorCode field turns even a cached body into an API error result.
      if (resultJson.has("errorCode") == false) {
        response = createSuccessResponse(resultJson);
      } else {
        response = parseApiErrorResponse(result);
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getPatterns.error"));
    }

    return response;
  }

  /**
   * レスポンス生成<br>
   * ローカルストレージからの読み込み時
   * @param endpoint キャッシュのキーとなるエンドポイント
   * @return json object
   */
  private JSONObject createResponseLocalStorage(String endpoint) {

    JSONObject response = null;

    try {
      // --- read cache ---
      ResponseCache responseCache = getResponseCache("getPatterns" + endpoint);

      // With no entry for this endpoint, BLANK_RESPONSE is converted through the same path as a
      // real body.
      if (responseCache == null) {
        // キャッシュがない場合、空データ0を出力する
        response = createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);

      } else {
        // create response
        response = createResponse(responseCache.getJson());
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getPatterns.error"));
    }

    return response;
  }
}
