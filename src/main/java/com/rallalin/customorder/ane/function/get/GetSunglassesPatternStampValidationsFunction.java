/*
 * Queues a job for the sunglasses pattern stamp validations and replies with a success response,
 * or with a queue-failure error response if the try throws. Unlike the other job-queueing
 * functions here, it never reads the call's parameters. The job is built with null in their place,
 * so only the callback ID and the configured app key reach it.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.get.GetSunglassesPatternStampValidationsJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesPatternStampValidationsLogic;

import org.json.JSONObject;

public class GetSunglassesPatternStampValidationsFunction extends SDKFREFunction
{
	public GetSunglassesPatternStampValidationsFunction()
	{
		super();
	}

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception
	{
		// コールバックID
		String callbackId = functionParam.getCallbackId();
		// Logic
		GetSunglassesPatternStampValidationsLogic logic = new GetSunglassesPatternStampValidationsLogic();
		JSONObject object;
		try
		{
			AppConf appConf = logic.getAppConf();
			// JOB作成
			GetSunglassesPatternStampValidationsJob job = new GetSunglassesPatternStampValidationsJob(null, callbackId, appConf.getAppKey());
			JINSCustomOrderContext.getJobManager().addJobInBackground(job);
			object = logic.createSuccessResponse();
		}
		catch (Exception e)
		{
			SDKLogger.error(e.getMessage(), e);
			// Failures in getAppConf, in building the job and in queueing all take this same path.
			object = logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
		}
		return object;
	}
}
