/*
 * Forwards an order save to a background SaveOrdersJob. The job carries the request JSON as a
 * string, the callback id and the AppConf app key. The method answers immediately with a success
 * response, or with a keyed error message when any step throws.
 */
package com.rallalin.customorder.ane.function.save;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.save.SaveOrdersJob;
import com.rallalin.customorder.ane.logic.save.SaveOrdersLogic;

import org.json.JSONObject;

public class SaveOrdersFunction extends SDKFREFunction {

    @Override
    protected JSONObject proceed(FunctionParam functionParam) throws Exception {
        //リクエストデータ取得
        JSONObject param = functionParam.getParams();
        String callbackId = functionParam.getCallbackId();
        //ロジック生成
        SaveOrdersLogic logic = new SaveOrdersLogic();
        JSONObject object = null;
        // No validation runs here, so the request reaches the job as given.
        try {
            //アプリケーション情報取得
            AppConf appConf = logic.getAppConf();
            //非同期処理ジョブ生成
            SaveOrdersJob job = new SaveOrdersJob(param.toString(), callbackId, appConf.getAppKey());
            //バックグラウンドジョブキューに追加
            JINSCustomOrderContext.getJobManager().addJobInBackground(job);
            //成功レスポンス生成
            object = logic.createSuccessResponse();
        } catch (Exception e) {
            // All failures map to one generic message; the detail is kept only in the log.
            SDKLogger.error(e.getMessage(), e);
            object = logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
        }
        return object;
    }

}
