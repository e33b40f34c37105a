/*
 * Queues a network request for sunglasses PS groups as a background job. The constructor encrypts
 * the caller's parameter string with the app key and stores it with a callback id. When the queue
 * later calls process(), it decrypts that string, hands it to the logic object and sends the JSON
 * result back under the callback id.
 */
package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesPsGroupsLogic;
import com.path.android.jobqueue.Params;

import org.json.JSONObject;

public class GetSunglassesPsGroupsJob extends SDKJob {
	private static final long serialVersionUID = 1L;
	private final String paramString;
	private final String callbackId;

	public GetSunglassesPsGroupsJob(String paramString, String callbackId, String apKey) {
		// The job runs only while a network connection is available, and the queue persists it so
		// that it survives restarts.
		super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());
		AESCipher cipher = new AESCipher(apKey);
		// Kept as hex ciphertext in the persisted job; process() decrypts with the same app key.
		this.paramString = cipher.encryptHex(paramString);
		this.callbackId = callbackId;
	}

	@Override
	protected void process() throws Throwable {
		SDKLogger.info("%s start", this.getClass().getSimpleName());
		GetSunglassesPsGroupsLogic logic = new GetSunglassesPsGroupsLogic();
		AESCipher cipher = new AESCipher(appKey());
		JSONObject response = logic.procAsync(cipher.decryptHex(paramString));
		// The reply is sent under the id the caller supplied, with the JSON object turned into a
		// string.
		JINSCustomOrderContext.dispatchEvent(callbackId, response.toString());
		SDKLogger.info("%s end", this.getClass().getSimpleName());
	}
}
