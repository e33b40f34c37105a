/*
 * Returns the result of a parameterless GetAplicationVersionLogic.proc call as the response. The
 * incoming FunctionParam is never read, so any parameters sent are ignored.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.logic.get.GetAplicationVersionLogic;

import org.json.JSONObject;

/**
 * アプリケーションのバージョンを取得する。
 */
public class GetAplicationVersionFunction extends SDKFREFunction {

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception {
		
		GetAplicationVersionLogic logic = new GetAplicationVersionLogic();
		return logic.proc();
	}
}
