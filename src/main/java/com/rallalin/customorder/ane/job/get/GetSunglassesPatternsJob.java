package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesPatternsLogic;
import com.path.android.jobqueue.Params;

import org.json.JSONObject;

/**
 * サングラスパターン取得JOB
 * 
 */
public class GetSunglassesPatternsJob extends SDKJob {
    /** シリアルバージョンUID */
    private static final long serialVersionUID = 1L;

    /** クエリパラメータ */
    private final String paramString;
    
    /** コバックID */
    private final String callbackId;
    
    /**
     * コンストラクタ
     * @param paramString クエリパラメータ
     * @param callbackId コバックID
     * @param apKey APIキー
     */
    public GetSunglassesPatternsJob(final String paramString, final String callbackId, final String apKey) {
        // Priority 10. The job waits for a network connection and is persisted, so it is
        // serialized with its fields and can run after a restart.
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        // クエリパラメータを暗号化して設定
        AESCipher cipher = new AESCipher(apKey);
        // Only the encrypted hex form of the query is kept in the persisted job. process() must
        // decrypt it with the same app key.
        this.paramString = cipher.encryptHex(paramString);
        
        // コバックIDを設定
        this.callbackId = callbackId;
    }
    
    /* (非 Javadoc)
     * @see com.rallalin.customorder.ane.common.jobqueue.job.SDKJob#process()
     */
    @Override
    protected void process() throws Throwable {
        SDKLogger.info("%s start", this.getClass().getSimpleName());
        
        // ロジック生成
        GetSunglassesPatternsLogic logic = new GetSunglassesPatternsLogic();
        
        // ロジックを処理
        AESCipher cipher = new AESCipher(appKey());
        // If decryptHex or procAsync throws, no event reaches callbackId.
        JSONObject response = logic.procAsync(cipher.decryptHex(this.paramString));
        
        // コールバックにレスポンスを通知
        JINSCustomOrderContext.dispatchEvent(this.callbackId, response.toString());
        
        SDKLogger.info("%s end", this.getClass().getSimpleName());
        
    }
}
