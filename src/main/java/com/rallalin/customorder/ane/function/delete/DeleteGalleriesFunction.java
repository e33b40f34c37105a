/*
 * Handles a gallery deletion call in the caller's thread: DeleteGalleriesLogic checks the
 * parameters, and only when it reports no messages does the same logic object run the deletion and
 * supply the returned JSON.
 */
package com.rallalin.customorder.ane.function.delete;

import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.logic.delete.DeleteGalleriesLogic;

import java.util.Map;

import org.json.JSONObject;

public class DeleteGalleriesFunction extends SDKFREFunction {

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception {
		
		JSONObject param = functionParam.getParams();
		
		DeleteGalleriesLogic logic = new DeleteGalleriesLogic();
		Map<String, String> message = logic.validation(param);
		// Any validation message stops the call here, so proc never sees invalid input.
		if (!message.isEmpty()) {
			return logic.createValidationErrorResponse(message);
		}
		
		return logic.proc(param);
	}
}
