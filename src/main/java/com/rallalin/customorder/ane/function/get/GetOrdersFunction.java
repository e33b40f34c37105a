/*
 * Handles an order lookup directly: GetOrdersLogic validates the parameters, and proc runs only
 * when the message map is empty, its JSON becoming the response.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.logic.get.GetOrdersLogic;

import java.util.Map;

import org.json.JSONObject;

public class GetOrdersFunction extends SDKFREFunction {

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception {	
		
		JSONObject param = functionParam.getParams();
		
		GetOrdersLogic logic = new GetOrdersLogic();
		Map<String, String> message = logic.validation(param);
		// Any validation message returns an error response and skips proc entirely.
		if (!message.isEmpty()) {
			return logic.createValidationErrorResponse(message);
		}
		
		return logic.proc(param);
	}
}
