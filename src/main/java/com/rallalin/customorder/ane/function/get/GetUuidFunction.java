/*
 * Runs the UUID logic synchronously on a new logic instance and returns its response unchanged;
 * neither the parameters nor the callback ID are read.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.logic.get.GetUuidLogic;

import org.json.JSONObject;

public class GetUuidFunction extends SDKFREFunction
{
	public GetUuidFunction()
	{
		super();
	}

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception
	{
		GetUuidLogic logic = new GetUuidLogic();
		return logic.proc();
	}
}
