/*
 * Runs the static-contents logic synchronously on a new logic instance and returns its response as
 * is; the call's parameters and callback ID are never read.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.logic.get.GetStaticContentsLogic;

import org.json.JSONObject;

public class GetStaticContentsFunction extends SDKFREFunction
{
	public GetStaticContentsFunction()
	{
		super();
	}

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception
	{
		GetStaticContentsLogic logic = new GetStaticContentsLogic();
		return logic.proc();
	}
}
