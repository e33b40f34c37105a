/*
 * Holds the string error codes sent under the "errorCode" parameter, each being "ERROR_CODE_"
 * followed by two digits. It also turns such a code into an int. A missing code maps to
 * ResultCodeConst.SYSTEM_ERROR, not to this class's string SYSTEM_ERROR.
 */
package com.rallalin.customorder.ane.common.constant;

/**
 * エラーコード定義クラス
 */
public final class ErrorCodeConst {
	/**
	 * Constants-only holder; the private constructor keeps it from being instantiated.
	 */
	private ErrorCodeConst() {
	}

	/** 共通パラメータ名 */
	public static final String PARAM_NAME = "errorCode";

	/** エラーコード頭文字 */
	public static final String ERROR_CODE_PREFIX = "ERROR_CODE_";

	/**
	 * エラーコード 01 : システムエラー
	 */
	public static final String SYSTEM_ERROR = ERROR_CODE_PREFIX + "01";

	/**
	 * エラーコード 02 : リクエストパラメータが不正です
	 */
	public static final String INVALID_REQUEST_PARAMS = ERROR_CODE_PREFIX + "02";

	/**
	 * エラーコード 03 : 禁止されている操作です。
	 */
	public static final String FORBIDDEN = ERROR_CODE_PREFIX + "03";

	/**
	 * エラーコード 04 : メンテナンス中のため、リクエストを処理できません
	 */
	public static final String MAINTENANCE = ERROR_CODE_PREFIX + "04";

	/**
	 * エラーコード 05 : 指定されたリソースが存在しません
	 */
	public static final String RESOURCE_NOT_FOUND = ERROR_CODE_PREFIX + "05";

	/**
	 * エラーコード 06 : リソースが重複しています
	 */
	public static final String RESOURCE_DUPLICATE = ERROR_CODE_PREFIX + "06";

	/**
	 * エラーコード 07 : 2重リクエストです
	 */
	public static final String MULTIPLE_REQUEST = ERROR_CODE_PREFIX + "07";

	/**
	 * エラーコード 08 : 在庫切れです
	 */
	public static final String OUT_OF_STOCK = ERROR_CODE_PREFIX + "08";

	/**
	 * エラーコード 09 : 申込期間外です
	 */
	public static final String OUT_OF_PERIOD = ERROR_CODE_PREFIX + "09";

	/**
	 * エラーコードを <code>1</code> 桁の詳細エラーコードに変換します。
	 * 
	 * @param errorCd
	 *            エラーコード
	 * @return 1桁の詳細エラーコード
	 */
	public static int parseResultCd(String errorCd) {
		int detailedResultCd;
		// エラーコード
		if (errorCd != null && !errorCd.isEmpty()) {
			// Stripping the prefix leaves the digits, so "ERROR_CODE_05" becomes "05" and parses
			// to 5. A remainder that is not numeric makes parseInt throw NumberFormatException,
			// which is not caught here.
			errorCd = errorCd.replaceAll(ERROR_CODE_PREFIX, "");
			detailedResultCd = Integer.parseInt(errorCd);
		} else {
			// A null or empty code falls back to the numeric system-error result code.
			detailedResultCd = ResultCodeConst.SYSTEM_ERROR;
		}
		return detailedResultCd;
	}
}
