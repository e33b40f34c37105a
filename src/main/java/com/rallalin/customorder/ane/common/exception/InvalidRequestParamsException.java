package com.rallalin.customorder.ane.common.exception;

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
    super(2, message);
  }

  /**
   * コンストラクタ.
   *
   * @param message メッセージ
   * @param throwable 例外
   */
  public InvalidRequestParamsException(String message, Throwable throwable) {
    super(2, message, throwable);
  }

}
