/*
 * Handles one sunglass entry whose sku the count job found among its getIncludeFiles keys, with
 * updatedAt already replaced by that key's value, and reports the texture download to a callback.
 * The entry is kept AES-encrypted in a persisted job that needs network and is decrypted with
 * appKey() when processed. Without a usable textureImageUrl it answers DATA_NOT_FOUND; otherwise
 * GetSunglassesIncludeFileDownloadsLogic gets the parsed URL and target folder and builds the
 * response.
 */
package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.ResultCodeConst;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesIncludeFileDownloadsLogic;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

/**
 * サングラス画像取得JOB
 * 
 */
public class GetSunglassesIncludeFileDownloadsJob extends SDKJob {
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
     *
     * @param paramString
     *            クエリパラメータ
     * @param callbackId
     *            コバックID
     * @param apKey
     *            APIキー
     * @param filesFld
     *            ダウンロードサングラス画像格納フォルダ
     */
    public GetSunglassesIncludeFileDownloadsJob(final String paramString, final String callbackId, final String apKey, final File filesFld) {
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        // クエリパラメータを暗号化して設定
        AESCipher cipher = new AESCipher(apKey);
        this.paramString = cipher.encryptHex(paramString);

        // コバックIDを設定
        this.callbackId = callbackId;

        // ダウンロードサングラス画像格納フォルダを設定
        this.filesFld = filesFld;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.rallalin.customorder.ane.common.jobqueue.job.SDKJob#process()
     */
    @Override
    protected void process() throws Throwable {
        SDKLogger.info("%s start", this.getClass().getSimpleName());

        // クエリパラメータを復号化
        AESCipher cipher = new AESCipher(appKey());
        JSONObject json = new JSONObject(cipher.decryptHex(this.paramString));
        JSONObject response = new JSONObject();
        
        // 画像URLチェック
        if (json.isNull("textureImageUrl") || json.getString("textureImageUrl").length() == 0) {
            // レスポンスを設定
            JSONObject jsonRequest = new JSONObject();
            // Only sku is echoed here, so it is the one key that must be present; a missing sku
            // throws before any event is sent.
            jsonRequest.put("sku", json.getString("sku"));
            response.put("sunglass", jsonRequest);
            // A missing, null or empty URL is reported as not found here, whereas the
            // first-download job reports SUCCESS for the same input.
            response.put("resultCode", ResultCodeConst.DATA_NOT_FOUND);
        } else {
            // 画像URL 文字列をURL に変換
            String url = json.getString("textureImageUrl");
            // A malformed URL throws, so this entry gets no dispatched response.
            URL parseUrl = new URL(url);

            // ロジック生成
            GetSunglassesIncludeFileDownloadsLogic logic = new GetSunglassesIncludeFileDownloadsLogic(parseUrl, this.filesFld);

            // ロジックを処理
            response = logic.proc(json);
        }
        // コールバックにレスポンスを通知
        JINSCustomOrderContext.dispatchEvent(this.callbackId, response.toString());

        SDKLogger.info("%s end", this.getClass().getSimpleName());
    }
}
