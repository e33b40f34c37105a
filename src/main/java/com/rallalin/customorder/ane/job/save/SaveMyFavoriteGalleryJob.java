/*
 * Runs the save of a favourite gallery as a persisted background job that needs network. The
 * constructor encrypts the parameter string with the app key and stores it with a callback id.
 * process() decrypts it, passes it to the logic's proc call and dispatches the returned JSON as a
 * string to that callback id.
 */
package com.rallalin.customorder.ane.job.save;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.save.SaveMyFavoriteGalleryLogic;
import com.path.android.jobqueue.Params;

import org.json.JSONObject;

public class SaveMyFavoriteGalleryJob extends SDKJob {
	private static final long serialVersionUID = 1L;
	private final String paramString;
	private final String callbackId;

	public SaveMyFavoriteGalleryJob(String paramString, String callbackId, String apKey) {
		// Params makes the job wait for network, and the queue persists it.
		super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());
		AESCipher cipher = new AESCipher(apKey);
		// Only hex ciphertext is stored; process() must decrypt with the same app key.
		this.paramString = cipher.encryptHex(paramString);
		this.callbackId = callbackId;
	}

	@Override
	protected void process() throws Throwable {
		SDKLogger.info("%s start", this.getClass().getSimpleName());
		SaveMyFavoriteGalleryLogic logic = new SaveMyFavoriteGalleryLogic();
		AESCipher cipher = new AESCipher(appKey());
		JSONObject response = logic.proc(cipher.decryptHex(paramString));
		// The callback id given to the constructor decides which listener receives this JSON text.
		JINSCustomOrderContext.dispatchEvent(callbackId, response.toString());
		SDKLogger.info("%s end", this.getClass().getSimpleName());
	}
}
