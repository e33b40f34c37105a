package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesModelsNotDownloadsLogic;
import com.path.android.jobqueue.Params;

import org.json.JSONObject;

/**
 * サングラス画像削除JOB
 *
 */
public class GetSunglassesModelsNotDownloadsJob extends SDKJob {
    /** シリアルバージョンUID */
    private static final long serialVersionUID = 1L;

    /** クエリパラメータ */
    private final String paramString;

    /** コバックID */
    private final String callbackId;

    /**
     * コンストラクタ
     *
     * @param paramString
     *            クエリパラメータ
     * @param callbackId
     *            コバックID
     * @param apKey
     *            APIキー
     */
    public GetSunglassesModelsNotDownloadsJob(final String paramString, final String callbackId, final String apKey) {
        // Priority 10 and persisted. The job still waits for a network connection before it runs.
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        // クエリパラメータを暗号化して設定
        AESCipher cipher = new AESCipher(apKey);
        // The query holds only a "kataCd" key. GetSunglassesModelsCountJob builds it for a model
        // the server no longer returned.
        this.paramString = cipher.encryptHex(paramString);

        // コバックIDを設定
        this.callbackId = callbackId;

    }

    /*
     * (非 Javadoc)
     *
     * @see com.rallalin.customorder.ane.common.jobqueue.job.SDKJob#process()
     */
    @Override
    protected void process() throws Throwable {
        SDKLogger.info("%s start", this.getClass().getSimpleName());

        // ロジック生成
        GetSunglassesModelsNotDownloadsLogic logic = new GetSunglassesModelsNotDownloadsLogic();

        // appKey() must give the key used in the constructor, or the persisted query cannot be
        // decrypted.
        AESCipher cipher = new AESCipher(appKey());
        // ロジックを処理
        JSONObject response = logic.procAsync(cipher.decryptHex(this.paramString));

        // コールバックにレスポンスを通知
        JINSCustomOrderContext.dispatchEvent(this.callbackId, response.toString());

        SDKLogger.info("%s end", this.getClass().getSimpleName());
    }
}
