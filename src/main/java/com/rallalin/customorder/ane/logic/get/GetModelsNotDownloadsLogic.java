/*
 * Answers a models request without contacting S3 or reading the cache: the request parameters are
 * echoed back under model with resultCode DATA_NOT_FOUND.
 */
package com.rallalin.customorder.ane.logic.get;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.ResultCodeConst;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

import org.json.JSONObject;

/**
 * モデル情報/modelsの3Dモデルデータダウンロード無しのロジック
 */
public class GetModelsNotDownloadsLogic extends CommonLogic {

    public GetModelsNotDownloadsLogic() {
    }

    public JSONObject procAsync(String paramString) {
        JSONObject responseJson;
        try {
            // A string that is not a JSON object throws here and yields the generic getModels
            // error response.
            JSONObject param = new JSONObject(paramString);
            responseJson = this.proc(param);
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            responseJson = this.createErrorResponse(PlistUtil.getString("message.getModels.error"));
        }
        return responseJson;
    }

    /**
     * リクエストパラメータをモデル情報としてレスポンスを作成
     *
     * @throws Exception
     */
    private JSONObject proc(JSONObject param) throws Exception {
        JSONObject responseJson;
        try {
            responseJson = new JSONObject();
            // The parsed request is stored as is, so every key the caller sent appears under
            // model; the success wrapper is not used.
            responseJson.put("model", param);
            responseJson.put("resultCode", ResultCodeConst.DATA_NOT_FOUND);
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            return this.createErrorResponse(PlistUtil.getString("message.getModels.error"));
        }

        return responseJson;
    }

}
