/*
 * Validates a price request and only then queues a GetPriceJob with the parameters as JSON text,
 * the callback id and the app key. The call replies with success at once rather than waiting for
 * the job.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.get.GetPriceJob;
import com.rallalin.customorder.ane.logic.get.GetPriceLogic;

import java.util.Map;

import org.json.JSONObject;

public class GetPriceFunction extends SDKFREFunction {

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception {	
		
		JSONObject param = functionParam.getParams();
		String callbackId = functionParam.getCallbackId();
		
		GetPriceLogic logic = new GetPriceLogic();
		
		// Validation runs before the try block, so an exception thrown while validating leaves
		// proceed instead of becoming the queue-failure response. A non-empty message map returns
		// the validation error and nothing is queued.
		Map<String, String> message = logic.validation(param);
		if (!message.isEmpty()) {
			return logic.createValidationErrorResponse(message);
		}
		
		// Only configuration lookup and queuing are covered; their exceptions are logged and
		// become an error response.
		try {
			AppConf appConf = logic.getAppConf();
			GetPriceJob job = new GetPriceJob(param.toString(), callbackId, appConf.getAppKey());
			JINSCustomOrderContext.getJobManager().addJobInBackground(job);
			
			return logic.createSuccessResponse();
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			return logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
		}
	}
}
