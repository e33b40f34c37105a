/*
 * Queues a sunglasses stamps job and answers the call with a success response, or with a
 * queue-failure error response if reading the configuration or queueing throws. The job gets the
 * parameters serialized to a JSON string, the callback ID and the configured app key. The job's
 * later result is not included in this return value.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.get.GetSunglassesStampsJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesStampsLogic;

import org.json.JSONObject;

public class GetSunglassesStampsFunction extends SDKFREFunction
{
	public GetSunglassesStampsFunction()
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
		GetSunglassesStampsLogic logic = new GetSunglassesStampsLogic();
		JSONObject object;
		try
		{
			// An exception here skips both job creation and queueing and goes straight to the
			// catch.
			AppConf appConf = logic.getAppConf();
			// JOB作成
			GetSunglassesStampsJob job = new GetSunglassesStampsJob(param.toString(), callbackId, appConf.getAppKey());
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
