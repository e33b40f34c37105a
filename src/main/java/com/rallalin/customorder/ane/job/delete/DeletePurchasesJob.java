/*
 * Deletes purchases through DeletePurchasesLogic as a persisted job that needs the network, and
 * reports the result to the AIR side with status events. Only the hex ciphertext of the JSON
 * parameter is stored. process decrypts it with appKey() and runs the logic. The logic's status
 * then picks a success event, a fail event, or an exception thrown from process.
 */
package com.rallalin.customorder.ane.job.delete;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.rallalin.customorder.ane.logic.delete.DeletePurchasesLogic;
import com.path.android.jobqueue.Params;

public class DeletePurchasesJob extends SDKJob {
    private static final long serialVersionUID = 1L;

    /**
     * Encrypted JSON parameter. It is written once in the constructor and decrypted just before
     * the logic call.
     */
    private final String param;

    public DeletePurchasesJob(String paramJson, String dekKey) {
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        AESCipher cipher = new AESCipher(dekKey);
        param = cipher.encryptHex(paramJson);

    }

    @Override
    protected void process() throws Throwable {
        FREContext context = JINSCustomOrderContext.getInstance();
        DeletePurchasesLogic mLogic = new DeletePurchasesLogic();

        AESCipher cipher = new AESCipher(appKey());

        int rc = mLogic.proc(cipher.decryptHex(param));
        // The status is looked up from rc. Success dispatches getJsonStr unchanged. Fail and
        // client error share the error path below.
        if (mLogic.getStatus(rc) == CommonLogic.STATUSCODE_SUCCESS) {
            context.dispatchStatusEventAsync("runJob.ane.success", mLogic.getJsonStr());
        } else if (mLogic.getStatus(rc) == CommonLogic.STATUSCODE_FAIL || mLogic.getStatus(rc) == CommonLogic.STATUSCODE_ERROR_CLIENT) {
            String errMsg = mLogic.getMessage();
            // With a non-empty message the logic builds its own error JSON. With a null or empty
            // message the API's error response in getJsonStr is parsed instead.
            context.dispatchStatusEventAsync("runJob.ane.fail",
                        (errMsg != null && !errMsg.isEmpty()) ?
                                mLogic.createErrorResponseJsonStr(mLogic.getMessage()) :
                                mLogic.parseApiErrorResponseStr(mLogic.getJsonStr()));
        } else {
            SDKLogger.info("retry job [" + DeletePurchasesJob.class.getSimpleName() + "]");
            // Any status other than success, fail or client error is logged, then ends the run
            // with an exception naming this class.
            throw new Exception("retry job [" + DeletePurchasesJob.class.getSimpleName() + "]");
        }
    }
}
