/*
 * Hands the request parameters directly to GetGalleriesLogic.proc, with no validation or
 * background job, and returns the JSON it produces as the response.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.logic.get.GetGalleriesLogic;

import org.json.JSONObject;

public class GetGalleriesFunction extends SDKFREFunction {

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception {
		
		JSONObject param = functionParam.getParams();
		
		GetGalleriesLogic logic = new GetGalleriesLogic();
		return logic.proc(param);
	}
}
