/*
 * Runs the user logic synchronously on a new logic instance and returns its response directly,
 * ignoring the call's parameters and callback ID.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.logic.get.GetUserLogic;

import org.json.JSONObject;

public class GetUserFunction extends SDKFREFunction
{
	public GetUserFunction()
	{
		super();
	}

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception
	{
		GetUserLogic logic = new GetUserLogic();
		return logic.proc();
	}
}
