/*
 * Background job that sends a design update and reports the outcome to the AIR side through status
 * events. The constructor keeps the JSON request only in AES-encrypted hex form, and the job is
 * queued with requireNetwork() and persist(). process() decrypts the request with appKey() and
 * runs UpdateMyDesignsLogic.proc, then folds the returned code through getStatus. It then
 * dispatches a success or fail event, or throws for network and server-side outcomes.
 */
package com.rallalin.customorder.ane.job.update;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.rallalin.customorder.ane.logic.update.UpdateMyDesignsLogic;
import com.path.android.jobqueue.Params;

public class UpdateMyDesignsJob extends SDKJob {

    private static final long serialVersionUID = 1L;

    /** パラメータ[json] */
    private final String param;

	public UpdateMyDesignsJob(String json, String apKey) {
		super(new Params(DEFAULT_PRIORITY)
				.requireNetwork()
				.persist());
		AESCipher cipher = new AESCipher(apKey);
		// Decryption in process() uses appKey() rather than apKey, so both must give the same key
		// for the request to be recovered.
		this.param = cipher.encryptHex(json);
				
	}

    @Override
	protected void process() throws Throwable {
        FREContext context = JINSCustomOrderContext.getInstance();
        UpdateMyDesignsLogic logic = new UpdateMyDesignsLogic();

        //パラメータの復号
        AESCipher cipher = new AESCipher(appKey());
		String json = cipher.decryptHex(this.param);
		
        // getStatus passes -1 and -2 through and maps HTTP-style codes, so for example a 409
        // becomes STATUSCODE_ERROR_CLIENT and is reported as a fail event, while 200 becomes
        // success.
        int rc = logic.proc(json);
        if (logic.getStatus(rc) == CommonLogic.STATUSCODE_SUCCESS) {
            // サーバ側処理成功
            context.dispatchStatusEventAsync("runJob.ane.success", logic.getJsonStr());
        } else if (logic.getStatus(rc) == CommonLogic.STATUSCODE_FAIL || logic.getStatus(rc) == CommonLogic.STATUSCODE_ERROR_CLIENT) {
            // サーバ側処理失敗
            String errMsg = logic.getMessage();
            if (errMsg != null && !errMsg.isEmpty()) {
                // クライアント側の処理で何らかのエラーが発生した場合
                context.dispatchStatusEventAsync("runJob.ane.fail", logic.createErrorResponseJsonStr(logic.getMessage()));
            } else {
                // API側からのエラーレスポンス
                context.dispatchStatusEventAsync("runJob.ane.fail", logic.parseApiErrorResponseStr(logic.getJsonStr()));
            }
        } else {
        	// 失敗時にリトライ
        	SDKLogger.info("retry job [UpdateMyDesignsJob]");
        	// Only STATUSCODE_ERROR_NETWORK and STATUSCODE_ERROR_SERVER reach this branch. No
        	// event is dispatched, and the exception leaves process() so the job queue sees the
        	// run as failed.
        	throw new Exception("retry job [UpdateMyDesignsJob]");
        }
    
	}
}
