/*
 * Queues a favorite gallery save as a SaveMyFavoriteGalleryJob. The job carries the serialized
 * request, the callback id and the app key from AppConf, and goes on the shared job manager. The
 * caller gets a success response once queuing returns, or a keyed error message if any step
 * throws.
 */
package com.rallalin.customorder.ane.function.save;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.job.save.SaveMyFavoriteGalleryJob;
import com.rallalin.customorder.ane.logic.save.SaveMyFavoriteGalleryLogic;

import org.json.JSONObject;

public class SaveMyFavoriteGalleryFunction extends SDKFREFunction {

    @Override
    protected JSONObject proceed(FunctionParam functionParam) throws Exception {
        //リクエストデータ取得
        JSONObject param = functionParam.getParams();
        // This id is only passed into the job.
        String callbackId = functionParam.getCallbackId();
        //ロジック生成
        SaveMyFavoriteGalleryLogic logic = new SaveMyFavoriteGalleryLogic();
        JSONObject object = null;
        try {
            //アプリケーション情報取得
            AppConf appConf = logic.getAppConf();
            //非同期処理ジョブ生成
            SaveMyFavoriteGalleryJob job = new SaveMyFavoriteGalleryJob(param.toString(), callbackId, appConf.getAppKey());
            //バックグラウンドジョブキューに追加
            JINSCustomOrderContext.getJobManager().addJobInBackground(job);
            //成功レスポンス生成
            object = logic.createSuccessResponse();
        } catch (Exception e) {
            // The logged exception is replaced by the common queue-failure message, whether
            // AppConf, the job or the queue failed.
            SDKLogger.error(e.getMessage(), e);
            object = logic.createErrorResponse(PlistUtil.getString("message.common.addJobQueueFailure"));
        }
        return object;
    }

}
