/*
 * Queues a DeleteMyFavoriteGalleryJob carrying the request parameters as JSON text, the caller's
 * callback id and the configured app key. It then replies at once with a success response. No
 * validation runs before queuing.
 */
package com.rallalin.customorder.ane.function.delete;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.delete.DeleteMyFavoriteGalleryJob;
import com.rallalin.customorder.ane.logic.delete.DeleteMyFavoriteGalleryLogic;

import org.json.JSONObject;

public class DeleteMyFavoriteGalleryFunction extends SDKFREFunction {

	@Override
	protected JSONObject proceed(FunctionParam functionParam) throws Exception {

		JSONObject param = functionParam.getParams();
		String callbackId = functionParam.getCallbackId();

		DeleteMyFavoriteGalleryLogic logic = new DeleteMyFavoriteGalleryLogic();

		// If reading the app configuration or queuing throws, the exception is logged and the
		// caller receives the queue-failure message.
		try {
			AppConf appConf = logic.getAppConf();

			// Unlike the design and purchase deletions, this job also receives the callback id.
			DeleteMyFavoriteGalleryJob job = new DeleteMyFavoriteGalleryJob(param.toString(), callbackId, appConf.getAppKey());
			JINSCustomOrderContext.getJobManager().addJobInBackground(job);

			return logic.createSuccessResponse();
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			return logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
		}
	}
}
