/*
 * Checked exception for malformed function arguments. Both constructors fix the result code to
 * INVALID_REQUEST_PARAMS, so SDKFREFunction's error handler reports that code together with the
 * given message.
 */
package com.rallalin.customorder.ane.common.exception;

import com.rallalin.customorder.ane.common.constant.ResultCodeConst;

/**
 * パラメータが不正です。
 *
 */
public class InvalidRequestParamsException extends SDKException {

  /**
   * SerialVersionUID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * コンストラクタ.
   *
   * @param message メッセージ
   */
  public InvalidRequestParamsException(String message) {
    super(ResultCodeConst.INVALID_REQUEST_PARAMS, message);
  }

  /**
   * コンストラクタ.
   *
   * @param message メッセージ
   * @param throwable 例外
   */
  public InvalidRequestParamsException(String message, Throwable throwable) {
    // The cause is kept for stack traces, but only the message is put into the error response.
    super(ResultCodeConst.INVALID_REQUEST_PARAMS, message, throwable);
  }

}
