package com.rallalin.customorder.ane.common.function;

import com.rallalin.customorder.ane.common.constant.ResultCodeConst;
import com.rallalin.customorder.ane.common.util.PlistUtil;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * バリデーションエラー時のレスポンス。
 *
 */
@ToString
@NoArgsConstructor
public class SDKValidationErrorResponse {

  /**
   * <pre>
   * バリデーションメッセージ。サブクラス。
   *
   * アプリ側でエラーかどうか判断する時にerrorの有無で行う。
   * </pre>
   */
  @ToString
  public static class ValidationMessage {

    /**
     * プロパティ。
     * @return プロパティ
     */
    @Setter
    @Getter
    private String property;

    /**
     * メッセージ。
     * @return error message
     */
    @Setter
    @Getter
    private String message;
  }

  /**
   * <pre>
   * エラーサブクラス。
   *
   * アプリ側でエラーかどうか判断する時にerrorの有無で行う。
   * </pre>
   */
  @ToString
  @NoArgsConstructor
  public static class Error {

    /**
     * エラーメッセージ。
     * @param message Message
     * @return エラーメッセージ
     */
    @Setter
    @Getter
    private String message = PlistUtil.getString("message.common.validationError");

    /**
     * バリデーションメッセージ。
     * @param validationMessage ValidationMessage
     * @return バリデーションメッセージ
     */
    @Setter
    @Getter
    private List<ValidationMessage> validationMessage;
  }

  /**
   * JSON結果コード。
   * @return resultCode
   */
  @Setter
  @Getter
  private int resultCode = ResultCodeConst.INVALID_REQUEST_PARAMS;

  /**
   * エラー。
   * @return error
   */
  @Setter
  @Getter
  private Error error = new Error();

}
