/*
 * Hands a gallery design save off to a background job and answers the caller right away. The
 * request JSON is serialized into a SaveDesignsForGalleriesJob with the callback id and the app
 * key from the logic's AppConf. The job is then queued on the job manager held by
 * JINSCustomOrderContext. The returned JSON only says whether queuing worked, not how the save
 * ended.
 */
package com.rallalin.customorder.ane.function.save;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.save.SaveDesignsForGalleriesJob;
import com.rallalin.customorder.ane.logic.save.SaveDesignsForGalleriesLogic;

import org.json.JSONObject;

public class SaveDesignsForGalleriesFunction extends SDKFREFunction {

    @Override
    protected JSONObject proceed(FunctionParam functionParam) throws Exception {
        //リクエストデータ取得
        JSONObject param = functionParam.getParams();
        // The callback id is not used here; it only travels inside the job.
        String callbackId = functionParam.getCallbackId();
        //ロジック生成
        SaveDesignsForGalleriesLogic logic = new SaveDesignsForGalleriesLogic();
        JSONObject object = null;
        try {
            //アプリケーション情報取得
            AppConf appConf = logic.getAppConf();
            //非同期処理ジョブ生成
            SaveDesignsForGalleriesJob job = new SaveDesignsForGalleriesJob(param.toString(), callbackId, appConf.getAppKey());
            //バックグラウンドジョブキューに追加
            JINSCustomOrderContext.getJobManager().addJobInBackground(job);
            //成功レスポンス生成
            object = logic.createSuccessResponse();
        } catch (Exception e) {
            // An exception from reading AppConf, building or queuing the job, or building the
            // success response all end here, so the caller gets the same queue-failure message
            // whichever step failed.
            SDKLogger.error(e.getMessage(), e);
            object = logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
        }
        return object;
    }

}
