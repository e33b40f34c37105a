/*
 * Queues a GetPatternsJob built from the request parameters as JSON text, the callback id and the
 * configured app key, then answers with a success response without waiting. No validation happens
 * first.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.get.GetPatternsJob;
import com.rallalin.customorder.ane.logic.get.GetPatternsLogic;

import org.json.JSONObject;

public class GetPatternsFunction extends SDKFREFunction {

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception {	
		
		JSONObject param = functionParam.getParams();
		String callbackId = functionParam.getCallbackId();
		
		GetPatternsLogic logic = new GetPatternsLogic();
		
		try {
			// A failure reading the configuration or adding the job is logged and answered with
			// the queue-failure message rather than thrown.
			AppConf appConf = logic.getAppConf();
			GetPatternsJob job = new GetPatternsJob(param.toString(), callbackId, appConf.getAppKey());
			JINSCustomOrderContext.getJobManager().addJobInBackground(job);
			
			return logic.createSuccessResponse();
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			return logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
		}
	}
}
