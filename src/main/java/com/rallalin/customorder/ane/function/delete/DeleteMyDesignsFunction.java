/*
 * Validates a design deletion request and, if it passes, hands the work to a DeleteMyDesignsJob on
 * the shared background job manager. The call then answers with a success response without waiting
 * for the job. No callback id is passed, unlike the favorite-gallery deletion.
 */
package com.rallalin.customorder.ane.function.delete;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.delete.DeleteMyDesignsJob;
import com.rallalin.customorder.ane.logic.delete.DeleteMyDesignsLogic;

import java.util.Map;

import org.json.JSONObject;

public class DeleteMyDesignsFunction extends SDKFREFunction {

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception {		

		JSONObject param = functionParam.getParams();
		
		DeleteMyDesignsLogic logic = new DeleteMyDesignsLogic();

		// Validation sits inside this try, so an exception it throws is also reported as the
		// queue-failure message.
		try {
			Map<String, String> message = logic.validation(param);
			if (!message.isEmpty()) {
				return logic.createValidationErrorResponse(message);
			}

			AppConf appConf = logic.getAppConf();
			// param.toString() turns the request into JSON text, so the job carries a string
			// rather than the JSONObject.
			DeleteMyDesignsJob job = new DeleteMyDesignsJob(param.toString(), appConf.getAppKey());
			JINSCustomOrderContext.getJobManager().addJobInBackground(job);
			
			return logic.createSuccessResponse();
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			return logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
		}
	}
}
