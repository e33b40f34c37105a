/*
 * Queues a sunglasses count job and answers the call with a success response, or with a
 * queue-failure error response if anything inside the try throws. Besides the parameters as a JSON
 * string, the callback ID and the configured app key, the job receives the application's files
 * directory, reached through the activity of the shared context.
 */
package com.rallalin.customorder.ane.function.get;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.get.GetSunglassesCountJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesCountLogic;

import java.io.File;

import org.json.JSONObject;

public class GetSunglassesFunction extends SDKFREFunction
{
	public GetSunglassesFunction()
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
		GetSunglassesCountLogic logic = new GetSunglassesCountLogic();
		// FREContext
		FREContext context = JINSCustomOrderContext.getInstance();
		// The context is fetched before the try, so an exception from getInstance leaves proceed
		// instead of becoming an error response.
		JSONObject object;
		try
		{
			AppConf appConf = logic.getAppConf();
			// ベースファイルフォルダ取得
			File filesFld = context.getActivity().getApplicationContext().getFilesDir();
			// JOB作成
			GetSunglassesCountJob job = new GetSunglassesCountJob(param.toString(), callbackId, appConf.getAppKey(), filesFld);
			// Reached only after both the configuration and the files directory were obtained
			// without an exception.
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
