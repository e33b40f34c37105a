package com.rallalin.customorder.ane.common.function;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * レスポンス。(エラー)
 *
 */
@ToString
public class SDKErrorResponse extends SDKResponse {

  /**
   * <pre>
   * エラーサブクラス。
   *
   * アプリ側でエラーかどうか判断する時にerrorの有無で行う。
   * </pre>
   */
  @ToString
  public static class Error {

    /** エラーメッセージ. */
    @Setter
    @NonNull
    @Getter
    private String message;
  }

  /**
   * エラー
   *
   * アプリ側でエラーかどうか判断する時にerrorの有無で行う。
   * @return エラー.
   */
  @Setter
  @Getter
  private Error error = new Error();

}
