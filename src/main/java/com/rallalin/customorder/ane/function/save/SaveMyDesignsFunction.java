/*
 * Validates a "my design" save request, then assigns it a new id and queues the save as a
 * background job. A failed validation returns the field messages and queues nothing. On success
 * the same time-based UUID goes both into the request that the job receives and into the response.
 * This lets the caller know the id before the job runs. No callback id is passed to this job.
 */
package com.rallalin.customorder.ane.function.save;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.UUIDUtils;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.save.SaveMyDesignsJob;
import com.rallalin.customorder.ane.logic.save.SaveMyDesignsLogic;

import java.util.Map;

import org.json.JSONObject;

public class SaveMyDesignsFunction extends SDKFREFunction {

    @Override
    protected JSONObject proceed(FunctionParam functionParam) throws Exception {
        //リクエストデータ取得
        JSONObject param = functionParam.getParams();
        //ロジック生成
        SaveMyDesignsLogic logic = new SaveMyDesignsLogic();
        JSONObject object = null;
        try {
            //リクエストデータバリデーション
            Map<String, String> message = logic.validation(param);
            // An empty map means every check passed. Any entry sends back the messages and skips
            // the job.
            if (!message.isEmpty()) {
                //レスポンス生成
                object = logic.createValidationErrorResponse(message);
            } else {
                //UUID取得
                String uuid = UUIDUtils.generateTimeBasedUUIDString();
                //レスポンスデータ生成
                JSONObject myDesign = new JSONObject();
                // The response has the shape {"myDesign":{"myDesignId":uuid}}, so the caller
                // learns the new id from this call alone.
                myDesign.put("myDesignId", uuid);
                JSONObject json = new JSONObject();
                json.put("myDesign", myDesign);
                //アプリケーション情報取得
                AppConf appConf = logic.getAppConf();
                // This must come before param.toString() below. Otherwise the serialized request
                // given to the job would lack the id that the response already promised.
                param.put("myDesignId", uuid);
                //非同期処理ジョブ生成
                SaveMyDesignsJob job = new SaveMyDesignsJob(param.toString(), appConf.getAppKey());
                //バックグラウンドジョブキューに追加
                JINSCustomOrderContext.getJobManager().addJobInBackground(job);
                //レスポンス生成
                object = logic.createSuccessResponse(json);
            }
        } catch (Exception e) {
            // An exception thrown after the job was queued still produces this error response, and
            // the caller then never sees the generated id.
            SDKLogger.error(e.getMessage(), e);
            object = logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
        }
        return object;
    }

}
