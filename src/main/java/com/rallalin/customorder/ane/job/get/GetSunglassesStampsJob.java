/*
 * Queues a network request for sunglasses stamps as a background job. The constructor stores the
 * parameter string encrypted with the app key, together with a callback id. When process() runs,
 * it decrypts that string, passes it to the logic's async call and sends the JSON response back
 * under that callback id.
 */
package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesStampsLogic;
import com.path.android.jobqueue.Params;

import org.json.JSONObject;

public class GetSunglassesStampsJob extends SDKJob {
	private static final long serialVersionUID = 1L;
	private final String paramString;
	private final String callbackId;

	public GetSunglassesStampsJob(String paramString, String callbackId, String apKey) {
		// Requires a network connection before the job runs, and the queue persists the job so it
		// is kept until it runs.
		super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());
		AESCipher cipher = new AESCipher(apKey);
		// Encrypted before storage so the persisted job holds only hex ciphertext; decrypted with
		// the app key in process().
		this.paramString = cipher.encryptHex(paramString);
		this.callbackId = callbackId;
	}

	@Override
	protected void process() throws Throwable {
		SDKLogger.info("%s start", this.getClass().getSimpleName());
		GetSunglassesStampsLogic logic = new GetSunglassesStampsLogic();
		AESCipher cipher = new AESCipher(appKey());
		JSONObject response = logic.procAsync(cipher.decryptHex(paramString));
		// The response is serialised to text and delivered to the listener registered under
		// callbackId.
		JINSCustomOrderContext.dispatchEvent(callbackId, response.toString());
		SDKLogger.info("%s end", this.getClass().getSimpleName());
	}
}
