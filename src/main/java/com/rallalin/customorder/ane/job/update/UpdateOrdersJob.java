/*
 * Background job that submits an order update and returns the result to the caller named by
 * callbackId. The constructor keeps the JSON request only in AES-encrypted hex form for a
 * network-requiring, persisted job. process() decrypts the request with appKey() and passes it to
 * UpdateOrdersLogic.proc. It dispatches the returned JSONObject as text without inspecting it, so
 * there is no status branching or retry path here.
 */
package com.rallalin.customorder.ane.job.update;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.update.UpdateOrdersLogic;
import com.path.android.jobqueue.Params;

import org.json.JSONObject;

public class UpdateOrdersJob extends SDKJob {

    private static final long serialVersionUID = 1L;
 
    /** パラメータ[json] */
    private final String paramString;

    /** コールバックID */
    private final String callbackId;

    public UpdateOrdersJob(String json, String callbackId, String apKey) {
        super(new Params(DEFAULT_PRIORITY)
                .requireNetwork()
                .persist());
        // パラメータの暗号化
        AESCipher cipher = new AESCipher(apKey);
        this.paramString = cipher.encryptHex(json);
        // callbackId is kept unencrypted and is the only thing that routes the result in
        // dispatchEvent.
        this.callbackId = callbackId;
    }

    @Override
    protected void process() throws Throwable {
    	SDKLogger.info("%s start", this.getClass().getSimpleName());
        UpdateOrdersLogic logic = new UpdateOrdersLogic();

        // パラメータの復号
        AESCipher cipher = new AESCipher(appKey());
        String jsonStr = cipher.decryptHex(this.paramString);

        // An exception from decryption or proc leaves process() before dispatchEvent, so no
        // callback event is sent in that case.
        JSONObject jsonObj = logic.proc(jsonStr);
        // 送信結果を返す
        JINSCustomOrderContext.dispatchEvent(this.callbackId, jsonObj.toString());
        SDKLogger.info("%s end", this.getClass().getSimpleName());
    }
}
