/*
 * Takes one 3D model entry whose kataCd the models count job did not find among its
 * getIncludeFiles keys, and reports its model-data download to a callback. The entry is stored
 * AES-encrypted in a persisted job that needs network and decrypted with appKey() when processed.
 * Without a usable modelDataUrl it answers SUCCESS with the kataCd and the URL value echoed;
 * otherwise GetSunglassesModelsDownloadsLogic gets the parsed URL and target folder, and its
 * response is dispatched under the same callback id.
 */
package com.rallalin.customorder.ane.job.get;

import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.ResultCodeConst;
import com.rallalin.customorder.ane.common.encrypt.AESCipher;
import com.rallalin.customorder.ane.common.jobqueue.job.SDKJob;
import com.rallalin.customorder.ane.logic.get.GetSunglassesModelsDownloadsLogic;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

/**
 * サングラス画像取得JOB
 * 
 */
public class GetSunglassesModelsDownloadsJob extends SDKJob {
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
    public GetSunglassesModelsDownloadsJob(final String paramString, final String callbackId, final String apKey, final File filesFld) {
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
        // isNull covers both a missing key and JSON null; together with an empty string, these all
        // skip the download.
        if (json.isNull("modelDataUrl") || json.getString("modelDataUrl").length() == 0) {
            // modelDataUrlがnullまたは空だった場合そのままレスポンスとして送り返す
            JSONObject jsonRequest = new JSONObject();
            // getString throws when kataCd is missing, so nothing is dispatched then.
            jsonRequest.put("kataCd", json.getString("kataCd"));
            // opt passes JSON null and empty strings through unchanged, while an absent key gives
            // null, which put drops, so 3dmodelDataPath is then left out.
            jsonRequest.put("3dmodelDataPath", json.opt("modelDataUrl"));
            response.put("sunglassesModel", jsonRequest);
            response.put("resultCode", ResultCodeConst.SUCCESS);
        } else {
            // 画像URL 文字列をURL に変換
            String url = json.getString("modelDataUrl");
            // A malformed URL throws here and no response is dispatched.
            URL parseUrl = new URL(url);
            
            // ロジック生成
            GetSunglassesModelsDownloadsLogic logic = new GetSunglassesModelsDownloadsLogic(parseUrl, this.filesFld);
            
            // ロジックを処理
            response = logic.proc(json);
        }
        // コールバックにレスポンスを通知
        JINSCustomOrderContext.dispatchEvent(this.callbackId, response.toString());
        
        SDKLogger.info("%s end", this.getClass().getSimpleName());
    }
}
