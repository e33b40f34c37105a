/*
 * Deletes designs through DeleteMyDesignsLogic as a persisted job that needs the network, and
 * reports the outcome to the AIR side as a status event. The constructor encrypts the JSON
 * parameter to hex, so the job holds only ciphertext. process decrypts that text with appKey() and
 * runs the logic. The logic's status then decides between a success event, a fail event or a
 * thrown exception.
 */
package com.rallalin.customorder.ane.job.delete;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.rallalin.customorder.ane.logic.delete.DeleteMyDesignsLogic;
import com.path.android.jobqueue.Params;

public class DeleteMyDesignsJob extends SDKJob {
    private static final long serialVersionUID = 1L;

    /**
     * Hex ciphertext of the JSON parameter, set once in the constructor and read only in process.
     */
    private final String param;

    public DeleteMyDesignsJob(String paramJson, String dekKey) {
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        AESCipher cipher = new AESCipher(dekKey);
        param = cipher.encryptHex(paramJson);
    }

    @Override
    protected void process() throws Throwable {
        FREContext context = JINSCustomOrderContext.getInstance();
        DeleteMyDesignsLogic mLogic = new DeleteMyDesignsLogic();

        AESCipher cipher = new AESCipher(appKey());

        int rc = mLogic.proc(cipher.decryptHex(param));
        // getStatus(rc) sorts the return code three ways. Success sends the logic's JSON. Fail or
        // client error sends an error body. Any other status is thrown.
        if (mLogic.getStatus(rc) == CommonLogic.STATUSCODE_SUCCESS) {
            context.dispatchStatusEventAsync("runJob.ane.success", mLogic.getJsonStr());
        } else if (mLogic.getStatus(rc) == CommonLogic.STATUSCODE_FAIL || mLogic.getStatus(rc) == CommonLogic.STATUSCODE_ERROR_CLIENT) {
            String errMsg = mLogic.getMessage();
            // A non-empty message from the logic is wrapped by createErrorResponseJsonStr. A null
            // or empty message falls back to parsing the API error text held in getJsonStr.
            context.dispatchStatusEventAsync("runJob.ane.fail",
                        (errMsg != null && !errMsg.isEmpty()) ?
                                mLogic.createErrorResponseJsonStr(mLogic.getMessage()) :
                                mLogic.parseApiErrorResponseStr(mLogic.getJsonStr()));
        } else {
            SDKLogger.info("retry job [" + DeleteMyDesignsJob.class.getSimpleName() + "]");
            // Every remaining status ends the run by logging and then throwing an exception whose
            // message names this job class.
            throw new Exception("retry job [" + DeleteMyDesignsJob.class.getSimpleName() + "]");
        }
    }
}
