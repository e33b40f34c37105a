/*
 * Reconciles the 3D models named in the request with the server list and queues one follow-up job
 * per model. The decrypted request holds a kataCds array; logic.getIncludeFiles returns an object
 * keyed by kataCd whose string values replace updatedAt, and logic.procAsync returns the server
 * list or an object with an error key. Server models whose kataCd is not a key there get a full
 * download job, the others an include-file download job, and request kataCds the server does not
 * list get a removal job. Each queued job dispatches its own result under the same callback id,
 * alongside the download-count response sent here.
 */
package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesModelsCountLogic;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * サングラス情報取得JOB
 * 
 */
public class GetSunglassesModelsCountJob extends SDKJob {
    /** シリアルバージョンUID */
    private static final long serialVersionUID = 1L;

    /** クエリパラメータ */
    private final String paramString;
    
    /** コバックID */
    private final String callbackId;
    
    /** ダウンロードサングラス画像格納フォルダ */
    private final File filesFld;
    
    /**
     * コンストラクタ
     * @param paramString クエリパラメータ
     * @param callbackId コバックID
     * @param apKey APIキー
     */
    public GetSunglassesModelsCountJob(final String paramString, final String callbackId, final String apKey, final File filesFld) {
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        // クエリパラメータを暗号化して設定
        AESCipher cipher = new AESCipher(apKey);
        this.paramString = cipher.encryptHex(paramString);
        
        // コバックIDを設定
        this.callbackId = callbackId;
        
        // ファイル保存フォルダを設定
        this.filesFld = filesFld;
    }
    
    /* (非 Javadoc)
     * @see com.rallalin.customorder.ane.common.jobqueue.job.SDKJob#process()
     */
    @Override
    protected void process() throws Throwable {
        SDKLogger.info("%s start", this.getClass().getSimpleName());
        
        // ロジック生成
        GetSunglassesModelsCountLogic logic = new GetSunglassesModelsCountLogic();
        
        //取得したsunglassesModelsのkatacdと、表示中のfragmentのkatacdを比較すための配列を生成
        AESCipher cipher = new AESCipher(appKey());
        // The same encrypted query is decrypted here and again for getIncludeFiles, procAsync and
        // createResponseDownloadCount, and each call yields the same text.
        JSONObject requestJson = new JSONObject(cipher.decryptHex(this.paramString));
        // getJSONArray throws if kataCds is missing, so the request must carry it even when empty.
        JSONArray kataCdArray = requestJson.getJSONArray("kataCds");
        String[] kataCdString = new String[kataCdArray.length()];
        for(int i = 0; i< kataCdArray.length();i++){
            kataCdString[i] = kataCdArray.getString(i);
        }
        // Copied into an ArrayList because Arrays.asList is fixed-size and the remove calls below
        // would throw UnsupportedOperationException.
        List<String> kataCdList = new ArrayList<String>(Arrays.asList(kataCdString));
        
        JSONObject getIncludeFiles = logic.getIncludeFiles(cipher.decryptHex(this.paramString));
        // ロジックを処理
        JSONObject response = logic.procAsync(cipher.decryptHex(this.paramString));
        
        //レスポンスがJSONエラーだった場合
        if(response.has("error")){
            //エラーをそのままレスポンスとして返却
            JINSCustomOrderContext.dispatchEvent(this.callbackId, response.toString());
            // On an error no removal job is queued, so a failed fetch never deletes local models.
            SDKLogger.info("%s end", this.getClass().getSimpleName());
        }else{
            // サングラスの情報を取得
            JSONObject responseClone = new JSONObject(response.toString());
            // An empty list comes without its key.
            if (!responseClone.has("sunglassesModels")) {
                responseClone.put("sunglassesModels", new JSONArray());
            }
            JSONArray jsonArray = responseClone.getJSONArray("sunglassesModels");
            for (int i = 0; i < jsonArray.length(); i++) {
                // getString throws if an entry lacks kataCd; the updatedAt written below changes
                // only responseClone, not response.
                JSONObject jsonSunglassesModels = jsonArray.getJSONObject(i);
                //サーバーのデータがDBにない場合、集合に含まれる全てのファイルをダウンロードする
                if(!getIncludeFiles.has(jsonSunglassesModels.getString("kataCd"))){
                    // ジョブキューに3Dモデル画像DLジョブを明示的に追加
                    JINSCustomOrderContext.getJobManager().addJobInBackground(
                            new GetSunglassesModelsDownloadsJob(jsonSunglassesModels.toString(), this.callbackId, appKey(), this.filesFld));
                }else{
                    //サーバーのデータとDBのデータが異なる場合、集合に含まれる全てのファイルをDLして上書き
                    jsonSunglassesModels.put("updatedAt", getIncludeFiles.getString(jsonSunglassesModels.getString("kataCd")));
                    // ジョブキューに3Dモデル画像DLジョブを明示的に追加
                    JINSCustomOrderContext.getJobManager().addJobInBackground(
                            new GetSunglassesModelsIncludeFileDownloadsJob(jsonSunglassesModels.toString(), this.callbackId, appKey(), this.filesFld));
                }
                //存在するデータをリストから削除する
                kataCdList.remove(jsonSunglassesModels.getString("kataCd"));
            }
            /**サーバーに存在しないデータ(=このリストに残ったデータ)を、スマホから削除する**/
            for(int i = 0; i < kataCdList.size(); i++){
                // Example: request kataCds [A, B, C], getIncludeFiles has A, server lists A and D.
                // A gets an include-file job, D a full download job, removing D from the list
                // changes nothing, and B and C remain, so each gets a removal job. List.remove
                // drops only the first match, so a kataCd given twice in the request keeps one
                // copy and is still queued for removal.
                JSONObject jsonSunglassesModelsNotDownloads = new JSONObject();
                // The removal job receives only the kataCd and no target folder.
                jsonSunglassesModelsNotDownloads.put("kataCd",kataCdList.get(i));
                // ジョブキューに3Dモデル削除ジョブを明示的に追加
                JINSCustomOrderContext.getJobManager().addJobInBackground(
                        new GetSunglassesModelsNotDownloadsJob(jsonSunglassesModelsNotDownloads.toString(), this.callbackId, appKey()));
            }
            // ダウンロード数チェックのレスポンスを生成
            JSONObject responseDownloadCount = logic.createResponseDownloadCount(cipher.decryptHex(this.paramString));
            // コールバックにレスポンスを通知
            JINSCustomOrderContext.dispatchEvent(this.callbackId, responseDownloadCount.toString());
            SDKLogger.info("%s end", this.getClass().getSimpleName());
        }
    }
}
