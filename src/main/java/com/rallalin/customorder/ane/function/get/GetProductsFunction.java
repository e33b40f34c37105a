/*
 * Returns the result of a parameterless GetProductsLogic.proc call; the call's FunctionParam is
 * never read.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.logic.get.GetProductsLogic;

import org.json.JSONObject;

public class GetProductsFunction extends SDKFREFunction {

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception {
		
		GetProductsLogic logic = new GetProductsLogic();
		return logic.proc();
	}
}
