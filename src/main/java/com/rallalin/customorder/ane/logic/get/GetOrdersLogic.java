/*
 * Loads one order by its id from the REST API, checks the response signature and keeps a per-order
 * copy of each verified body in the local response cache. proc reads order.orderId from param and
 * signs a GET for that order. On a failed call or a bad signature it reads that order's cache
 * entry instead. When the device is offline it returns an offline error without reading the cache.
 * createResponse converts a body into a success or error result. validation checks the shape of
 * param on its own, so a caller can reject bad input before calling proc.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * オーダー取得ロジック
 */
public class GetOrdersLogic extends CommonLogic {

  /**
   * オーダー取得処理を行う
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
        // get config
        AppConf appConf = getAppConf();
        // The uuid is not part of this endpoint; it goes only into the request headers.
        String uuid = getUuid();

        // create endpoint
        String orderId = param.getJSONObject("order").getString("orderId");
        // orderId is appended to the path as given. For orderId "A1" the endpoint is /orders/A1
        // and the cache key is getOrders/orders/A1.
        String endpoint = "/orders/" + orderId;

        // create http client
        SDKHttpClient sdkHttpClient = new SDKHttpClient();
        sdkHttpClient.setSReqMethod("GET");
        String targetUrl = SDKHttpClient.getRestApiDomain() + endpoint;
        sdkHttpClient.setSUrl(targetUrl);

        // create timestamp
        String timestamp = createTimestamp();

        String urlPath = SDKHttpClient.getRestApiFqdn();
        // The signature covers the endpoint path and an empty body. It uses the same timestamp
        // that is later placed in the header, so both must come from the one createTimestamp call.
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

        // Any non-zero status falls back to the cached response for this order instead of
        // surfacing the API error.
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
          // A body that fails signature verification is not cached; the order's last verified copy
          // is used.
          if (signatureResult == false) {
            SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
            response = createResponseLocalStorage(endpoint);
          } else {
            // --- save cache ---
            saveResponseCache(
                "getOrders" + endpoint,
                sdkHttpClient.getSResBody(),
                sdkHttpClient.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));

            // create response
            response = createResponse(sdkHttpClient.getSResBody());
          }
        }
      } else {
        // オフライン時の処理
        response = createErrorResponse(PlistUtil.getString("message.common.offline"));
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      // Also reached when param has no order object or no orderId, because getJSONObject and
      // getString throw in that case.
      response = createErrorResponse(PlistUtil.getString("message.getOrders.error"));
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
      // An errorCode field marks an API error, even in a cached or blank body.
      if (resultJson.has("errorCode") == false) {
        response = createSuccessResponse(resultJson);
      } else {
        response = parseApiErrorResponse(result);
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getOrders.error"));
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
      ResponseCache responseCache = getResponseCache("getOrders" + endpoint);

      // When this order has no cached copy, BLANK_RESPONSE goes through createResponse instead of
      // producing an error result.
      if (responseCache == null) {
        // キャッシュがない場合、空データ0を出力する
        response = createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);

      } else {
        // create response
        response = createResponse(responseCache.getJson());
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getOrders.error"));
    }

    return response;
  }

  /**
   * 共通パラメータ入力チェック.
   * @param param
   *            as3側から送信されたパラメータ
   * @return メッセージ
   * @throws Exception
   *             例外
   */
  public Map<String, String> validation(JSONObject param) throws Exception {

    // Each shared validation helper below adds its messages to this map, and the caller receives
    // the whole map.
    Map<String, String> messages = new HashMap<String, String>();

    JSONObject prop = null;

    // order[object]
    String propName = "order";
    // The parent name is null because order sits at the top level of param.
    validationObject(propName, param, messages, null);

    // チェック対象が正常な型ではない場合は、以降のチェック処理スキップ
    if (messages.isEmpty()) {
      // If getJSONObject still fails, an empty object takes its place, so the orderId check below
      // still runs instead of this method throwing.
      try {
        prop = param.getJSONObject(propName);
      } catch (Exception ex) {
        prop = new JSONObject();
        SDKLogger.error(ex.getMessage(), ex);
      }

      // order.orderId[string]
      propName = "orderId";
      // The last argument names the parent object, order, for the check on orderId.
      validationString(propName, prop, messages, "order");
    }

    return messages;
  }

}
