/*
 * Fetches stock for one SKU: the parameter must hold a product object with an sku, which is placed
 * in the path /products/{sku}/stock for a signed GET. proc checks connectivity first, while
 * procAsync parses a JSON string and skips that check; both share callApi. Any non-success status
 * or failed signature falls back to the body cached under "getProductsStock" plus the path, so
 * each SKU has its own cache entry. Bodies with errorCode become API errors and any other body is
 * returned whole as a success.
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
 * [取得] JSのget.productsStockメソッドロジッククラス
 */
public class GetProductsStockLogic extends CommonLogic {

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
      // Exceptions from callApi, such as a missing product or sku, are caught below and become the
      // getProductsStock error.
      result = this.callApi(param);
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      result = this.createErrorResponse(PlistUtil.getString("message.getProductsStock.error"));
    }
    return result;
  }

  /**
   * Does not check connectivity; invalid JSON or missing keys end in the getProductsStock error
   * through the catch.
   */
  public JSONObject procAsync(String post_body) {
    JSONObject result;
    try {
      // JSON変換処理でエラーの場合、JSON文字列が不正として、エラーとする
      JSONObject param = new JSONObject(post_body);
      result = this.callApi(param);
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      result = this.createErrorResponse(PlistUtil.getString("message.getProductsStock.error"));
    }
    return result;
  }

  private JSONObject callApi(JSONObject param) throws Exception {
    final AppConf CONF = this.getAppConf();

    // ************** ユーザIDとして、UUIDを渡す **************
    final String UUID = this.getUuid();

    JSONObject order = param.getJSONObject("product");
    // The sku is inserted unchanged into both the URL and the signed path; sku "A1" gives
    // "/products/A1/stock".
    final String END_POINT = String.format("/products/%s/stock", order.getString("sku"));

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
    // Any status that getStatus maps to something other than STATUSCODE_SUCCESS falls back to the
    // cache.
    if (this.getStatus(status) != STATUSCODE_SUCCESS) {
      // ローカルストレージのキャッシュを取得
      return this.createResponseLocalStorage(END_POINT);
    }

    // 受信データの署名チェックを行い、問題なければ成功とする
    boolean isCheck = this.checkResponseSignature(Integer.toString(status),
        httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders(),
        CONF.getAppId(), CONF.getAppKey());
    if (!isCheck) {
      // キャッシュを利用する
      SDKLogger.error(PlistUtil
          .getString("message.common.signatureNotEqual"));
      return this.createResponseLocalStorage(END_POINT);
    }
    // For sku "A1" the key is "getProductsStock/products/A1/stock"; createResponseLocalStorage
    // builds the same key from the same endpoint.
    this.saveResponseCache("getProductsStock" + END_POINT, httpClient.getSResBody(),
        httpClient.getMapResponseHttpHeaders().get(
            "X-JINSPAINT-Timestamp"));
    return this.createResponse(httpClient.getSResBody());
  }

  private JSONObject createResponse(String responseBody) {
    JSONObject result;
    try {
      JSONObject responseObj = new JSONObject(responseBody);
      // errorCodeがある場合、エラー
      if (responseObj.has("errorCode")) {
        result = this.parseApiErrorResponse(responseBody);
      } else {
        // The whole body is returned without filtering.
        result = this.createSuccessResponse(responseObj);
      }
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      result = this.createErrorResponse(PlistUtil.getString("message.getProductsStock.error"));
    }
    return result;
  }

  private JSONObject createResponseLocalStorage(String endPoint) {
    JSONObject result;
    try {
      // The key must be built exactly as when saving in callApi, or the cached body is never
      // found.
      ResponseCache responseCache = this.getResponseCache("getProductsStock" + endPoint);
      if (responseCache == null) {
        // データがなかった場合は、空のJSONを指定
        result = this.createResponse(JINSCustomOrderConstant.BLANK_RESPONSE);
      } else {
        result = this.createResponse(responseCache.getJson());
      }
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      result = this.createErrorResponse(PlistUtil.getString("message.getProductsStock.error"));
    }
    return result;
  }
}
