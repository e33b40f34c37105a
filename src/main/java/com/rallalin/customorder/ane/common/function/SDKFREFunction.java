/*
 * Base for native-extension functions. call logs the start and end, builds FunctionParam from the
 * raw arguments, hands it to proceed, and returns the resulting JSON to the caller as a string
 * FREObject. Exceptions from parsing or from proceed become an error JSON holding a result code
 * and a message instead of propagating. Subclasses override proceed, and the default returns null.
 */
package com.rallalin.customorder.ane.common.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.ResultCodeConst;
import com.rallalin.customorder.ane.common.exception.SDKException;
import com.rallalin.customorder.ane.common.jackson.JSONFormat;
import com.rallalin.customorder.ane.common.util.PlistUtil;

import org.json.JSONObject;

/**
 * FREFunctionを継承して、エラーハンドリング ・ログ出力などの共通処理を行う。
 *
 */
public abstract class SDKFREFunction implements FREFunction {

  /**
   * {@inheritDoc}
   *
   * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext, com.adobe.fre.FREObject[])
   */
  @Override
  public FREObject call(FREContext context, FREObject[] params) {
    FREObject response = null;

    JSONObject sdkResponse;
    // Uses the concrete subclass's name, so log lines show which function ran.
    String functionClassName = this.getClass().getSimpleName();
    SDKLogger.info("%sを開始します。", functionClassName);
    try {
      FunctionParam functionParam = FunctionParam.factory(context, params);
      SDKLogger.debug("function param = %s", functionParam.toString());
      sdkResponse = proceed(functionParam);
    } catch (Exception e) {
      // This also catches InvalidRequestParamsException from factory, so bad arguments give a
      // response with result code INVALID_REQUEST_PARAMS.
      sdkResponse = buildErrorResponse(e);
    }
    response = sdkResponseToFREObject(sdkResponse);
    SDKLogger.info("%sを終了します。", functionClassName);
    return response;
  }

  /**
   * 実処理を行う.
   *
   * @param params パラメータ
   * @return レスポンス(JSON)
   * @throws Exception 個別処理のエラー
   */
  protected JSONObject proceed(FunctionParam params) throws Exception {
    // Returning null, as here, leads sdkResponseToFREObject to log an error and the call to return
    // null.
    return null;
  }

  /**
   * JSON形式のSDKレスポンスをFREObjectに変換する。
   *
   * @param response SDK用レスポンス
   * @return FREObject
   */
  private FREObject sdkResponseToFREObject(JSONObject response) {
    FREObject freResponse = null;

    try {
      // A null response or a failed conversion is logged, and null is returned to the caller.
      freResponse = FREObject.newObject(response.toString());
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
    }

    return freResponse;
  }

  /**
   * エラー時のレスポンスを創る。
   *
   * @param e エラー例外
   * @return SDKResponse
   */
  private JSONObject buildErrorResponse(Exception e) {
    SDKErrorResponse response = new SDKErrorResponse();
    // SDKException subclasses carry their own result code and message. Any other exception gets
    // SYSTEM_ERROR and a fixed message from PlistUtil instead of the exception's own text.
    if (e instanceof SDKException) {
      SDKException sdkException = (SDKException) e;
      response.setResultCode(sdkException.getResultCode());
      response.getError().setMessage(sdkException.getMessage());
    } else {
      response.setResultCode(ResultCodeConst.SYSTEM_ERROR);
      response.getError().setMessage(PlistUtil.getString("message.common.systemError"));
    }

    JSONObject json = null;
    try {
      JSONFormat jsonFormat = new JSONFormat();
      // JSONFormat serializes the response to a string, and that string is parsed back into a
      // JSONObject.
      json = new JSONObject(jsonFormat.format(response));
    } catch (Exception e1) {
      // If serialization fails, null is returned and call in turn returns null.
      SDKLogger.error(e1.getMessage(), e1);
    }
    return json;
  }


  /**
   * 同時実行時のレスポンスを創る。
   *
   * @return JSONObject
   */
  private JSONObject buildMultipleRequestResponse() {
    // Same shape as buildErrorResponse, but with result code DOUBLE_BOOT and the multiple-request
    // message.
    SDKErrorResponse response = new SDKErrorResponse();
    response.setResultCode(ResultCodeConst.DOUBLE_BOOT);
    response.getError().setMessage(PlistUtil.getString("message.common.multipleRequest"));

    JSONObject json = null;
    try {
      JSONFormat jsonFormat = new JSONFormat();
      json = new JSONObject(jsonFormat.format(response));
    } catch (Exception e1) {
      SDKLogger.error(e1.getMessage(), e1);
    }
    return json;
  }
}
