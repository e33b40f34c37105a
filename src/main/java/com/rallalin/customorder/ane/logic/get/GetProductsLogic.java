/*
 * Fetches the product list for the JS get.products call: it checks connectivity, sends a signed
 * GET to /products, verifies the response signature, caches the verified body under the action
 * name and returns only products whose publication window contains the current instant. When
 * getStatus maps the status to one that isUseCacheStatus accepts, or the signature check fails,
 * the result is built from the cached body instead, or from BLANK_RESPONSE when nothing is cached.
 * Fresh and cached bodies both pass through the same createResponse filter, so cached products are
 * filtered again against the current time on every call. Any exception ends in the getProducts
 * error message.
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

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * [取得] JSのget.productsメソッドロジッククラス
 */
public class GetProductsLogic extends CommonLogic {

  /**
   * 処理を実行します。
   * 
   * @return 実行結果JSONObject
   */
  public JSONObject proc() {
    // Cache key used when saving; createResponseLocalStorage reads with its own literal of the
    // same value, so the two must be changed together.
    final String ACTION = "getProducts";
    FREContext context = JINSCustomOrderContext.getInstance();
    JSONObject result;
    try {
      // Offline is detected before any configuration or HTTP work and returns the common offline
      // message without consulting the cache.
      NetworkUtil networkUtil = new NetworkUtilImpl(context.getActivity()
          .getApplicationContext());
      if (!networkUtil.isConnected(context.getActivity()
          .getApplicationContext())) {
        result = this.createErrorResponse(PlistUtil
            .getString("message.common.offline"));
        return result;
      }
      final AppConf CONF = this.getAppConf();

      // ************** ユーザIDとして、UUIDを渡す **************
      final String UUID = this.getUuid();

      final String END_POINT = "/products";

      SDKHttpClient httpClient = new SDKHttpClient();
      httpClient.setSReqMethod("GET");
      httpClient.setSUrl(SDKHttpClient.getRestApiDomain() + END_POINT);

      String body = "";
      // The same timestamp goes into the signature and into the request headers, so it is created
      // once and reused for both.
      String timestamp = this.createTimestamp();
      // The signed path is exactly END_POINT as appended to the domain for the URL, signed with an
      // empty body and "application/json" as content type.
      String sign = SDKSign.signRequest("GET",
          SDKHttpClient.getRestApiFqdn(), END_POINT, timestamp,
          "application/json", body, CONF.getAppId(), CONF.getAppKey());

      httpClient.addMapRequestHttpHeaders(CONF.getAppId(), timestamp, sign, UUID);
      int status = httpClient.procCallOut();
      // The status is checked before the signature, so a body whose status leads to the cache
      // never reaches checkResponseSignature.
      if (this.isUseCacheStatus(this.getStatus(status))) {
        // ローカルストレージのキャッシュを取得
        result = this.createResponseLocalStorage();
        return result;
      }
      // 受信データの署名チェックを行い、問題なければ成功とする
      boolean isCheck = this.checkResponseSignature(
          Integer.toString(status),
          httpClient.getSResBody(),
          httpClient.getMapResponseHttpHeaders(),
          CONF.getAppId(), CONF.getAppKey());
      if (!isCheck) {
        // キャッシュを利用する
        SDKLogger.error(PlistUtil
            .getString("message.common.signatureNotEqual"));
        result = this.createResponseLocalStorage();
        return result;
      }
      // Only a body that passed the signature check is cached, together with the server's
      // timestamp header.
      this.saveResponseCache(ACTION, httpClient.getSResBody(),
          httpClient.getMapResponseHttpHeaders().get(
              "X-JINSPAINT-Timestamp"));
      result = this.createResponse(httpClient.getSResBody());
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      result = this.createErrorResponse(PlistUtil
          .getString("message.getProducts.error"));
    }
    return result;
  }

  /**
   * A body with errorCode goes to parseApiErrorResponse. An empty object, a missing or null
   * products key, or an empty array gives a success with no payload. A malformed body, or a
   * product lacking either date or holding an unparsable one, throws and gives the error for the
   * whole list rather than skipping that product.
   */
  private JSONObject createResponse(String responseBody) {
    JSONObject result;
    try {
      JSONObject responseObj = new JSONObject(responseBody);
      // errorCodeがある場合、エラー
      if (responseObj.has("errorCode")) {
        result = this.parseApiErrorResponse(responseBody);
        return result;
      }

      // lengthが０または、productsがない場合は、成功メッセージなし
      if (responseObj.length() == 0 || !responseObj.has("products")
          || responseObj.isNull("products")) {
        result = this.createSuccessResponse();
        return result;
      }

      JSONArray products = responseObj.getJSONArray("products");
      if (products.length() == 0) {
        result = this.createSuccessResponse();
        return result;
      }

      // The pattern takes second precision and a literal Z, so a value with fractional seconds or
      // a numeric offset fails to parse.
      DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(DateTimeZone.UTC);
      // Now is taken once, so every product is compared against the same instant.
      DateTime sysDate = DateTime.now();
      DateTime shinPublicStaDate;
      DateTime shinPublicEndDate;
      JSONArray productsRes = new JSONArray();
      for (int i = 0; i < products.length(); i++) {
        JSONObject product = products.getJSONObject(i);
        String shinPublicSta = product.getString("shinPublicStaDate");
        String shinPublicEnd = product.getString("shinPublicEndDate");
        shinPublicStaDate = dtf.parseDateTime(shinPublicSta);
        shinPublicEndDate = dtf.parseDateTime(shinPublicEnd);
        // The window is start-inclusive and end-exclusive: a product is kept when start <= now <
        // end, so one whose end equals now is dropped, as is one whose start lies one millisecond
        // after now.
        if (sysDate.isBefore(shinPublicStaDate.getMillis())) {
          continue;
        }
        if (!sysDate.isBefore(shinPublicEndDate.getMillis())) {
          continue;
        }
        productsRes.put(product);
      }
      JSONObject obj = new JSONObject();
      // When every product is filtered out this still returns a products key holding an empty
      // array, unlike the payload-less success above.
      obj.put("products", productsRes);

      result = this.createSuccessResponse(obj);
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      result = this.createErrorResponse(PlistUtil
          .getString("message.getProducts.error"));
    }
    return result;
  }

  private JSONObject createResponseLocalStorage() {
    JSONObject result;
    final String ACTION = "getProducts";
    try {
      ResponseCache responseCache = this.getResponseCache(ACTION);
      if (responseCache == null) {
        // データがなかった場合は、空のJSONデータを指定する
        result = this.createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);
      } else {
        result = this.createResponse(responseCache.getJson());
      }
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      result = this.createErrorResponse(PlistUtil
          .getString("message.getProducts.error"));
    }
    return result;
  }
}
