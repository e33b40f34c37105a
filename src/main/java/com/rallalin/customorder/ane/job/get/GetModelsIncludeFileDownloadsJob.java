/*
 * Follows the plain model download flow, but for codes that already have files. With a
 * modelDataUrl, GetModelsIncludeFileDownloadsLogic fetches it into filesFld. Without one, the job
 * reports DATA_NOT_FOUND for the kataCd. The incoming model JSON, which the count job gives an
 * updatedAt field, is stored encrypted and decrypted with appKey() when the job runs.
 */
package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.ResultCodeConst;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetModelsIncludeFileDownloadsLogic;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

public class GetModelsIncludeFileDownloadsJob extends SDKJob {
    private static final long serialVersionUID = 1L;

    private final String paramString;
    private final String callbackId;
    private final File filesFld;

    public GetModelsIncludeFileDownloadsJob(String paramString, String callbackId, String apKey, File filesFld) {
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        AESCipher cipher = new AESCipher(apKey);
        this.paramString = cipher.encryptHex(paramString);
        this.callbackId = callbackId;
        this.filesFld = filesFld;
    }

    @Override
    protected void process() throws Throwable {
        SDKLogger.info("%s start", this.getClass().getSimpleName());
        AESCipher cipher = new AESCipher(appKey());
        JSONObject json = new JSONObject(cipher.decryptHex(paramString));

        JSONObject responseJsonObj = new JSONObject();

        // An absent, null or empty URL yields a DATA_NOT_FOUND reply instead of the SUCCESS reply
        // the plain download job gives. The reply holds only kataCd.
        if (json.isNull("modelDataUrl") || (json.getString("modelDataUrl").length() == 0)) {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("kataCd", json.getString("kataCd"));
            responseJsonObj.put("model", jsonRequest);
            responseJsonObj.put("resultCode", ResultCodeConst.DATA_NOT_FOUND);
        } else {
            String url = json.getString("modelDataUrl");
            // A URL that cannot be parsed throws here, so no event is dispatched for this model.
            URL parseUrl = new URL(url);

            GetModelsIncludeFileDownloadsLogic mLogic = new GetModelsIncludeFileDownloadsLogic(parseUrl, filesFld);
            // The whole decrypted model, including updatedAt, is passed to the logic.
            responseJsonObj = mLogic.proc(json);
        }

        JINSCustomOrderContext.dispatchEvent(callbackId, responseJsonObj.toString());
        SDKLogger.info("%s end", this.getClass().getSimpleName());
    }
}
