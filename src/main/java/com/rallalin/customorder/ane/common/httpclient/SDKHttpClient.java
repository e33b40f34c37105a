/*
 * Sends one JSON HTTP request per call through Apache HttpClient and keeps the response body and
 * headers on the instance. Callers set the method, URL and body with setters and may add signing
 * headers through addMapRequestHttpHeaders. They then call procCallOut, which builds the request,
 * adds Content-Hash and application-version headers, executes it and records the results for the
 * getters. The request header map persists across calls on one instance, and procCallOut changes
 * it. The REST API domain is a static URI, read once on first use from the PlistUtil key "domain"
 * and shared by all instances.
 */
package com.rallalin.customorder.ane.common.httpclient;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.dao.AppConfDao;
import com.rallalin.customorder.ane.dao.DBManager;
import com.rallalin.customorder.ane.dao.DaoSession;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SDKHttpClient {

    // ステータスコード
    public static final int STATUSCODE_SUCCESS = 0;
    /**
     * procCallOut itself returns STATUSCODE_FAIL or STATUSCODE_ERROR_NETWORK. When an exchange
     * completes it returns the raw HTTP status, such as 200, so STATUSCODE_SUCCESS (0) never comes
     * from it.
     */
    public static final int STATUSCODE_FAIL = -1;
    public static final int STATUSCODE_ERROR_NETWORK = -2;

    // エラーステータスコード
    public static final int STATUSCODE_ERROR_CLIENT = 1;
    public static final int STATUSCODE_ERROR_SERVER = 2;

    // HTTPリクエストタイプ
    public static final String HTTPREQ_TYPE_GET = "GET";
    public static final String HTTPREQ_TYPE_POST = "POST";
    public static final String HTTPREQ_TYPE_PUT = "PUT";
    public static final String HTTPREQ_TYPE_DELETE = "DELETE";

    // HTTPレスポンスヘッダ　シグネチャ
    public static final String HEADER_RESPONSE_SIGNATURE = "X-JINSPAINT-Signature";

    // HTTPリクエスト
    private String sReqMethod;
    private URI sUrl;
    private String sBody;

    // HTTPレスポンス
    private String sResBody;
    /**
     * The constructor seeds this map with a JSON Content-Type. procCallOut adds entries to this
     * same map and removes entries from it, so the changes carry over to later calls on the
     * instance.
     */
    private Map<String, String> mapRequestHttpHeaders = new HashMap<String, String>();
    /**
     * procCallOut fills this map and never clears it, so headers from earlier calls on the same
     * instance remain.
     */
    private Map<String, String> mapResponseHttpHeaders;

    /**
     * This field stays null until getRestApiFqdn or getRestApiDomain first loads it.
     */
    private static URI restApiDomain = null;

    public static final String HEADERS_NAME_ACCEPT = "Accept";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_TYPE_APPLICATION_JSON = "application/json";
    // ヘッダー名「Content-Hash」(リクエストのHASH)
    public static final String HEADER_CONTENT_HASH = "Content-Hash";
    // ヘッダー名「X-JINSPAINT-Signature」(HMAC-SHA256で署名した値)
    public static final String HEADER_REQUEST_SIGNATURE = "X-JINSPAINT-Signature";
    // ヘッダー名「X-JINSPAINT-Timestamp」
    public static final String HEADER_TIMESTAMP = "X-JINSPAINT-Timestamp";
    // ヘッダー名「X-JINSPAINT-Application-Id」(アプリケーションID)
    public static final String HEADER_APPLICATION_ID = "X-JINSPAINT-Application-Id";
    // ヘッダー名「X-JINSPAINT-Application-Version」
    public static final String HEADER_APPLICATION_VERSION = "X-JINSPAINT-Application-Version";
    // ヘッダー名「X-JINSPAINT-Signature-Version」(現状は「1」)
    public static final String HEADER_SIGNATURE_VERSION = "X-JINSPAINT-Signature-Version";
    // ヘッダー名「X-JINSPAINT-Signature-Method」(現状は「HmacSHA256」)
    public static final String HEADER_SIGNATURE_METHOD = "X-JINSPAINT-Signature-Method";
    // ヘッダー名「X-JINSPAINT-Uuid」
    public static final String HEADER_UUID = "X-JINSPAINT-Uuid";
    // ヘッダー名「X-JINSPAINT-Request-Id」(リクエストID)
    public static final String HEADER_REQUEST_ID = "X-JINSPAINT-Request-Id";

    // ヘッダ
    public void setMapRequestHttpHeaders(Map<String, String> mapRequestHttpHeaders) {
        // The caller's map is kept as given and later written to by procCallOut. Replacing the map
        // drops the default Content-Type unless the new map carries it.
        this.mapRequestHttpHeaders = mapRequestHttpHeaders;
    }

    public void setMapResponseHttpHeaders(Map<String, String> mapResponseHttpHeaders) {
        this.mapResponseHttpHeaders = mapResponseHttpHeaders;
    }

    public void setSBody(String sBody) {
        this.sBody = sBody;
    }

    public void setSReqMethod(String sReqMethod) {
        this.sReqMethod = sReqMethod;
    }

    /**
     * HttpResponseをメンバ変数に保存する
     * @param sResBody
     */
    public void setSResBody(String sResBody) {
        this.sResBody = sResBody;
    }

    public SDKHttpClient() {
        //Content-Type
        this.mapRequestHttpHeaders.put(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_APPLICATION_JSON);
        this.mapResponseHttpHeaders = new HashMap<String, String>();
    }

    public String getSReqMethod() {
        return this.sReqMethod;
    }

    public URI getSUrl() {
        return this.sUrl;
    }

    public String getSBody() {
        return this.sBody;
    }

    public String getSResBody() {
        return this.sResBody;
    }

    public Map<String, String> getMapRequestHttpHeaders() {
        return this.mapRequestHttpHeaders;
    }

    public Map<String, String> getMapResponseHttpHeaders() {
        return this.mapResponseHttpHeaders;
    }

    /**
     * If the value cannot be parsed as a URI, the error is logged and restApiDomain stays null.
     */
    private static void setRestApiDomain() {
        try {
            restApiDomain = new URI(PlistUtil.getString("domain"));
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
        }
    }

    public static String getRestApiFqdn() {
        if (null == restApiDomain) {
            setRestApiDomain();
        }
        // Only the host part of the configured URI is returned, without its scheme, port or path.
        return SDKHttpClient.restApiDomain.getHost();
    }

    public static String getRestApiDomain() {
        if (null == restApiDomain) {
            setRestApiDomain();
        }
        return SDKHttpClient.restApiDomain.toString();
    }

    public void setSUrl(String sUrl) throws Exception {
        // A malformed string throws URISyntaxException, and sUrl keeps its previous value.
        this.sUrl = new URI(sUrl);
    }

    /**
     * procCallOut
     * @return status-code
     */
    public int procCallOut() {
        // This value is returned for an unknown method, for an unreadable response body, and for
        // any non-IO exception.
        int status = STATUSCODE_FAIL;

        HttpUriRequest httpRequest;
        HttpClient httpClient = null;
        try {
            // A null method matches none of these comparisons, so it goes to the else branch and
            // is logged instead of throwing.
            if ("GET".equals(sReqMethod)) {
                httpRequest = new HttpGet(this.sUrl);
            } else if ("POST".equals(sReqMethod)) {
                HttpPost httpPost = new HttpPost(this.sUrl);
                // A null or empty body sends no entity, but a Content-Hash header is still added
                // below.
                if (null != sBody && !sBody.isEmpty()) {
                    httpPost.setEntity(new StringEntity(sBody, "UTF-8"));
                }
                httpRequest = httpPost;
            } else if ("PUT".equals(sReqMethod)) {
                HttpPut httpPut = new HttpPut(this.sUrl);
                if (null != sBody && !sBody.isEmpty()) {
                    httpPut.setEntity(new StringEntity(sBody, "UTF-8"));
                }
                httpRequest = httpPut;
            } else if ("DELETE".equals(sReqMethod)) {
                httpRequest = new HttpDelete(this.sUrl);
            } else {
                SDKLogger.error("Illegal Method [%s]", sReqMethod);
                return status;
            }

            // sReqMethod is known to be non-null here. For GET or DELETE, Content-Type is removed
            // from the shared map, and it stays removed for later calls on this instance.
            if (sReqMethod.equals("POST") || sReqMethod.equals("PUT")) {
                //Content-Hash
                //リクエストボディの文字列のSHA-256ハッシュ
                if (null == sBody) {
                    // A null body is hashed as the empty string, so null and "" produce the same
                    // Content-Hash.
                    this.mapRequestHttpHeaders.put(HEADER_CONTENT_HASH, SDKSign.hashSha256(""));
                } else {
                    this.mapRequestHttpHeaders.put(HEADER_CONTENT_HASH, SDKSign.hashSha256(sBody));
                }
            } else if (sReqMethod.equals("GET") || sReqMethod.equals("DELETE")) {
                /** No body */
                this.mapRequestHttpHeaders.remove(HEADER_CONTENT_TYPE);
            }

            // The version is read from the database on every call, and it must be put in the map
            // before the copy loop below.
            this.mapRequestHttpHeaders.put(HEADER_APPLICATION_VERSION, this.getAppVersion());

            // This copy runs after all header changes. setHeader replaces any header of the same
            // name, so each key is sent once.
            for (final String sKey : this.mapRequestHttpHeaders.keySet()) {
                httpRequest.setHeader(sKey, this.mapRequestHttpHeaders.get(sKey));
            }

            // A fresh client is created for each call, and its connection manager is shut down in
            // the finally block.
            httpClient = new DefaultHttpClient();
            // The body is read before the headers are collected. If reading the body fails,
            // STATUSCODE_FAIL is returned and no response headers are stored.
            HttpResponse res = httpClient.execute(httpRequest);
            // setHttpResponseBody
            if (!setHttpResponseBody(res)) {
                //Error レスポンスボディの取得に失敗
                return status;
            }
            // Response Headers
            Header[] resHeaders = res.getAllHeaders();
            for (Header hd : resHeaders) {
                // If the response repeats a header name, only the last value is kept.
                mapResponseHttpHeaders.put(hd.getName(), hd.getValue());
            }
            // Response Status
            status = res.getStatusLine().getStatusCode();
            // Error statuses such as 404 or 500 are also returned unchanged, so callers must
            // inspect the HTTP code themselves.
            SDKLogger.info(
                    "API %s %s call HTTP status code = %d",
                    this.sReqMethod,
                    this.sUrl,
                    status);

        } catch (IOException e) {
            // Connection and read failures raise IOException and map to STATUSCODE_ERROR_NETWORK.
            // Other exceptions are logged and return status.
            SDKLogger.warn("procCallOut IOException [%s]", e.getMessage());
            // NetworkError
            return STATUSCODE_ERROR_NETWORK;
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
        } finally {
            if (null != httpClient && null != httpClient.getConnectionManager()) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return status;
    }

    /**
     * resBodyメソッド(ユーティリティメソッド的な位置づけ)
     * @param res
     */
    private boolean setHttpResponseBody(HttpResponse res) {
        // The return value is false only when reading or decoding the entity throws.
        boolean ret = true;
        try {
            // A response without an entity, such as a 204, has an empty body.
            String sBody = res.getEntity() == null ? "" : EntityUtils.toString(res.getEntity(), "UTF-8");
            // This overwrites sResBody from any earlier call.
            setSResBody(sBody);
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            ret = false;
        }
        return ret;
    }

    /**
     * Call this before procCallOut so the copy loop sends these headers. The signature version is
     * fixed at "1" and the method at "HmacSHA256".
     */
    public void addMapRequestHttpHeaders(String appId, String timestamp, String sig, String uuid) {
        mapRequestHttpHeaders.put(HEADER_APPLICATION_ID, appId);
        mapRequestHttpHeaders.put(HEADER_TIMESTAMP, timestamp);
        mapRequestHttpHeaders.put(HEADER_SIGNATURE_VERSION, "1");
        mapRequestHttpHeaders.put(HEADER_SIGNATURE_METHOD, "HmacSHA256");
        mapRequestHttpHeaders.put(HEADER_REQUEST_SIGNATURE, sig);
        // The UUID header is left out for a null or empty uuid, and a value put by an earlier call
        // is not removed.
        if (null != uuid && !uuid.isEmpty()) {
            mapRequestHttpHeaders.put(HEADER_UUID, uuid);
        }
    }

    private String getAppVersion() {
        // Each call opens a new DAO session.
        DaoSession session = DBManager.newSession();
        AppConfDao appDao = session.getAppConfDao();
        String appVersion = "1";
        try {
            // Only the first stored AppConf row is used. An empty table makes get(0) throw, which
            // is caught, and the fallback "1" is returned.
            AppConf appConf = appDao.loadAll().get(0);
            appVersion = appConf.getAppVersion();
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
        }

        return appVersion;
    }
}
