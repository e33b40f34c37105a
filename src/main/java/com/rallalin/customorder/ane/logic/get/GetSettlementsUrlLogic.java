/*
 * Returns a settlement URL for an order, chosen by the order's payment code. For payment "04" no
 * request is sent: proc passes the orderId to createResponse, which builds a file URI under the
 * static-contents root path read from the "getStaticContents" cache entry that
 * GetStaticContentsLogic saves. Any other payment signs the whole parameter JSON and POSTs it to
 * "/settlements/{orderId}". It then checks the response status and signature, caches the body
 * under "getSettlementsUrl" and wraps it as the result. Every failure path returns an error
 * response instead of throwing, and validation lets a caller check the order fields beforehand.
 */
package com.rallalin.customorder.ane.logic.get;

import android.net.Uri;

import com.adobe.fre.FREContext;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.dao.ResponseCache;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.path.android.jobqueue.network.NetworkUtil;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 決済URL取得処理<br>
 * 
 */
public class GetSettlementsUrlLogic extends CommonLogic {
    /**
     * 処理実行
     * 
     * @param param
     * @return 実行結果JSONオブジェクト
     */
    public JSONObject proc(final JSONObject param) {
        // The shared context supplies the activity whose application context the connectivity
        // check needs.
        FREContext context = JINSCustomOrderContext.getInstance();

        JSONObject response = null;
        try {
        	// ネットワークが接続されているか
        	NetworkUtil nu = new NetworkUtilImpl(context.getActivity().getApplicationContext());
        	// The offline check runs before the payment branch, so even the locally built "04" URL
        	// returns the offline error when there is no connection.
        	if(!nu.isConnected(context.getActivity().getApplicationContext())){
        		response = createErrorResponse(PlistUtil.getString("message.common.offline"));	
        		return response;
        	}
        	
            /* 接続情報の取得 */
            AppConf appConf = getAppConf();

            /* UUIDの取得 */
            String uuid = getUuid();
            
            /* パラメータ取得 */
            String orderId = param.getJSONObject("order").getString("orderId");
            // Both getString calls throw JSONException if "order", "orderId" or "payment" is
            // missing; the catch below turns that into the generic settlements error.
            String payment = param.getJSONObject("order").getString("payment");
            
            // In this branch createResponse receives the orderId in place of a response body, and
            // nothing is sent or cached.
            if("04".equals(payment)) {
            	
				/* ローカルで決済URL生成 */
				response = createResponse(orderId, payment);
            } else {
            	/* URL（EndPoint） */
                String endPoint = "/settlements/" + orderId;
    
                /* SDKHttpClient初期化 */
                SDKHttpClient sdkHttpClient = new SDKHttpClient();
    
                /* リクエストボディ */
                String bodyString = param.toString(); 
                
                /* タイムスタンプ取得 */
                String dateString = createTimestamp();
    
                // The signature is computed over the same method, path, timestamp and body that
                // are set on the request, so changing any of them after signing would no longer
                // match the signature header.
                sdkHttpClient.setSReqMethod("POST");
                sdkHttpClient.setSUrl(SDKHttpClient.getRestApiDomain() + endPoint);
    
                /* リクエストシグネチャ生成 */
                String signature = SDKSign.signRequest("POST", SDKHttpClient.getRestApiFqdn(), endPoint,
                        dateString, "application/json", bodyString, appConf.getAppId(), appConf.getAppKey());
                
                /* HTTPリクエストBODY設定 */
                sdkHttpClient.setSBody(bodyString);
                
                /* HTTPリクエストヘッダ設定 */
                sdkHttpClient.addMapRequestHttpHeaders(appConf.getAppId(), dateString, signature, uuid);
                sdkHttpClient.addMapRequestHttpHeaders(appConf.getAppId(), dateString, signature, uuid);
    
                /* HTTPリクエスト送信 */
				int status = sdkHttpClient.procCallOut();
				// A non-success status skips both the signature check and the cache, and the body
				// is read as an API error.
				if (getStatus(status) != STATUSCODE_SUCCESS) {
					response = parseApiErrorResponse(sdkHttpClient.getSResBody());
				} else {
					// The response is only trusted after its signature is checked against the
					// status as a string, the raw body and the response headers.
					if (!checkResponseSignature(Integer.toString(status),
							sdkHttpClient.getSResBody(),
							sdkHttpClient.getMapResponseHttpHeaders(),
							appConf.getAppId(), appConf.getAppKey())) {
						// On a signature mismatch nothing is cached and a generic settlements
						// error is returned.
						SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
						response = createErrorResponse(PlistUtil
								.getString("message.getSettlementsUrl.error"));
					} else {
			            /* レスポンスキャッシュ保存 */
	                    saveResponseCache("getSettlementsUrl", sdkHttpClient.getSResBody(),
	                            sdkHttpClient.getMapResponseHttpHeaders().get("X-JINSPAINT-Timestamp"));
			        	
			            /* レスポンス生成 */
			        	response = createResponse(sdkHttpClient.getSResBody(), payment);
			        }
				}
            }

        } catch (Exception e) {
            // Any exception, such as missing parameters or a failed request, ends here with the
            // same generic error, so proc never throws.
            SDKLogger.error(e.getMessage(), e);
            response = createErrorResponse(PlistUtil.getString("message.getSettlementsUrl.error"));
        }

        return response;
    }

    /**
     * レスポンスのJSONオブジェクトを生成する
     * 
     * @param jsonStr APIレスポンスJSON文字列
     * @return APIレスポンスのJSONオブジェクト
     */
    private JSONObject createResponse(String jsonStr, String payment) {
        JSONObject response = null;
        try {
        	// jsonStr means two things: for payment "04" it is the orderId, otherwise it is the
        	// raw server response body.
        	if ("04".equals(payment)) {
        		// 支払方法が"04"なら決済URLは静的コンテンツ内のファイルを利用する。
        		
        		// ファイルパス取得
    			String scPath = getStaticContentsPath();
    			File settlementsUrl = new File(scPath, PlistUtil.getString("settlementsUrl"));
    			
    			// ファイルのuri変換
                Uri uri = Uri.fromFile(settlementsUrl);
                
                // レスポンス生成
    			JSONObject json = new JSONObject();
    			// The local result echoes the orderId next to the file URI so it has the same two
    			// fields a caller reads.
    			json.put("orderId", jsonStr);
    			json.put("settlementsUrl", uri.toString());
				response = createSuccessResponse(json);
			}
			else {
				JSONObject json = new JSONObject(jsonStr);
				// An "errorCode" field marks an error even when the HTTP status was successful.
				if (!json.has("errorCode")) {
					response = createSuccessResponse(json);
				} else {
					response = parseApiErrorResponse(jsonStr);
				}
			}
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            response = createErrorResponse(PlistUtil.getString("message.getSettlementsUrl.error"));
        }

        return response;
    }
    
    /**
     * Reads the root folder that GetStaticContentsLogic stored. A missing or empty cache entry
     * throws IOException, which createResponse turns into an error response.
     */
    private String getStaticContentsPath() throws Exception {
    	ResponseCache scRes = getResponseCache("getStaticContents");
    	if (scRes == null || scRes.getJson() == null || scRes.getJson().isEmpty()) {
    		throw new IOException();
    	}
    	JSONObject json = new JSONObject(scRes.getJson());
    	return json.getString("contentsRootPath");
    }

	/* (非 Javadoc)
	 * @see com.rallalin.customorder.ane.logic.common.CommonLogic#validation(org.json.JSONObject)
	 */
	@Override
	public Map<String, String> validation(final JSONObject param) throws Exception {
		// An empty map means the parameters passed; each failed check adds a message.
		Map<String, String> messages = new HashMap<String, String>();
		
		/* orderオブジェクト必須化 */
		validationObject("order", param, messages, null);

		/* order.orderId, order.payment必須化 */
		if (messages.isEmpty()) {
			// The field checks only run when "order" passed its own check. If reading it still
			// fails, the empty default object is checked instead and the exception is only logged.
			JSONObject order = new JSONObject();
			try {
				order = param.getJSONObject("order");
			} catch (Exception e) {
				SDKLogger.error(e.getMessage(), e);
			}
			validationString("orderId", order, messages, "order");
			validationString("payment", order, messages, "order");
		}
		
		return messages;
	}

}
