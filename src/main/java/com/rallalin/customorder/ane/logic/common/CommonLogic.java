/*
 * Shared base for the SDK's request logic: it builds success and error responses, maps result
 * codes to STATUSCODE_* values, verifies response signatures, reads local database tables and
 * validates parameters. Jobs read getJsonStr and getMessage after proc to choose their events, as
 * UpdateMyDesignsJob does. Error responses come as JSONObject builders plus String wrappers that
 * serialize them, with API error codes translated through ErrorCodeConst.parseResultCd. Each
 * database helper opens a fresh DBManager session per call. Several builders log JSON failures and
 * return null rather than throw.
 */
package com.rallalin.customorder.ane.logic.common;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.ErrorCodeConst;
import com.rallalin.customorder.ane.common.constant.ResultCodeConst;
import com.rallalin.customorder.ane.common.exception.SDKException;
import com.rallalin.customorder.ane.common.function.SDKErrorResponse;
import com.rallalin.customorder.ane.common.function.SDKValidationErrorResponse;
import com.rallalin.customorder.ane.common.jackson.JSONFormat;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.dao.AppConfDao;
import com.rallalin.customorder.ane.dao.DBManager;
import com.rallalin.customorder.ane.dao.DaoSession;
import com.rallalin.customorder.ane.dao.ResponseCache;
import com.rallalin.customorder.ane.dao.ResponseCacheDao;
import com.rallalin.customorder.ane.dao.Uuid;
import com.rallalin.customorder.ane.dao.UuidDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommonLogic {
    /**
     * Response body read back by jobs; UpdateMyDesignsJob sends it on success and, when no message
     * is set, parses it as an API error.
     */
    private String jsonStr;
    /**
     * Client-side error text; a non-null, non-empty value tells UpdateMyDesignsJob the failure
     * arose locally rather than from the API.
     */
    private String message;

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public String getMessage() {
        return message;
    }

    /** ステータスコード -> 成功 */
    public static final int STATUSCODE_SUCCESS = 0;

    /** ステータスコード -> 失敗 */
    public static final int STATUSCODE_FAIL = -1;

    /** ステータスコード -> 通信エラー */
    public static final int STATUSCODE_ERROR_NETWORK = -2;

    /** ステータスコード -> クライアント側エラー */
    public static final int STATUSCODE_ERROR_CLIENT = 1;

    /** ステータスコード -> サーバ側エラー */
    public static final int STATUSCODE_ERROR_SERVER = 2;

    /**
     * 処理が成功したことを返す
     * 
     * @return JSONObject
     */
    public JSONObject createSuccessResponse() {
        // Returns null instead of a partial object if the put fails.
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("resultCode", ResultCodeConst.SUCCESS);
        } catch (JSONException e) {
            SDKLogger.error(e.getMessage(), e);
            obj = null;
        }

        return obj;
    }

    /**
     * 処理が成功したことを返す
     * 
     * @param json JSONObject
     * @return JSONObject
     */
    public JSONObject createSuccessResponse(JSONObject json) {
        // Adds resultCode to the caller's own object in place, so the argument itself changes; on
        // failure null is returned in its place.
        try {
            json.put("resultCode", ResultCodeConst.SUCCESS);
        } catch (JSONException e) {
            SDKLogger.error(e.getMessage(), e);
            json = null;
        }

        return json;
    }

    /**
     * (クライアント側で発生した)エラーレスポンスを返す
     * 
     * @param message メッセージ
     * @return JSONObject
     */
    public JSONObject createErrorResponse(String message) {
        // Client-side errors always use result code 1, SYSTEM_ERROR.
        return createErrorResponse(ResultCodeConst.SYSTEM_ERROR, message);
    }

    /**
     * (サーバ側で発生した)エラーレスポンスを返す
     * 
     * @param errorObj 受け取ったエラーレスポンス(文字列)
     * @return JSONObject
     */
    public JSONObject parseApiErrorResponse(String errorObj) {
        JSONObject json = null;
        if (errorObj != null && !errorObj.isEmpty()) {
            // API側から返却されたエラーレスポンスが存在する場合
            try {
                // Only the nested "error" object is copied into the result, together with the
                // translated code, and other top-level fields are dropped. For example
                // {"errorCode": E, "error": {...}} becomes {"resultCode": parseResultCd(E),
                // "error": {...}}. A missing errorCode is read as "", and a missing or non-object
                // "error" throws, so the method returns null.
                JSONObject tempObj = new JSONObject(errorObj);
                int resultCd = ErrorCodeConst.parseResultCd(tempObj.optString("errorCode"));
                tempObj.remove("errorCode");

                json = new JSONObject();
                json.put("resultCode", resultCd);
                json.put("error", tempObj.getJSONObject("error"));
            } catch (JSONException e) {
                SDKLogger.error(e.getMessage(), e);
                json = null;
            }
        } else {
            // 万が一APIのエラーレスポンスがnullの場合はクライアントエラーとして返す
            json = createErrorResponse(PlistUtil.getString("message.common.systemError"));
        }

        return json;
    }

    /**
     * (クライアント側で発生した)エラーレスポンスを返す
     * 
     * @param resultCode 共通エラーコード
     * @param message メッセージ
     * @return JSONObject
     */
    public JSONObject createErrorResponse(int resultCode, String message) {
        // Builds the response bean, serializes it with JSONFormat and parses the text back, so the
        // result carries exactly the bean's serialized fields; any failure there is logged and
        // null is returned.
        SDKErrorResponse obj = new SDKErrorResponse();
        obj.setResultCode(resultCode);
        SDKErrorResponse.Error e = new SDKErrorResponse.Error();
        e.setMessage(message);
        obj.setError(e);

        JSONFormat format = null;
        JSONObject result = null;
        try {
            format = new JSONFormat();
            result = new JSONObject(format.format(obj));
        } catch (Exception e1) {
            SDKLogger.error(e1.getMessage(), e1);
        }

        return result;
    }

    /**
     * エラーレスポンスを返す(文字列)
     * 
     * @param message メッセージ
     * @return String
     */
    public String createErrorResponseJsonStr(String message) {
        return createErrorResponseJsonStr(ResultCodeConst.SYSTEM_ERROR, message);
    }

    /**
     * エラーレスポンスを返す(文字列)
     * 
     * @param errorObj 受け取ったエラーレスポンス(文字列)
     * @return String
     */
    public String parseApiErrorResponseStr(String errorObj) {
        // Unlike parseApiErrorResponse, this reads a top-level "message" rather than the nested
        // "error" object and returns text instead of a JSONObject.
        String jsonStr = null;
        try {
            JSONObject tempObj = new JSONObject(errorObj);
            // Reads a top-level "message" and falls back to the system-error text. A body that
            // cannot be parsed, or none, yields code 1 with that text.
            jsonStr = createErrorResponseJsonStr(ErrorCodeConst.parseResultCd(tempObj.optString("errorCode")),
                    tempObj.optString("message", PlistUtil.getString("message.common.systemError")));
        } catch (JSONException | NullPointerException e) {
            SDKLogger.error(e.getMessage(), e);
            jsonStr = createErrorResponseJsonStr(PlistUtil.getString("message.common.systemError"));
        }

        return jsonStr;
    }

    /**
     * エラーレスポンスを返す(文字列)
     * 
     * @param resultCode 共通エラーコード
     * @param message メッセージ
     * @return String
     */
    public String createErrorResponseJsonStr(int resultCode, String message) {
        // Serializes the object built by createErrorResponse, so the string has the same
        // resultCode and error layout.
        JSONObject result = this.createErrorResponse(resultCode, message);
        return result.toString();
    }

    /**
     * タイムスタンプを生成(request Timestamp)
     */
    public String createTimestamp() {
        // UTC time to the second with a literal Z suffix, independent of the device time zone; for
        // four-digit years the text is always 20 characters.
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(DateTimeZone.UTC);
        Date now = new Date();
        return format.print(now.getTime());
    }

    /** タイムスタンプを生成(Folder name) */
    public String createFolderNameTimestamp() {
        Date now = new Date();
        // Digits only, 14 characters, UTC, so names made this way sort in time order; two calls
        // within the same second give the same name.
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyyMMddHHmmss").withZone(DateTimeZone.UTC);
        return format.print(now.getTime());
    }

    /**
     * API通信時のレスポンスの情報からSignatureを生成し、正しく通信ができたか確認する
     * 
     * @param statusCode レスポンスのステータスコード
     * @param resBody レスポンスボディ
     * @param mapResponseHttpHeaders レスポンスヘッダの情報
     * @param appId アプリケーションID
     * @param appKey アプリケーションキー
     * @return チェック結果のBoolean値
     * @throws Exception 例外処理
     */
    public boolean checkResponseSignature(String statusCode, String resBody, Map<String, String> mapResponseHttpHeaders,
            String appId, String appKey) throws Exception {

        // signatureから再計算
        String resSign = SDKSign.signResponse(statusCode, mapResponseHttpHeaders.get("Content-Type"),
                mapResponseHttpHeaders.get("X-JINSPAINT-Request-Id"),
                mapResponseHttpHeaders.get("X-JINSPAINT-Timestamp"),
                mapResponseHttpHeaders.get("Content-Hash"),
                appId,
                appKey);

        // The server's own signature header is compared with the value recomputed from the status
        // code, the Content-Type, request id, timestamp and Content-Hash headers, and appId and
        // appKey. A missing signature header makes equals return false.
        String resSignOrg = mapResponseHttpHeaders.get("X-JINSPAINT-Signature");

        SDKLogger.debug("signature = %s", resSign);
        SDKLogger.debug("signature Org = %s", resSignOrg);

        return resSign.equals(resSignOrg);
    }

    /**
     * appConfからデータを取得する
     * 
     * @return AppConf
     * @throws Exception 例外処理
     */
    public AppConf getAppConf() throws Exception {

        // DBからAppConfを取得
        DaoSession daoSession = DBManager.newSession();
        // Only the first row is used; an empty table raises SDKException with SYSTEM_ERROR rather
        // than returning null.
        AppConfDao appConfDao = daoSession.getAppConfDao();
        List<AppConf> listAc = appConfDao.loadAll();

        // 取得データの存在確認
        if (listAc == null || listAc.isEmpty()) {
            throw new SDKException(ResultCodeConst.SYSTEM_ERROR, "アプリケーションコンフィグがありません");
        }

        return listAc.get(0);

    }

    /**
     * UUIDの取得
     * 
     * @return UUIDのString
     * @throws Exception (UUIDの取得に失敗した場合の)例外処理
     */
    public String getUuid() throws Exception {

        // DBからUUIDを取得
        DaoSession daoSession = DBManager.newSession();
        // Reads the stored UUID from the first row; an empty table raises SDKException with
        // SYSTEM_ERROR and the message.getUuid.error text.
        UuidDao uuidDao = daoSession.getUuidDao();
        List<Uuid> listUuid = uuidDao.loadAll();

        if (listUuid == null || listUuid.isEmpty()) {
            throw new SDKException(ResultCodeConst.SYSTEM_ERROR, PlistUtil.getString("message.getUuid.error"));

        }

        return listUuid.get(0).getUuId();
    }

    /**
     * APIレスポンス時のCache を保存する
     * 
     * @param methodName メソッド名
     * @param json jsonデータ
     * @param timestamp タイムスタンプ
     * @throws Exception 例外処理
     */
    public void saveResponseCache(String methodName, String json, String timestamp) throws Exception {

        // insertOrReplace here, together with load(methodName) in getResponseCache, treats
        // methodName as the row key. Each method therefore keeps one cache entry, and a later save
        // overwrites the earlier json and timestamp.
        DaoSession daoSession = DBManager.newSession();
        ResponseCacheDao resCacheDao = daoSession.getResponseCacheDao();

        // キャッシュを保存する
        ResponseCache resCache = new ResponseCache();
        resCache.setMethodName(methodName);
        resCache.setJson(json);
        resCache.setTimestamp(timestamp);

        resCacheDao.insertOrReplace(resCache);

    }

    /**
     * ResponseCacheを取得する
     * 
     * @param methodName メソッド名
     * @return ResponseCacheのインスタンス
     * @throws Exception 例外処理
     */
    public ResponseCache getResponseCache(String methodName) throws Exception {

        // DBからResponseCacheを取得
        DaoSession daoSession = DBManager.newSession();
        ResponseCacheDao resCacheDao = daoSession.getResponseCacheDao();

        // キャッシュを取得する
        // Null when nothing has been cached for methodName.
        return resCacheDao.load(methodName);

    }

    /**
     * ステータスコード取得
     * 
     * @param sc HTTPステータスコード
     * @return STATUSCODE_XXX
     */
    public int getStatus(int sc) {
        // -1 and -2 are already STATUSCODE_* values and would otherwise fall into the success
        // branch, so they are returned first.
        if (sc == STATUSCODE_FAIL || sc == STATUSCODE_ERROR_NETWORK) {
            // クライアント側のエラーコードが渡された場合はそのまま
            return sc;
        }

        // For example, 404 gives 1 (client), 503 gives 2 (server), and 200 gives 0. Anything
        // outside 400–499 and 500–599 counts as success.
        if (sc >= 400 && sc <= 499) {
            // クライアント側エラー
            return STATUSCODE_ERROR_CLIENT;
        } else if (sc >= 500 && sc <= 599) {
            // サーバ側エラー
            return STATUSCODE_ERROR_SERVER;
        } else {
            return STATUSCODE_SUCCESS;
        }
    }

    /**
     * キャッシュを使用するステータスコードか判定する
     * 
     * @param status ステータスコード<br/>
     *        STATUSCODE_FAIL : (業務ロジック or クライアント側)失敗<br/>
     *        STATUSCODE_ERROR_NETWORK : 通信エラー<br/>
     *        STATUSCODE_ERROR_SERVER : サーバ側失敗
     * @return 使用する→true<br/>
     *         使用しない→false
     */
    public boolean isUseCacheStatus(int status) {
        // True only for -1, -2 and 2; success (0), client errors (1) and any other value give
        // false.
        if (status == STATUSCODE_FAIL
                || status == STATUSCODE_ERROR_NETWORK
                || status == STATUSCODE_ERROR_SERVER) {
            return true;
        }

        return false;
    }

    /**
     * パラメータのバリデーションをおこなう
     * 
     * @param param パラメータ
     * @return 「"key": "message"」のMap(エラーが無ければ空)
     * @throws Exception 例外処理
     */
    public Map<String, String> validation(JSONObject param) throws Exception {
        // The base version finds no errors and always returns an empty map.
        return new HashMap<String, String>();
    }

    /**
     * パラメータのバリデーションをおこなう(Objectバージョン)
     * 
     * @param key キー
     * @param json jsonデータ
     * @param validParam バリデーションエラー時に文字列を格納するMap
     * @param preKey キーの前に付ける文字列
     */
    protected void validationObject(String key, JSONObject json, Map<String, String> validParam, String preKey)
            throws SDKException {

        // Errors are keyed by a dotted path, e.g. preKey "order" and key "items" give
        // "order.items"; a null or empty preKey leaves the bare key.
        String targetKey = key;
        if (preKey != null && !preKey.isEmpty()) {
            // 前方(preKey)に文字列がある場合は前方と"."をつける
            targetKey = preKey + "." + key;
        }

        // Objectの取得 -> 取得に失敗したときはKeyが存在しないのでバリデーション処理をおこなう
        JSONObject targetObj = null;
        try {
            // getJSONObject throws both when the key is absent and when its value is not an
            // object, so either case is recorded as an empty-value error and the method returns
            // without throwing.
            targetObj = json.getJSONObject(key);
        } catch (JSONException e) {
            validParam.put(targetKey, " is may not be empty");
            return;
        }

        // バリデーション
        if (targetObj == null) {
            throw new SDKException(ResultCodeConst.SYSTEM_ERROR, "パラメータが不正です。");
        }
    }

    /**
     * パラメータのバリデーションをおこなう(Stringバージョン)
     * 
     * @param key キー
     * @param json jsonデータ
     * @param validParam バリデーションエラー時に文字列を格納するMap
     * @param preKey キーの前に付ける文字列
     */
    protected void validationString(String key, JSONObject json, Map<String, String> validParam, String preKey)
            throws SDKException {

        String targetKey = key;
        if (preKey != null && !preKey.isEmpty()) {
            // 前方(preKey)に文字列がある場合は前方と"."をつける
            targetKey = preKey + "." + key;
        }

        // Objectの取得 -> 取得に失敗したときはKeyが存在しないのでバリデーション処理をおこなう
        Object targetObj = null;
        try {
            // get throws only when the key is absent; a JSON null comes back as a value and is
            // handled below.
            targetObj = json.get(key);
        } catch (JSONException e) {
            validParam.put(targetKey, " is may not be empty");
            return;
        }

        // バリデーション
        if (targetObj instanceof String) {
            // 文字列
            String targetStr = (String) targetObj;
            // A string of only whitespace counts as empty, e.g. "  " is recorded while " a "
            // passes.
            if (targetStr.trim().isEmpty()) {
                validParam.put(targetKey, " is may not be empty");
            }
        } else if (targetObj == null
                || targetObj.toString().toLowerCase().equals("null")) {
            // Reached for a non-string value that is null or prints as "null", i.e. JSON null.
            // This raises SDKException rather than adding a validation entry, while numbers,
            // booleans, arrays and objects pass with no entry.
            throw new SDKException(ResultCodeConst.SYSTEM_ERROR, "パラメータが不正です。");
        }
    }

    /**
     * バリデーションエラーの場合に呼び出されるメソッド
     * 
     * @param validMessage : 「"key": "message"」のMap
     * @return JSONObject
     */
    public JSONObject createValidationErrorResponse(Map<String, String> validMessage) {
        // Each map entry becomes one property/message pair in the order the map iterates, and no
        // resultCode is set here. Serialization works as in createErrorResponse and likewise
        // yields null on failure.
        SDKValidationErrorResponse obj = new SDKValidationErrorResponse();

        SDKValidationErrorResponse.Error error =
                new SDKValidationErrorResponse.Error();
        List<SDKValidationErrorResponse.ValidationMessage> valMessagesList =
                new ArrayList<SDKValidationErrorResponse.ValidationMessage>();

        // validationMapからレスポンスのlistを作成する
        for (Map.Entry<String, String> e : validMessage.entrySet()) {
            SDKValidationErrorResponse.ValidationMessage vm =
                    new SDKValidationErrorResponse.ValidationMessage();
            vm.setProperty(e.getKey());
            vm.setMessage(e.getValue());
            valMessagesList.add(vm);
        }

        error.setValidationMessage(valMessagesList);
        obj.setError(error);

        JSONFormat format = null;
        JSONObject result = null;
        try {
            format = new JSONFormat();
            result = new JSONObject(format.format(obj));
        } catch (Exception e1) {
            SDKLogger.error(e1.getMessage(), e1);
        }
        return result;
    }
}
