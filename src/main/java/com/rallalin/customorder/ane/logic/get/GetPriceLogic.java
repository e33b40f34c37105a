/*
 * Gets the price of an existing order for a chosen payment method. proc checks connectivity and
 * returns an offline error when there is none. procAsync takes the parameters as a JSON string and
 * skips that check. Both reach callApi, which reads order.orderId and order.payment, builds the
 * price endpoint with payment as a query parameter, and signs and sends the GET. On a failed call
 * or a bad signature it reads the cache entry for that same endpoint. createResponse converts the
 * body. validation checks seven string fields of order, more than callApi reads.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Fetches the price of an order for a payment method, verifying the response signature and caching
 * verified bodies under getPrice and the endpoint.
 */
public class GetPriceLogic extends CommonLogic {

  /**
   * 金額取得処理を行う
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
      response = createErrorResponse(PlistUtil.getString("message.getPrice.error"));
    }

    return response;
  }

  /**
   * 金額取得処理を非同期で行う
   * @param paramString
   *            Parameter (JSON文字列)
   * @return json object
   */
  public JSONObject procAsync(String paramString) {

    JSONObject response = null;

    try {
      // A string that is not valid JSON throws here and ends in the generic getPrice error result.
      JSONObject param = new JSONObject(paramString);

      // === Call API ===
      response = callApi(param);
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getPrice.error"));
    }

    return response;
  }

  /**
   * API呼出（金額取得処理）
   * @param param リクエストパラメータ
   * @return json response
   */
  private JSONObject callApi(JSONObject param) throws Exception {

    JSONObject response = null;

    // get config
    AppConf appConf = getAppConf();
    String uuid = getUuid();

    // create order param
    JSONObject orderParam = param.getJSONObject("order");

    // create endpoint
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    // getString throws when payment is missing, and that also ends in the generic getPrice error.
    params.add(new BasicNameValuePair("payment", orderParam.getString("payment")));
    // URLEncodedUtils.format joins the pairs as name=value using UTF-8 form encoding, so payment
    // "credit card" becomes payment=credit+card.
    String combinedParams = URLEncodedUtils.format(params, "UTF-8");

    String endpointTemp = "/orders/%s/price?%s";
    // Only the payment value is encoded, and orderId is inserted as given. For orderId "123" and
    // payment "card" the endpoint is /orders/123/price?payment=card and the cache key is
    // getPrice/orders/123/price?payment=card, so each pair of order and payment has its own entry.
    String endpoint = String.format(endpointTemp, orderParam.getString("orderId"), combinedParams);

    // create http client
    SDKHttpClient sdkHttpClient = new SDKHttpClient();
    sdkHttpClient.setSReqMethod("GET");
    String targetUrl = SDKHttpClient.getRestApiDomain() + endpoint;
    sdkHttpClient.setSUrl(targetUrl);

    // create timestamp
    String timestamp = createTimestamp();

    String urlPath = SDKHttpClient.getRestApiFqdn();
    // The signature covers the full endpoint, including the encoded query, and an empty body. It
    // uses the timestamp that is later sent in the header.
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

    // A failed call returns the last verified price for this order and payment rather than an API
    // error.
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
        // A body that fails verification is logged and not cached, so an earlier verified price
        // stays available.
        response = createResponseLocalStorage(endpoint);
      } else {
        // --- save cache ---
        saveResponseCache(
            "getPrice" + endpoint,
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
      // A body carrying errorCode becomes an API error result, even when it was read from the
      // cache.
      if (resultJson.has("errorCode") == false) {
        response = createSuccessResponse(resultJson);
      } else {
        response = parseApiErrorResponse(result);
      }
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getPrice.error"));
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
      ResponseCache responseCache = getResponseCache("getPrice" + endpoint);

      // When this order and payment have no cached price, BLANK_RESPONSE is converted in place of
      // an error.
      if (responseCache == null) {
        // キャッシュがない場合、空データ0を出力する
        response = createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);

      } else {
        // create response
        response = createResponse(responseCache.getJson());
      }

    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      response = createErrorResponse(PlistUtil.getString("message.getPrice.error"));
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

    // Each validation helper below adds its messages to this one map, which is returned whole.
    Map<String, String> messages = new HashMap<String, String>();

    JSONObject prop = null;

    // order[object]
    String propName = "order";
    // The parent name is null because order sits at the top level of param.
    validationObject(propName, param, messages, null);

    // チェック対象が正常な型ではない場合は、以降のチェック処理スキップ
    if (messages.isEmpty()) {
      try {
        // If reading order still fails, an empty object takes its place, so the field checks below
        // run instead of throwing.
        prop = param.getJSONObject(propName);
      } catch (Exception ex) {
        prop = new JSONObject();
        SDKLogger.error(ex.getMessage(), ex);
      }

      // order.orderId[string]
      propName = "orderId";
      // Seven string checks run in turn on the same order object, each adding to messages.
      // totalPrice, totalTax, postage, commission and totalPriceIncludingTax are checked here,
      // though callApi sends only orderId and payment.
      validationString(propName, prop, messages, "order");
      // order.totalPrice[string]
      propName = "totalPrice";
      validationString(propName, prop, messages, "order");
      // order.totalTax[string]
      propName = "totalTax";
      validationString(propName, prop, messages, "order");
      // order.postage[string]
      propName = "postage";
      validationString(propName, prop, messages, "order");
      // order.commission[string]
      propName = "commission";
      validationString(propName, prop, messages, "order");
      // order.totalPriceIncludingTax[string]
      propName = "totalPriceIncludingTax";
      validationString(propName, prop, messages, "order");
      // order.payment[string]
      propName = "payment";
      validationString(propName, prop, messages, "order");
    }

    // The messages from both stages are returned together; the field checks run only when order
    // itself passed.
    return messages;
  }

}
