/*
 * Queues a sunglasses models count job and replies with a success response, or with a
 * queue-failure error response when any step in the try throws. The job is built from the
 * parameters serialized to a JSON string, the callback ID, the app key from configuration and the
 * application's files directory, which comes from the activity held by the shared context.
 */
package com.rallalin.customorder.ane.function.get;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.get.GetSunglassesModelsCountJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesModelsCountLogic;

import java.io.File;

import org.json.JSONObject;

public class GetSunglassesModelsFunction extends SDKFREFunction
{
	public GetSunglassesModelsFunction()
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
		GetSunglassesModelsCountLogic logic = new GetSunglassesModelsCountLogic();
		// FREContext
		FREContext context = JINSCustomOrderContext.getInstance();
		// getInstance runs outside the try, so a failure there propagates from proceed rather than
		// being turned into an error response.
		JSONObject object;
		try
		{
			AppConf appConf = logic.getAppConf();
			// ベースファイルフォルダ取得
			File filesFld = context.getActivity().getApplicationContext().getFilesDir();
			// JOB作成
			GetSunglassesModelsCountJob job = new GetSunglassesModelsCountJob(param.toString(), callbackId, appConf.getAppKey(), filesFld);
			// Queueing happens only once the configuration and files directory have been read
			// without error.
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
