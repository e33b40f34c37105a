/*
 * Fetches pattern-stamp validation data through GetPatternStampValidationsLogic and dispatches the
 * JSON result to the callback id. It runs as a persisted job that needs the network. The logic
 * call takes no arguments, so callbackId is the only constructor input that is stored.
 */
package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetPatternStampValidationsLogic;
import com.path.android.jobqueue.Params;

import org.json.JSONObject;

public class GetPatternStampValidationsJob extends SDKJob {
    private static final long serialVersionUID = 1L;

    private final String callbackId;

    public GetPatternStampValidationsJob(String paramString, String callbackId, String apKey) {
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        this.callbackId = callbackId;
    }

    @Override
    protected void process() throws Throwable {
        SDKLogger.info("%s start", this.getClass().getSimpleName());
        GetPatternStampValidationsLogic mLogic = new GetPatternStampValidationsLogic();

        // No decryption step is needed because no parameter is kept.
        JSONObject responseJsonObj = mLogic.procAsync();

        JINSCustomOrderContext.dispatchEvent(callbackId, responseJsonObj.toString());
        SDKLogger.info("%s end", this.getClass().getSimpleName());
    }
}
