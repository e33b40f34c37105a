/*
 * Queues a sunglasses PsGroups job and answers the call with a success response, or with a
 * queue-failure error response when any step in the try throws. The job is built from the call's
 * parameters as a JSON string, the callback ID and the configured app key. Its result is not part
 * of what proceed returns.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.get.GetSunglassesPsGroupsJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesPsGroupsLogic;

import org.json.JSONObject;

public class GetSunglassesPsGroupsFunction extends SDKFREFunction
{
	public GetSunglassesPsGroupsFunction()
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
		GetSunglassesPsGroupsLogic logic = new GetSunglassesPsGroupsLogic();
		JSONObject object;
		try
		{
			AppConf appConf = logic.getAppConf();
			// JOB作成
			GetSunglassesPsGroupsJob job = new GetSunglassesPsGroupsJob(param.toString(), callbackId, appConf.getAppKey());
			// The success response below is created only if this call returns without throwing.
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
