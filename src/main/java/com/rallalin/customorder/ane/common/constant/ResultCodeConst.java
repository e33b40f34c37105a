/*
 * Defines the integer result codes 0 to 9, with 0 used as success by BLANK_RESPONSE, plus
 * PARAM_NAME, which has the same text as JsonKey.RESULT_CODE.
 */
package com.rallalin.customorder.ane.common.constant;

public final class ResultCodeConst {

	public static final String PARAM_NAME = "resultCode";

	public static final int SUCCESS = 0;

	public static final int SYSTEM_ERROR = 1;

	public static final int INVALID_REQUEST_PARAMS = 2;

	public static final int AUTHENTICATION_ERROR = 3;

	public static final int IN_MAINTENANCE = 4;

	public static final int DATA_NOT_FOUND = 5;

	public static final int DATA_DUPLICATED = 6;

	public static final int DOUBLE_BOOT = 7;
	
	public static final int OUT_OF_STOCK = 8;
	
	public static final int PRODUCT_OUT_OF_TERM = 9;
	

	private ResultCodeConst() {
	}
}
