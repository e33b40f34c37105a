/*
 * Requests a price as a persisted job that needs the network. The JSON parameter is held only as
 * hex ciphertext. When run, it is decrypted with appKey() and passed to GetPriceLogic.procAsync,
 * and the returned object is dispatched to the callback id, with start and end log lines around
 * the work.
 */
package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetPriceLogic;
import com.path.android.jobqueue.Params;

import org.json.JSONObject;

public class GetPriceJob extends SDKJob {
    private static final long serialVersionUID = 1L;

    private final String paramString;
    /**
     * Callback id that routes the response back to the requesting caller.
     */
    private final String callbackId;

    public GetPriceJob(String paramString, String callbackId, String apKey) {
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        AESCipher cipher = new AESCipher(apKey);
        // The persisted job keeps only the hex ciphertext; process decrypts it with the app key.
        this.paramString = cipher.encryptHex(paramString);
        this.callbackId = callbackId;
    }

    @Override
    protected void process() throws Throwable {
        SDKLogger.info("%s start", this.getClass().getSimpleName());
        GetPriceLogic mLogic = new GetPriceLogic();

        AESCipher cipher = new AESCipher(appKey());

        // No check is made on the returned object, so result and error bodies reach the caller
        // alike.
        JSONObject responseJsonObj = mLogic.procAsync(cipher.decryptHex(paramString));

        JINSCustomOrderContext.dispatchEvent(callbackId, responseJsonObj.toString());
        SDKLogger.info("%s end", this.getClass().getSimpleName());
    }
}
