/*
 * Validates a user save request and, if it passes, queues a SaveUserJob carrying the serialized
 * request and the AppConf app key. Validation failures come back as field messages with no job
 * queued. No callback id is read or passed to this job.
 */
package com.rallalin.customorder.ane.function.save;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.save.SaveUserJob;
import com.rallalin.customorder.ane.logic.save.SaveUserLogic;

import java.util.Map;

import org.json.JSONObject;

public class SaveUserFunction extends SDKFREFunction {

    @Override
    protected JSONObject proceed(FunctionParam functionParam) throws Exception {
        //リクエストデータ取得
        JSONObject param = functionParam.getParams();
        //ロジック生成
        SaveUserLogic logic = new SaveUserLogic();
        JSONObject object = null;
        try {
            //リクエストデータバリデーション
            Map<String, String> message = logic.validation(param);
            // A non-empty map stops the flow before AppConf is read, so invalid input never
            // touches the job queue.
            if (!message.isEmpty()) {
                //レスポンス生成
                object = logic.createValidationErrorResponse(message);
            } else {
                //アプリケーション情報取得
                AppConf appConf = logic.getAppConf();
                //非同期処理ジョブ生成
                SaveUserJob job = new SaveUserJob(param.toString(), appConf.getAppKey());
                //バックグラウンドジョブキューに追加
                JINSCustomOrderContext.getJobManager().addJobInBackground(job);
                //レスポンス生成
                object = logic.createSuccessResponse();
            }
        } catch (Exception e) {
            // This also catches exceptions thrown by validation itself. Those then appear as a
            // queue failure rather than a validation error.
            SDKLogger.error(e.getMessage(), e);
            object = logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
        }
        return object;
    }

}
