/*
 * Answers a sunglasses model request without touching S3 or the local cache. The parsed request is
 * echoed back under "sunglassesModel" with resultCode DATA_NOT_FOUND.
 */
package com.rallalin.customorder.ane.logic.get;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.ResultCodeConst;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

import org.json.JSONObject;

public class GetSunglassesModelsNotDownloadsLogic extends CommonLogic {

    /**
     * Malformed JSON in param is caught here and returned as the configured error response.
     */
    public JSONObject procAsync(String param) {
        JSONObject ret = null;
        try {
            JSONObject jsonObject = new JSONObject(param);
            ret = this.proc(jsonObject);
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            return this.createErrorResponse(PlistUtil.getString("message.getSunglassesModels.error"));
        }

        return ret;
    }

    private JSONObject proc(JSONObject jsonObject) throws Exception {
        JSONObject ret = null;
        try {
            JSONObject resObj = new JSONObject();
            // The whole request object is echoed here, not only kataCd.
            resObj.put("sunglassesModel", jsonObject);
            resObj.put("resultCode", ResultCodeConst.DATA_NOT_FOUND);
            ret = resObj;
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            return this.createErrorResponse(PlistUtil.getString("message.getSunglassesModels.error"));
        }

        return ret;
    }
}
