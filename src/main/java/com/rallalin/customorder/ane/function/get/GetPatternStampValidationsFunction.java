/*
 * Queues a GetPatternStampValidationsJob on the shared background job manager and replies with a
 * success response at once. The call's parameters are not read, only its callback id. If the
 * configuration lookup or queuing throws, the exception is logged and the queue-failure message is
 * returned instead.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.get.GetPatternStampValidationsJob;
import com.rallalin.customorder.ane.logic.get.GetPatternStampValidationsLogic;

import org.json.JSONObject;

public class GetPatternStampValidationsFunction extends SDKFREFunction {

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception {	
		
		String callbackId = functionParam.getCallbackId();
		
		GetPatternStampValidationsLogic logic = new GetPatternStampValidationsLogic();
		
		try {
			AppConf appConf = logic.getAppConf();
			// null stands in for the parameter string that other jobs receive, since nothing from
			// the request is forwarded.
			GetPatternStampValidationsJob job = new GetPatternStampValidationsJob(null, callbackId, appConf.getAppKey());
			JINSCustomOrderContext.getJobManager().addJobInBackground(job);
			
			return logic.createSuccessResponse();
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			return logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
		}
	}
}
