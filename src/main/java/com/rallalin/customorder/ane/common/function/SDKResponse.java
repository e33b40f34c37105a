package com.rallalin.customorder.ane.common.function;

import com.rallalin.customorder.ane.common.constant.ResultCodeConst;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * レスポンス。
 *
 */
@ToString
public class SDKResponse {

  /**
   * 結果コード。
   * @return resultCode
   */
  @Setter
  @Getter
  private int resultCode = ResultCodeConst.SUCCESS;
}
