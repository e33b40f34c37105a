/*
 * Fetches the psgroups list with a signed GET to /psgroups plus a query string built from the
 * caller's parameters, with contentType as an extra optional parameter. proc checks connectivity
 * first and procAsync parses a JSON string without that check; both go through callApi. There is
 * no cache fallback: a non-success status is parsed as an API error and a bad signature yields the
 * getPsGroups error. A verified body is saved under "getPsGroups" and returned whole unless it
 * carries errorCode.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * [取得] JSのget.psgroupsメソッドロジッククラス
 */
public class GetPsGroupsLogic extends CommonLogic {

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
      // Exceptions from callApi, including one from a missing parameter, become the getPsGroups
      // error here.
      result = this.callApi(param);
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      result = this.createErrorResponse(PlistUtil.getString("message.getPsGroups.error"));
    }
    return result;
  }

  public JSONObject procAsync(String post_body) {
    JSONObject result;
    try {
      // JSON変換処理でエラーある場合、JSON文字列が不正として、エラーとする
      JSONObject param = new JSONObject(post_body);
      result = this.callApi(param);
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      result = this.createErrorResponse(PlistUtil.getString("message.getPsGroups.error"));
    }
    return result;
  }

  private JSONObject callApi(JSONObject param) throws Exception {
    final AppConf CONF = this.getAppConf();

    // ************** ユーザIDとして、UUIDを渡す **************
    final String UUID = this.getUuid();

    // クエリパラメータ生成
    List<String> anyParams = new ArrayList<String>();
    // contentType is the only extra name passed; how values are picked from param and formatted is
    // left to QueryParamUtil, whose string is appended unchanged.
    anyParams.add("contentType");
    String qs = QueryParamUtil.createNextKeyWithAnyParams(param, anyParams);

    // The query string is part of END_POINT, so the requested URL and the signed path stay
    // identical.
    final String END_POINT = new StringBuilder("/psgroups").append(qs).toString();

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
    if (this.getStatus(status) != STATUSCODE_SUCCESS) {
      // The failed call's body is handed to parseApiErrorResponse; if that throws, the caller's
      // catch produces the getPsGroups error.
      return this.parseApiErrorResponse(httpClient.getSResBody());
    }

    // 受信データの署名チェックを行い、問題なければ成功とする
    boolean isCheck = this.checkResponseSignature(Integer.toString(status),
        httpClient.getSResBody(), httpClient.getMapResponseHttpHeaders(),
        CONF.getAppId(), CONF.getAppKey());
    if (!isCheck) {
      SDKLogger.error(PlistUtil
          .getString("message.common.signatureNotEqual"));
      JSONObject result = this.createErrorResponse(PlistUtil
          .getString("message.getPsGroups.error"));
      return result;
    }
    // The key is the same fixed string whatever the query string was.
    this.saveResponseCache("getPsGroups", httpClient.getSResBody(),
        httpClient.getMapResponseHttpHeaders().get(
            "X-JINSPAINT-Timestamp"));
    return this.createResponse(httpClient.getSResBody());
  }

  /**
   * A body with errorCode becomes an API error and any other body is returned whole; unparsable
   * JSON gives the getPsGroups error.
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
      result = this.createErrorResponse(PlistUtil
          .getString("message.getPsGroups.error"));
    }
    return result;
  }
}
