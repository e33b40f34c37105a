/*
 * Hands a stamps job to the shared job manager and answers the call with a success response, or
 * with an error response if reading the app configuration or queueing throws. The job carries the
 * call's parameters as a JSON string, the callback ID and the configured app key. The job's own
 * result is not part of what proceed returns.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.get.GetStampsJob;
import com.rallalin.customorder.ane.logic.get.GetStampsLogic;

import org.json.JSONObject;

public class GetStampsFunction extends SDKFREFunction
{
	public GetStampsFunction()
	{
		super();
	}

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception
	{
		// パラメータ
		JSONObject param = functionParam.getParams();
		// コールバックID
		String callbackId = functionParam.getCallbackId();
		// Logic
		GetStampsLogic logic = new GetStampsLogic();
		JSONObject object;
		try
		{
			AppConf appConf = logic.getAppConf();
			// JOB作成
			GetStampsJob job = new GetStampsJob(param.toString(), callbackId, appConf.getAppKey());
			JINSCustomOrderContext.getJobManager().addJobInBackground(job);
			object = logic.createSuccessResponse();
		}
		catch (Exception e)
		{
			SDKLogger.error(e.getMessage(), e);
			// Exceptions from getAppConf, from building the job and from queueing all land here,
			// so no success response is given for any of them.
			object = logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
		}
		return object;
	}
}
