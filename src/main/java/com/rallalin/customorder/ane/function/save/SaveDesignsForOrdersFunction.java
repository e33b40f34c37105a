/*
 * Queues an order design save as a background job and returns at once. The request JSON, the
 * callback id and the app key read through SaveDesignsForOrdersLogic go into a
 * SaveDesignsForOrdersJob. That job is placed on the shared job manager of JINSCustomOrderContext.
 * The caller receives only a success or error response about the queuing step.
 */
package com.rallalin.customorder.ane.function.save;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.save.SaveDesignsForOrdersJob;
import com.rallalin.customorder.ane.logic.save.SaveDesignsForOrdersLogic;

import org.json.JSONObject;

public class SaveDesignsForOrdersFunction extends SDKFREFunction {

    @Override
    protected JSONObject proceed(FunctionParam functionParam) throws Exception {
        //リクエストデータ取得
        JSONObject param = functionParam.getParams();
        String callbackId = functionParam.getCallbackId();
        //ロジック生成
        SaveDesignsForOrdersLogic logic = new SaveDesignsForOrdersLogic();
        JSONObject object = null;
        // getAppConf runs first because the job's constructor needs the app key. A failure there
        // means no job is created.
        try {
            //アプリケーション情報取得
            AppConf appConf = logic.getAppConf();
            //非同期処理ジョブ生成
            SaveDesignsForOrdersJob job = new SaveDesignsForOrdersJob(param.toString(), callbackId, appConf.getAppKey());
            //バックグラウンドジョブキューに追加
            JINSCustomOrderContext.getJobManager().addJobInBackground(job);
            //成功レスポンス生成
            object = logic.createSuccessResponse();
        } catch (Exception e) {
            // The exception is logged with its stack trace before it is replaced by a generic
            // message looked up by key, so the cause survives only in the log.
            SDKLogger.error(e.getMessage(), e);
            object = logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
        }
        return object;
    }

}
