/*
 * Queues a sunglasses patterns job and answers with a success response, or with a queue-failure
 * error response if reading the configuration or queueing throws. The job gets the call's
 * parameters serialized to a JSON string, the callback ID and the configured app key. What the job
 * later produces is not part of this return value.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.get.GetSunglassesPatternsJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesPatternsLogic;

import org.json.JSONObject;

public class GetSunglassesPatternsFunction extends SDKFREFunction
{
	public GetSunglassesPatternsFunction()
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
		GetSunglassesPatternsLogic logic = new GetSunglassesPatternsLogic();
		JSONObject object;
		try
		{
			// If the configuration cannot be read, no job is built or queued and the catch block
			// answers instead.
			AppConf appConf = logic.getAppConf();
			// JOB作成
			GetSunglassesPatternsJob job = new GetSunglassesPatternsJob(param.toString(), callbackId, appConf.getAppKey());
			JINSCustomOrderContext.getJobManager().addJobInBackground(job);
			object = logic.createSuccessResponse();
		}
		catch (Exception e)
		{
			SDKLogger.error(e.getMessage(), e);
			object = logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
		}
		return object;
	}
}
