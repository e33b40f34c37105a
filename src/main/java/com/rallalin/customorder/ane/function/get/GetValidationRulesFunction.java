/*
 * Runs the validation-rules logic synchronously on a new logic instance and returns its response
 * as is, without reading the call's parameters or callback ID.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.logic.get.GetValidationRulesLogic;

import org.json.JSONObject;

public class GetValidationRulesFunction extends SDKFREFunction
{
	public GetValidationRulesFunction()
	{
		super();
	}

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception
	{
		GetValidationRulesLogic logic = new GetValidationRulesLogic();
		return logic.proc();
	}
}
