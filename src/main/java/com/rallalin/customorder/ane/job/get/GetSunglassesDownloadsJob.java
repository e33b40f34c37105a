/*
 * Takes one sunglass entry as JSON text, queued by the count job for each server sku that is not a
 * key of its getIncludeFiles result, and reports its texture download to a callback. The entry is
 * stored AES-encrypted in a persisted job that needs network, and process() decrypts it with
 * appKey(). With no usable textureImageUrl it answers SUCCESS with fields copied from the entry;
 * otherwise GetSunglassesDownloadsLogic gets the parsed URL and target folder, and its response is
 * dispatched under the same callback id.
 */
package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.ResultCodeConst;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesDownloadsLogic;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

/**
 * サングラス画像取得JOB
 * 
 */
public class GetSunglassesDownloadsJob extends SDKJob {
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
     * @param filesFld ダウンロードサングラス画像格納フォルダ
     */
    public GetSunglassesDownloadsJob(final String paramString, final String callbackId, final String apKey, final File filesFld) {
        super(new Params(DEFAULT_PRIORITY).requireNetwork().persist());

        // クエリパラメータを暗号化して設定
        AESCipher cipher = new AESCipher(apKey);
        this.paramString = cipher.encryptHex(paramString);
        
        // コバックIDを設定
        this.callbackId = callbackId;
        
        // ダウンロードサングラス画像格納フォルダを設定
        this.filesFld = filesFld;
    }
    
    /* (非 Javadoc)
     * @see com.rallalin.customorder.ane.common.jobqueue.job.SDKJob#process()
     */
    @Override
    protected void process() throws Throwable {
        SDKLogger.info("%s start", this.getClass().getSimpleName());
        
        // クエリパラメータを復号化
        AESCipher cipher = new AESCipher(appKey());
        JSONObject json = new JSONObject(cipher.decryptHex(this.paramString));
        
        // 画像URLチェック
        JSONObject response = new JSONObject();
        // isNull is true both for a missing key and for an explicit JSON null, so either case, or
        // an empty string, skips the download; getString is reached only when a value exists.
        if (json.isNull("textureImageUrl") || json.getString("textureImageUrl").length() == 0) {
            // レスポンスを設定
            JSONObject jsonRequest = new JSONObject();
            // getString throws if any of these keys is missing, which ends process() before any
            // event is sent.
            jsonRequest.put("sku", json.getString("sku"));
            jsonRequest.put("kataCd", json.getString("kataCd"));
            jsonRequest.put("iroCd1", json.getString("iroCd1"));
            // opt keeps what was there: JSON null stays null and an empty string stays empty,
            // while an absent key yields null, which put drops, leaving textureImagePath out of
            // the response.
            jsonRequest.put("textureImagePath", json.opt("textureImageUrl"));
            jsonRequest.put("shinPublicStaDate", json.getString("shinPublicStaDate"));
            jsonRequest.put("shinPublicEndDate", json.getString("shinPublicEndDate"));
            response.put("sunglass", jsonRequest);
            response.put("resultCode", ResultCodeConst.SUCCESS);
        } else {
            // 画像URL 文字列をURL に変換
            String url = json.getString("textureImageUrl");
            // A malformed URL throws here, so no response is dispatched for this entry.
            URL parseUrl = new URL(url);
            
            // ロジック生成
            GetSunglassesDownloadsLogic logic = new GetSunglassesDownloadsLogic(parseUrl, this.filesFld);
            
            // ロジックを処理
            response = logic.proc(json);
        }
        // コールバックにレスポンスを通知
        JINSCustomOrderContext.dispatchEvent(this.callbackId, response.toString());
        
        SDKLogger.info("%s end", this.getClass().getSimpleName());
    }
}
