/*
 * Sends an order update to a background UpdateOrdersJob built from the request JSON string, the
 * callback id and the AppConf app key. It returns a success response once the job is queued. Any
 * exception is logged and answered with the common queue-failure message.
 */
package com.rallalin.customorder.ane.function.update;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.update.UpdateOrdersJob;
import com.rallalin.customorder.ane.logic.update.UpdateOrdersLogic;

import org.json.JSONObject;

public class UpdateOrdersFunction extends SDKFREFunction {

    @Override
    protected JSONObject proceed(FunctionParam functionParam) throws Exception {
        //リクエストデータ取得
        JSONObject param = functionParam.getParams();
        String callbackId = functionParam.getCallbackId();
        //ロジック生成
        UpdateOrdersLogic logic = new UpdateOrdersLogic();
        JSONObject object = null;
        // No validation happens here; the request goes to the job as received.
        try {
            //アプリケーション情報取得
            AppConf appConf = logic.getAppConf();
            //非同期処理ジョブ生成
            UpdateOrdersJob job = new UpdateOrdersJob(param.toString(), callbackId, appConf.getAppKey());
            //バックグラウンドジョブキューに追加
            JINSCustomOrderContext.getJobManager().addJobInBackground(job);
            //レスポンス生成
            object = logic.createSuccessResponse();
        } catch (Exception e) {
            // The stack trace is logged before the generic message replaces it.
            SDKLogger.error(e.getMessage(), e);
            object = logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
        }
        return object;
    }

}
