/*
 * Queues a sunglasses products stock job and replies with a success response, or with a
 * queue-failure error response if the configuration read or the queueing throws. The job carries
 * the parameters as a JSON string, the callback ID and the app key from configuration. Its
 * eventual outcome is not part of the value returned here.
 */
package com.rallalin.customorder.ane.function.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.get.GetSunglassesProductsStockJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesProductsStockLogic;

import org.json.JSONObject;

public class GetSunglassesProductsStockFunction extends SDKFREFunction
{
	public GetSunglassesProductsStockFunction()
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
		GetSunglassesProductsStockLogic logic = new GetSunglassesProductsStockLogic();
		JSONObject object;
		try
		{
			AppConf appConf = logic.getAppConf();
			// JOB作成
			GetSunglassesProductsStockJob job = new GetSunglassesProductsStockJob(param.toString(), callbackId, appConf.getAppKey());
			JINSCustomOrderContext.getJobManager().addJobInBackground(job);
			object = logic.createSuccessResponse();
		}
		catch (Exception e)
		{
			SDKLogger.error(e.getMessage(), e);
			// The message text is looked up by key, and the error response is returned in place of
			// the success response.
			object = logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
		}
		return object;
	}
}
