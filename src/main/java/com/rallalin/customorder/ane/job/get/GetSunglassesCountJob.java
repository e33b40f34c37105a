package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesCountLogic;
import com.path.android.jobqueue.Params;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * サングラス情報取得JOB
 * 
 */
public class GetSunglassesCountJob extends SDKJob {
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
    public GetSunglassesCountJob(final String paramString, final String callbackId, final String apKey, final File filesFld) {
        // These are the same queue settings as the other jobs: priority 10, network required,
        // persisted across restarts.
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        // クエリパラメータを暗号化して設定
        AESCipher cipher = new AESCipher(apKey);
        // The query is stored encrypted and is decrypted only when the server response carries no
        // error.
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
        // On an error response the error is forwarded unchanged, no download job is queued and
        // the end log is skipped.
        SDKLogger.info("%s start", this.getClass().getSimpleName());
        
        // ロジック生成
        GetSunglassesCountLogic logic = new GetSunglassesCountLogic();
        
        // ロジックを処理
        JSONObject response = logic.procAsync();
        //レスポンスがJSONエラーだった場合
        if(response.has("error")){
            //エラーをそのままレスポンスとして返却
            JINSCustomOrderContext.dispatchEvent(this.callbackId, response.toString());
        }else{
            //DBのupdatedAtとサーバーのupdatedAtの比較
            AESCipher cipher = new AESCipher(appKey());
            // This object is keyed by sku. A present key means the sku is already held locally,
            // and its value is written below as updatedAt.
            JSONObject getIncludeFiles = logic.getIncludeFiles(cipher.decryptHex(this.paramString));
            
            // An empty list comes without its key.
            if (!response.has("sunglasses")) {
                response.put("sunglasses", new JSONArray());
            }
            // サングラスの情報を取得
            JSONObject responseClone = new JSONObject(response.toString());
            // Edits go to a copy rebuilt from the text, so the updatedAt overwrite below never
            // reaches response, which createResponseDownloadCount still reads.
            JSONArray jsonArray = responseClone.getJSONArray("sunglasses");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each entry queues exactly one job: a full download when its sku is unknown
                // locally, otherwise an include-file download carrying the local updatedAt. For
                // example, 3 entries with 1 known sku queue 2 full jobs and 1 include-file job.
                JSONObject jsonSunglasses = jsonArray.getJSONObject(i);
                
                //サーバーのデータがDBにない場合、集合に含まれる全てのファイルをダウンロードする
                if(!getIncludeFiles.has(jsonSunglasses.getString("sku"))){
                    // ジョブキューにサングラス画像DLジョブを明示的に追加
                    JINSCustomOrderContext.getJobManager().addJobInBackground(
                            new GetSunglassesDownloadsJob(jsonSunglasses.toString(), this.callbackId, appKey(), this.filesFld));
                }else{
                    //サーバーのデータとDBのデータが異なる場合、集合に含まれる全てのファイルをDLして上書き
                    //updatedAtを、DBのデータと揃える
                    jsonSunglasses.put("updatedAt", getIncludeFiles.getString(jsonSunglasses.getString("sku")));
                    // ジョブキューにサングラス画像DLジョブを明示的に追加
                    JINSCustomOrderContext.getJobManager().addJobInBackground(
                            new GetSunglassesIncludeFileDownloadsJob(jsonSunglasses.toString(), this.callbackId, appKey(), this.filesFld));
                }
            }
            
            // ダウンロード数チェックのレスポンスを生成
            JSONObject responseDownloadCount = logic.createResponseDownloadCount(response);
            // コールバックにレスポンスを通知
            JINSCustomOrderContext.dispatchEvent(this.callbackId, responseDownloadCount.toString());
            
            // The count response goes out from this job. Each queued job reports separately on the
            // same callbackId.
            SDKLogger.info("%s end", this.getClass().getSimpleName());
            
        }
    }
}
