/*
 * Deletes a favorite gallery entry as a persisted job that needs the network, and sends whatever
 * JSON the logic returns to the caller under its callback id. There is no branching on a result
 * code. Success and error bodies both go through dispatchEvent, between a start log line and an
 * end log line.
 */
package com.rallalin.customorder.ane.job.delete;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.delete.DeleteMyFavoriteGalleryLogic;
import com.path.android.jobqueue.Params;

import org.json.JSONObject;

public class DeleteMyFavoriteGalleryJob extends SDKJob {
    private static final long serialVersionUID = 1L;

    private final String paramString;
    /**
     * Stored in plain form and passed to dispatchEvent, so the response reaches the caller that
     * asked for it.
     */
    private final String callbackId;

    public DeleteMyFavoriteGalleryJob(String paramString, String callbackId, String apKey) {
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        AESCipher cipher = new AESCipher(apKey);
        // The job is persisted, and this field keeps only the hex ciphertext; process decrypts it
        // with the app key before calling the logic.
        this.paramString = cipher.encryptHex(paramString);
        this.callbackId = callbackId;
    }

    @Override
    protected void process() throws Throwable {
        SDKLogger.info("%s start", this.getClass().getSimpleName());
        DeleteMyFavoriteGalleryLogic mLogic = new DeleteMyFavoriteGalleryLogic();

        AESCipher cipher = new AESCipher(appKey());
        // The decrypted parameter goes straight to the logic, and the object it returns is the
        // whole response.
        JSONObject responseJsonObj = mLogic.proc(cipher.decryptHex(paramString));

        JINSCustomOrderContext.dispatchEvent(callbackId, responseJsonObj.toString());
        SDKLogger.info("%s end", this.getClass().getSimpleName());
    }
}
