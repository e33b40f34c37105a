/*
 * Handles one model passed on by the count job. When the model has a modelDataUrl,
 * GetModelsDownloadsLogic downloads from it into filesFld. When it has none, the job answers at
 * once with a SUCCESS result. Either way one JSON response goes to the callback id. The model JSON
 * is encrypted in the constructor and decrypted with appKey() in process.
 */
package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.ResultCodeConst;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetModelsDownloadsLogic;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

public class GetModelsDownloadsJob extends SDKJob {
    private static final long serialVersionUID = 1L;

    private final String paramString;
    private final String callbackId;
    private final File filesFld;

    public GetModelsDownloadsJob(String paramString, String callbackId, String apKey, File filesFld) {
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        AESCipher cipher = new AESCipher(apKey);
        // Holds the encrypted model JSON, so the persisted job keeps no plaintext.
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
        // An absent, JSON-null or empty URL skips the download, because isNull is true both for a
        // missing key and for a null value.
        if (json.isNull("modelDataUrl") || (json.getString("modelDataUrl").length() == 0)) {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("kataCd", json.getString("kataCd"));
            // 3dmodelDataPath repeats the raw modelDataUrl value rather than a file path, since
            // nothing was downloaded.
            jsonRequest.put("3dmodelDataPath", json.opt("modelDataUrl"));
            responseJsonObj.put("model", jsonRequest);
            responseJsonObj.put("resultCode", ResultCodeConst.SUCCESS);
        } else {
            String url = json.getString("modelDataUrl");
            // new URL throws MalformedURLException for a string it cannot parse, which ends
            // process before any dispatch.
            URL parseUrl = new URL(url);
            GetModelsDownloadsLogic mLogic = new GetModelsDownloadsLogic(parseUrl, filesFld);

            // The logic's result replaces the empty object and is sent unchanged.
            responseJsonObj = mLogic.proc(json);
        }

        JINSCustomOrderContext.dispatchEvent(callbackId, responseJsonObj.toString());
        SDKLogger.info("%s end", this.getClass().getSimpleName());
    }
}
