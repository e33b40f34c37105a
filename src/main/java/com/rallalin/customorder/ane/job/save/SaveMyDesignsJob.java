/*
 * Runs the my-designs save logic as a persisted, network-bound job and reports back through two
 * fixed status event names, not a callback id. The constructor stores the parameter as hex
 * ciphertext made with the app key. process() decrypts it, runs the logic and maps the resulting
 * status to one of three outcomes: a success event, a failure event, or a thrown exception.
 */
package com.rallalin.customorder.ane.job.save;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.rallalin.customorder.ane.logic.save.SaveMyDesignsLogic;
import com.path.android.jobqueue.Params;

public class SaveMyDesignsJob extends SDKJob {
	private static final long serialVersionUID = 1L;
    private final String param;

    public SaveMyDesignsJob(String param, String apKey) {
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());
        AESCipher cipher = new AESCipher(apKey);
        this.param = cipher.encryptHex(param);
    }

    @Override
    protected void process() throws Throwable {
    	// Events go to the shared extension context instance.
    	FREContext context = JINSCustomOrderContext.getInstance();
        SaveMyDesignsLogic logic = new SaveMyDesignsLogic();
        AESCipher cipher = new AESCipher(appKey());
        // rc is read only through getStatus(). The JSON body and the message are then read back
        // from the same logic instance, so proc must run on it before those reads.
        int rc = logic.proc(cipher.decryptHex(param));
        if (logic.getStatus(rc) == CommonLogic.STATUSCODE_SUCCESS) {
            // On success, the raw JSON held by the logic is sent as the event payload.
            context.dispatchStatusEventAsync("runJob.ane.success", logic.getJsonStr());
        } else {
            // Failures and client errors are reported, not rerun. A non-null, non-empty message is
            // wrapped in an error JSON; a null or empty message means the error is parsed from the
            // API's JSON body instead.
            if (logic.getStatus(rc) == CommonLogic.STATUSCODE_FAIL || logic.getStatus(rc) == CommonLogic.STATUSCODE_ERROR_CLIENT) {
            	String errMsg = logic.getMessage();
                context.dispatchStatusEventAsync(
                        "runJob.ane.fail",
                        errMsg != null && !errMsg.isEmpty() ?
                                logic.createErrorResponseJsonStr(logic.getMessage())
                                : logic.parseApiErrorResponseStr(logic.getJsonStr()));
            } else {
                // Any other status sends no event and ends the run by throwing, which the log and
                // exception text mark as a retry of this job.
                SDKLogger.info("retry job [SaveMyDesignsJob]");
                throw new Exception("retry job [SaveMyDesignsJob]");
            }
        }
    }
}
