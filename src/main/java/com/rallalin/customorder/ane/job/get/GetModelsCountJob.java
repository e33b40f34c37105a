/*
 * Turns one model-count request into one job per model and reports a download count to the caller.
 * process decrypts the parameter, asks the logic which codes already have files, and asks what the
 * API returns. It then queues a download job for each returned model and a no-download job for
 * each requested code the API left out. All child jobs get the same callbackId and appKey(), so
 * their results reach the same caller as the count response sent at the end.
 */
package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetModelsCountLogic;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetModelsCountJob extends SDKJob {
    private static final long serialVersionUID = 1L;

    private final String paramString;
    private final String callbackId;
    /**
     * Folder handed on to the download jobs. This job only forwards it.
     */
    private final File filesFld;

    public GetModelsCountJob(String paramString, String callbackId, String apKey, File filesFld) {
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        AESCipher cipher = new AESCipher(apKey);
        this.paramString = cipher.encryptHex(paramString);
        this.callbackId = callbackId;
        this.filesFld = filesFld;
    }

    @Override
    protected void process() throws Throwable {
        SDKLogger.info("%s start", this.getClass().getSimpleName());
        GetModelsCountLogic mLogic = new GetModelsCountLogic();

        AESCipher cipher = new AESCipher(appKey());

        JSONObject paramJson = new JSONObject(cipher.decryptHex(paramString));
        JSONArray jsonKataCdArray = paramJson.getJSONArray("kataCds");
        String[] kataCds = new String[jsonKataCdArray.length()];
        for (int i = 0; i < jsonKataCdArray.length(); i++) {
            kataCds[i] = jsonKataCdArray.getString(i);
        }
        // Working list of requested codes. Each code matched by a returned model is removed, so
        // what remains are codes the API did not return. Example: kataCds [A, B, C] with models
        // for A and C leaves [B].
        List<String> files = new ArrayList<String>(Arrays.asList(kataCds));

        //ファイル有無チェック
        JSONObject getIncludeFiles = mLogic.getIncludeFiles(cipher.decryptHex(paramString));

        JSONObject responseJsonObj = mLogic.procAsync(cipher.decryptHex(paramString));

        // A response carrying an error key is dispatched as it is, and no child jobs are queued.
        if (responseJsonObj.has("error")) {
            JINSCustomOrderContext.dispatchEvent(callbackId, responseJsonObj.toString());
            SDKLogger.info("%s end", this.getClass().getSimpleName());
        } else {
            JSONObject json = new JSONObject(responseJsonObj.toString());
            // An empty list comes without its key.
            if (!json.has("models")) {
                json.put("models", new JSONArray());
            }

            JSONArray jsonArray = json.getJSONArray("models");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each model object is sent to its child job as JSON, possibly after gaining an
                // updatedAt field below.
                JSONObject jsonModels = jsonArray.getJSONObject(i);

                //ダウンロードJOB
                if (getIncludeFiles.has(jsonModels.getString("kataCd"))) {
                    // A code that getIncludeFiles knows takes the value stored there as updatedAt,
                    // then goes to the include-file download job. Other models go to the plain
                    // download job.
                    jsonModels.put("updatedAt", getIncludeFiles.getString(jsonModels.getString("kataCd")));

                    GetModelsIncludeFileDownloadsJob gmifdJob = new GetModelsIncludeFileDownloadsJob(jsonModels.toString(), callbackId, appKey(), filesFld);
                    JINSCustomOrderContext.getJobManager().addJobInBackground(gmifdJob);
                } else {
                    GetModelsDownloadsJob gmdJob = new GetModelsDownloadsJob(jsonModels.toString(), callbackId, appKey(), filesFld);
                    JINSCustomOrderContext.getJobManager().addJobInBackground(gmdJob);
                }
                // remove(Object) drops only the first equal entry. A code requested twice and
                // returned once therefore still leaves one copy for a no-download job.
                files.remove(jsonModels.getString("kataCd"));
            }

            //ダウンロードしないJOB
            for (int i = 0; i < files.size(); i++) {
                // Each leftover code becomes a one-key object holding kataCd, the parameter of the
                // no-download job.
                JSONObject jsonNotDownloads = new JSONObject();
                jsonNotDownloads.put("kataCd", files.get(i));

                GetModelsNotDownloadsJob gmfdJob = new GetModelsNotDownloadsJob(jsonNotDownloads.toString(), callbackId, appKey());
                JINSCustomOrderContext.getJobManager().addJobInBackground(gmfdJob);
            }

            // The count response is built from the original parameter after all child jobs are
            // handed to addJobInBackground. It is dispatched from this job, separately from the
            // child results.
            JSONObject responseDownloadCount = mLogic.createResponseDownloadCount(cipher.decryptHex(paramString));
            JINSCustomOrderContext.dispatchEvent(callbackId, responseDownloadCount.toString());
            SDKLogger.info("%s end", this.getClass().getSimpleName());
        }
    }
}
