/*
 * Passes the request parameters unchanged to GetMyDesignsLogic.proc, with no validation or
 * background job, and returns the JSON it builds as this call's result.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.logic.get.GetMyDesignsLogic;

import org.json.JSONObject;

public class GetMyDesignsFunction extends SDKFREFunction {

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception {
		
		JSONObject param = functionParam.getParams();
		
		GetMyDesignsLogic logic = new GetMyDesignsLogic();
		return logic.proc(param);
	}
}
