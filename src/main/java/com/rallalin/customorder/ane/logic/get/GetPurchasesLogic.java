/*
 * Fetches the current user's purchase list with a signed GET to /users/{uuid}/purchases plus a
 * query string that QueryParamUtil builds from the caller's parameters. Only a synchronous proc
 * exists here, and it checks connectivity before any other work. A non-success status becomes a
 * parsed API error and a failed signature gives the getPurchases error, with no cache fallback. A
 * verified body is cached under "getPurchases" and returned whole unless it carries errorCode.
 */
package com.rallalin.customorder.ane.logic.get;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.QueryParamUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.path.android.jobqueue.network.NetworkUtil;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import org.json.JSONObject;

/**
 * [取得] JSのget.purchasesメソッドロジッククラス
 */
public class GetPurchasesLogic extends CommonLogic {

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
      final AppConf CONF = this.getAppConf();

      // ************** ユーザIDとして、UUIDを渡す **************
      final String UUID = this.getUuid();
      // Whatever string createNextKey returns is appended unchanged to the path.
      String qs = QueryParamUtil.createNextKey(param);

      // The URL concatenation and the signing call both use this builder's text, so the signed
      // path always matches the requested one.
      final StringBuilder END_POINT = new StringBuilder();
      END_POINT.append("/users/");
      END_POINT.append(UUID);
      END_POINT.append("/purchases");
      END_POINT.append(qs);

      SDKHttpClient httpClient = new SDKHttpClient();
      httpClient.setSReqMethod("GET");
      httpClient.setSUrl(SDKHttpClient.getRestApiDomain() + END_POINT);

      String body = "";

      // One timestamp is shared by the signature and the headers so the two match.
      String timestamp = this.createTimestamp();
      String sign = SDKSign.signRequest("GET",
          SDKHttpClient.getRestApiFqdn(), END_POINT.toString(),
          timestamp, "application/json", body, CONF.getAppId(),
          CONF.getAppKey());

      httpClient.addMapRequestHttpHeaders(CONF.getAppId(), timestamp, sign, UUID);
      int status = httpClient.procCallOut();

      // Any non-success status is parsed as an API error from the response body.
      if (this.getStatus(status) != STATUSCODE_SUCCESS) {
        result = this.parseApiErrorResponse(httpClient.getSResBody());
        return result;
      }

      // 受信データの署名チェックを行い、問題なければ成功とする
      boolean isCheck = this.checkResponseSignature(Integer.toString(status),
          httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders(),
          CONF.getAppId(), CONF.getAppKey());
      if (!isCheck) {
        SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
        result = this.createErrorResponse(PlistUtil.getString("message.getPurchases.error"));
        return result;
      }
      // The cache key is fixed, so every query string shares one entry.
      this.saveResponseCache("getPurchases", httpClient.getSResBody(),
          httpClient.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));
      result = this.createResponse(httpClient.getSResBody());
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      result = this.createErrorResponse(PlistUtil.getString("message.getPurchases.error"));
    }
    return result;
  }

  /**
   * A body with errorCode becomes an API error and any other body is returned whole; unparsable
   * JSON gives the getPurchases error.
   */
  private JSONObject createResponse(String responseBody) {
    JSONObject result;
    try {
      JSONObject responseObj = new JSONObject(responseBody);
      // errorCodeがある場合、エラー
      if (responseObj.has("errorCode")) {
        result = this.parseApiErrorResponse(responseBody);
      } else {
        result = this.createSuccessResponse(responseObj);
      }
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      result = this.createErrorResponse(PlistUtil.getString("message.getPurchases.error"));
    }
    return result;
  }
}
