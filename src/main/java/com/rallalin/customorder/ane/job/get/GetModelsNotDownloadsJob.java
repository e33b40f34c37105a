/*
 * Reports a requested model code that the API did not return. The count job queues it with a
 * one-field parameter holding kataCd. process passes the decrypted JSON to
 * GetModelsNotDownloadsLogic.procAsync and dispatches the result to the callback id. Like the
 * download jobs, it is persisted and requires the network.
 */
package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetModelsNotDownloadsLogic;
import com.path.android.jobqueue.Params;

import org.json.JSONObject;

public class GetModelsNotDownloadsJob extends SDKJob {
    private static final long serialVersionUID = 1L;

    private final String paramString;
    private final String callbackId;

    public GetModelsNotDownloadsJob(String paramString, String callbackId, String apKey) {
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        AESCipher cipher = new AESCipher(apKey);
        // Only hex ciphertext is kept in the persisted job; process decrypts it with the app key.
        this.paramString = cipher.encryptHex(paramString);
        // Same callback id as the sibling model jobs, so all their replies go to one caller.
        this.callbackId = callbackId;
    }

    @Override
    protected void process() throws Throwable {
        SDKLogger.info("%s start", this.getClass().getSimpleName());
        GetModelsNotDownloadsLogic mLogic = new GetModelsNotDownloadsLogic();

        AESCipher cipher = new AESCipher(appKey());

        // The logic's JSONObject is dispatched without change.
        JSONObject responseJsonObj = mLogic.procAsync(cipher.decryptHex(paramString));

        JINSCustomOrderContext.dispatchEvent(callbackId, responseJsonObj.toString());
        SDKLogger.info("%s end", this.getClass().getSimpleName());
    }
}
