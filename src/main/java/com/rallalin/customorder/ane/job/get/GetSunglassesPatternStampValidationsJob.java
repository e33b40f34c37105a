/*
 * Fetches pattern-stamp validation data through GetSunglassesPatternStampValidationsLogic, which
 * takes no input, and sends the result to the callback id as JSON text, from a persisted job that
 * waits for network.
 */
package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesPatternStampValidationsLogic;
import com.path.android.jobqueue.Params;

import org.json.JSONObject;

/**
 * JOB
 *
 */
public class GetSunglassesPatternStampValidationsJob extends SDKJob {
    /** シリアルバージョンUID */
    private static final long serialVersionUID = 1L;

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
    public GetSunglassesPatternStampValidationsJob(final String paramString, final String callbackId, final String apKey) {
        // Only the callback id is stored, so the persisted job carries no query or encrypted data,
        // and process() does not call appKey().
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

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
        GetSunglassesPatternStampValidationsLogic logic = new GetSunglassesPatternStampValidationsLogic();

        // ロジックを処理
        JSONObject response = logic.procAsync();

        // コールバックにレスポンスを通知
        JINSCustomOrderContext.dispatchEvent(this.callbackId, response.toString());

        // If procAsync throws, neither the dispatch nor this end log runs.
        SDKLogger.info("%s end", this.getClass().getSimpleName());
    }
}
