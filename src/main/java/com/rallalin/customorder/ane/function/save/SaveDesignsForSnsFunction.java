/*
 * Builds a SaveDesignsForSnsJob from the request JSON, the callback id and the AppConf app key,
 * then queues it in the background. The response reports only whether the job was queued. Any
 * exception along the way turns into an error response built from a message looked up by key.
 */
package com.rallalin.customorder.ane.function.save;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.save.SaveDesignsForSnsJob;
import com.rallalin.customorder.ane.logic.save.SaveDesignsForSnsLogic;

import org.json.JSONObject;

public class SaveDesignsForSnsFunction extends SDKFREFunction {

    @Override
    protected JSONObject proceed(FunctionParam functionParam) throws Exception {
        //リクエストデータ取得
        JSONObject param = functionParam.getParams();
        // Only the job sees this id; the response built below does not include it.
        String callbackId = functionParam.getCallbackId();
        //ロジック生成
        SaveDesignsForSnsLogic logic = new SaveDesignsForSnsLogic();
        JSONObject object = null;
        try {
            //アプリケーション情報取得
            AppConf appConf = logic.getAppConf();
            //非同期処理ジョブ生成
            SaveDesignsForSnsJob job = new SaveDesignsForSnsJob(param.toString(), callbackId, appConf.getAppKey());
            //バックグラウンドジョブキューに追加
            JINSCustomOrderContext.getJobManager().addJobInBackground(job);
            //成功レスポンス生成
            object = logic.createSuccessResponse();
        } catch (Exception e) {
            // If createSuccessResponse throws after queuing has succeeded, this branch still
            // reports a queue failure even though the job is already queued.
            SDKLogger.error(e.getMessage(), e);
            object = logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
        }
        return object;
    }

}
