/*
 * Validates a "my design" update and queues it as a background UpdateMyDesignsJob carrying the
 * serialized request and the AppConf app key. Unlike the save path, no new id is made: the
 * response echoes the myDesign.myDesignId sent in the request. The caller can match the reply to
 * its design before the job runs. No callback id is used.
 */
package com.rallalin.customorder.ane.function.update;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.update.UpdateMyDesignsJob;
import com.rallalin.customorder.ane.logic.update.UpdateMyDesignsLogic;

import java.util.Map;

import org.json.JSONObject;

public class UpdateMyDesignsFunction extends SDKFREFunction {

    @Override
    protected JSONObject proceed(FunctionParam functionParam) throws Exception {
        //リクエストデータ取得
        JSONObject param = functionParam.getParams();
        //ロジック生成
        UpdateMyDesignsLogic logic = new UpdateMyDesignsLogic();
        JSONObject object = null;
        try {
            //リクエストデータバリデーション
            Map<String, String> message = logic.validation(param);
            // When validation passes, the code reads myDesign.myDesignId directly below. A request
            // without it makes getJSONObject or getString throw a JSONException.
            if (!message.isEmpty()) {
                //レスポンス生成
                object = logic.createValidationErrorResponse(message);
            } else {
                //myDesignId取得
                String myDesignId = param.getJSONObject("myDesign").getString("myDesignId");
                //レスポンスデータ生成
                JSONObject myDesign = new JSONObject();
                // The response is {"myDesign":{"myDesignId":id}}, with the id copied from the
                // request, e.g. "abc" in gives "abc" out.
                myDesign.put("myDesignId", myDesignId);
                JSONObject data = new JSONObject();
                data.put("myDesign", myDesign);
                //アプリケーション情報取得
                AppConf appConf = logic.getAppConf();
                //非同期処理ジョブ生成
                UpdateMyDesignsJob job = new UpdateMyDesignsJob(param.toString(), appConf.getAppKey());
                //バックグラウンドジョブキューに追加
                JINSCustomOrderContext.getJobManager().addJobInBackground(job);
                //レスポンス生成
                object = logic.createSuccessResponse(data);
            }
        } catch (Exception e) {
            // An exception at any point, including the id lookup above, yields this one error
            // message.
            SDKLogger.error(e.getMessage(), e);
            object = logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
        }
        return object;
    }
}
