package com.rallalin.customorder.ane.common.exception;

import lombok.Getter;

/**
 * SDKの共通例外クラス。
 *
 */
@SuppressWarnings("unused")
public class SDKException extends Exception {

  /**
   * SerialVersionUID.
   */
  private static final long serialVersionUID = 1L;

  /** resultCode. */
  @Getter
  private int resultCode;

  /**
   * コンストラクタ.
   *
   * @param resultCode resultCode
   * @param message エラーメッセージ
   */
  public SDKException(int resultCode, String message) {
    this(resultCode, message, null);
  }

  /**
   * コンストラクタ.
   *
   * @param resultCode resultCode
   * @param message エラーメッセージ
   * @param throwable 既存の例外クラス
   */
  public SDKException(int resultCode, String message, Throwable throwable) {
    super(message, throwable);

    this.resultCode = resultCode;
  }
}
