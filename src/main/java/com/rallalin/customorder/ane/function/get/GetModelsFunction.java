/*
 * Starts a background GetModelsCountJob for a models request and returns a success response
 * without waiting for it. The job receives the parameters as JSON text, the callback id, the app
 * key and the Android application's files directory. GetModelsCountLogic supplies the
 * configuration and both responses.
 */
package com.rallalin.customorder.ane.function.get;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.get.GetModelsCountJob;
import com.rallalin.customorder.ane.logic.get.GetModelsCountLogic;

import java.io.File;

import org.json.JSONObject;

public class GetModelsFunction extends SDKFREFunction {

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception {	
		
		JSONObject param = functionParam.getParams();
		String callbackId = functionParam.getCallbackId();
		
		GetModelsCountLogic logic = new GetModelsCountLogic();
		
		// The AIR context is fetched outside the try, so an exception there leaves proceed instead
		// of becoming an error response.
		FREContext context = JINSCustomOrderContext.getInstance();
		try {
			AppConf appConf = logic.getAppConf();			
			
			// The directory comes from the activity behind the AIR context. A null context or
			// activity would throw here and be reported as a queue failure.
			File filesFld = context.getActivity().getApplicationContext().getFilesDir();
	        
			GetModelsCountJob job = new GetModelsCountJob(param.toString(), callbackId, appConf.getAppKey(), filesFld);
			JINSCustomOrderContext.getJobManager().addJobInBackground(job);
			
			return logic.createSuccessResponse();
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			return logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
		}
	}
}
