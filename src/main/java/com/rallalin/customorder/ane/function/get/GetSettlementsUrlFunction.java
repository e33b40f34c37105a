/*
 * Checks the call's parameters first. Only when validation returns no messages does it run the
 * settlements-URL logic synchronously and return that response; otherwise it returns a validation
 * error response built from the messages.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.logic.get.GetSettlementsUrlLogic;

import java.util.Map;

import org.json.JSONObject;

public class GetSettlementsUrlFunction extends SDKFREFunction
{
	public GetSettlementsUrlFunction()
	{
		super();
	}

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception
	{
		// パラメータ
		JSONObject param = functionParam.getParams();
		// Logic
		GetSettlementsUrlLogic logic = new GetSettlementsUrlLogic();
		// バリデーションチェック
		Map<String, String> message = logic.validation(param);
		// A single entry in the message map is enough to skip proc entirely.
		return !message.isEmpty() ? logic.createValidationErrorResponse(message) : logic.proc(param);
	}
}
