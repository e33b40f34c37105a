/*
 * Connects to S3 and runs blocking upload, download, delete, URL and metadata calls against it.
 * connectS3 must succeed first, because it creates the client and manager fields that every other
 * public method uses. It takes session credentials from a JSON response cached in the local
 * database under "getCredentials" while they are unexpired. Otherwise it requests them from the
 * TVM, decrypts them, caches the decrypted JSON and then parses it. Failures are logged and
 * reported as false or null rather than thrown, except in getURL.
 */
package com.rallalin.customorder.ane.common.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.google.common.net.MediaType;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.JINSCustomOrderConstant;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.dao.DBManager;
import com.rallalin.customorder.ane.dao.DaoSession;
import com.rallalin.customorder.ane.dao.ResponseCache;
import com.rallalin.customorder.ane.logic.get.GetCredentialsLogic;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class S3Manager {
	/**
	 * Transfer manager built on client in connectS3; used by uploadFile and downloadFile.
	 */
	private TransferManager manager;
	/**
	 * S3 client set by connectS3; deleteFile, getURL and getFileInfo call it directly.
	 */
	private AmazonS3Client client;

    /**
     * S3へ接続
     */
    public boolean connectS3(String appId, String appKey, String uuid) {
    	boolean result = false;
    	
        try {
            // キャッシュ済みのクレデンシャル取得を試行
	        AWSCredentials credentials = getCachedCredentials();
	        // クレデンシャル取得失敗時はTVMへデータ取得要求
	        if (credentials == null) {
	        	// Reached both when nothing is cached and when the cached credentials have expired
	        	// or fail to parse, since getCachedCredentials returns null in all these cases.
	        	credentials = getCredentialsFromTvm(appId, appKey, uuid);
	        }
	        // S3へアクセス
	        if (credentials != null) {
                ClientConfiguration cfg = new ClientConfiguration();
                cfg.setConnectionTimeout(JINSCustomOrderConstant.CONNECTION_TIMEOUT);
                cfg.setSocketTimeout(JINSCustomOrderConstant.SOCKET_TIMEOUT);

                client = new AmazonS3Client(credentials, cfg);
                // An S3 endpoint of its own (an emulator) when AppConf.plist gives one
                String endpoint = PlistUtil.getString("s3.endpoint");
                // An empty setting keeps the client's default endpoint. Path-style access puts the
                // bucket name in the URL path instead of the host name.
                if (!endpoint.isEmpty()) {
                    client.setEndpoint(endpoint);
                    S3ClientOptions options = new S3ClientOptions();
                    options.setPathStyleAccess(true);
                    client.setS3ClientOptions(options);
                }
	            manager = new TransferManager(client);
	            // 最低ファイル単位サイズを1MBに設定
	            manager.getConfiguration().setMinimumUploadPartSize(JINSCustomOrderConstant.EXPONENTIATION_1024 * JINSCustomOrderConstant.EXPONENTIATION_1024);
	            result = true;
	        } else {
	        	// Sends the no-credentials case into the same catch as other failures, so it is
	        	// logged and the method returns false.
	        	throw new Exception();
	        }
	    } catch (Exception e) {
	        SDKLogger.error(e.getMessage(), e);
	    }

	    return result;
    }

    /**
     * クレデンシャルを取得しているか確認
     */
    private AWSCredentials getCachedCredentials() {
    	AWSCredentials credentials = null;
	    // キャッシュからデータ取得
	    String cacheStr = getCacheResponse();
		// An empty string means no usable cache row, and null is returned so connectS3 falls back
		// to the TVM.
		if (!cacheStr.isEmpty()) {
			// クレデンシャルデータ取得済みの場合はクレデンシャルセット
	        credentials = parseCredentials(cacheStr);
	    }
	    return credentials;
    }
    
    /**
     * DBからレスポンスキャッシュ情報を取得する
     */
    private String getCacheResponse() {
		String json = "";
    	DaoSession daoSession = DBManager.newSession();
    	// This key matches the one passed to saveResponseCache in getCredentialsFromTvm, so
    	// credentials stored there are read back here.
    	ResponseCache responseCache = daoSession.getResponseCacheDao().load("getCredentials");
    	if (responseCache != null) {
    		json = responseCache.getJson();
    		// A null or empty stored JSON is normalized to "", which callers treat as no cache.
    		if (json == null || json.isEmpty()) {
    			json = "";
    		}
    	}
    	return json;
    }

    /**
     * クレデンシャルをセット
     */
    private AWSCredentials parseCredentials(String cacheStr) {
        AWSCredentials credentials = null;

        try {
            JSONObject responseObj = new JSONObject(cacheStr);
            String expiration = responseObj.getString("expiration");
            //現在日付と有効期限比較　（戻り値:現在日付 > 有効期限　true:false）
            Date nowDate = new Date();
            // The expiration string is parsed as a UTC timestamp in the literal-'Z' form; a
            // missing field or another format throws, and the method logs it and returns null.
            DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(DateTimeZone.UTC);
            Date expirationDate = format.parseDateTime(expiration).toDate();
            // Credentials are built only while the current time is not after the expiration, so an
            // instant exactly equal to it still counts as valid.
            if (!nowDate.after(expirationDate)) {
                String accessKeyId = responseObj.getString("accessKeyId");
                String secretAccessKey = responseObj.getString("secretAccessKey");
                String sessionToken = responseObj.getString("sessionToken");
                credentials = new BasicSessionCredentials(accessKeyId, secretAccessKey, sessionToken);
            }
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
        }

        return credentials;
    }

    /**
     * クレデンシャルをTVMから取得
     */
    private AWSCredentials getCredentialsFromTvm(String appId, String appKey, String uuid) {
        AWSCredentials credentials = null;

        try {
            // クレデンシャル取得要求
            GetCredentialsLogic logic = new GetCredentialsLogic();
            String responseJsonStr = logic.proc(appId, appKey, uuid);
            // An empty response yields null credentials, so connectS3 logs and fails.
            if (!responseJsonStr.isEmpty()) {
                // レスポンスデータをTVMにより暗号化されたクレデンシャルデータに変換
                JSONObject responseJsonObj = new JSONObject(responseJsonStr);
                JSONObject credentialJsonObj = responseJsonObj.getJSONObject("credential");
                String encData = credentialJsonObj.getString("data");
                // 暗号化されたクレデンシャルデータを復号
                String encKey = uuid.replaceAll("-", "");
                String sessionStr = decryptData(encData, encKey);
                // クレデンシャルとレスポンスキャッシュ情報をDBへ登録
                logic.saveResponseCache("getCredentials", sessionStr, logic.createTimestamp());
                // クレデンシャルをセット
                credentials = parseCredentials(sessionStr);
            }
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
        }

        return credentials;
    }

    /**
     * データを復号
     */
    private String decryptData(String encData, String encKey) throws Exception {
        // Both arguments must be even-length hex strings, or decodeHex throws and the caller
        // returns null. The result is AES/CBC/PKCS5Padding decryption, decoded as UTF-8.
        byte[] bytesEncDataArr = Hex.decodeHex(encData.toCharArray());
        byte[] bytesKeyArr = Hex.decodeHex(encKey.toCharArray());

        SecretKeySpec k = new SecretKeySpec(bytesKeyArr, "AES");
        IvParameterSpec iv = new IvParameterSpec(bytesKeyArr);
        Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
        ci.init(Cipher.DECRYPT_MODE, k, iv);

        byte[] byteArr = ci.doFinal(bytesEncDataArr);
        return new String(byteArr, "utf-8");
    }

    /**
     * アップロード
     */
    public boolean uploadFile(String bucketName, String filePath, File uploadFile) {
        boolean result = false;

        try {
	        ObjectMetadata objMetadata = new ObjectMetadata();
			// Only lowercase "png", "jpg" and "jpeg" extensions get a content type, because the
			// comparisons are case-sensitive; "PNG" or other types keep the default.
			if (uploadFile != null && !Strings.isNullOrEmpty(uploadFile.getName()) && !Files.getFileExtension(uploadFile.getName()).isEmpty()) {
				// デフォルトで設定されているコンテンツタイプはapplication/octet-streamなので、Imageより取得できる拡張子のコンテンツタイプを追加
				if (("png").equals(Files.getFileExtension(uploadFile.getName()))) {
					objMetadata.setContentType(MediaType.PNG.toString());
				} else if (("jpg").equals(Files.getFileExtension(uploadFile.getName()))
						|| ("jpeg").equals(Files.getFileExtension(uploadFile.getName()))) {
					objMetadata.setContentType(MediaType.JPEG.toString());
				}
			}
	        // A null uploadFile makes this constructor throw, so the method logs and returns
	        // false. The stream is closed only after waitForCompletion returns.
	        try (FileInputStream in = new FileInputStream(uploadFile)) {
		        Upload upload = manager.upload(bucketName, filePath, in, objMetadata);
				// Blocks the calling thread until the transfer finishes; a failed transfer throws
				// and skips result = true.
				upload.waitForCompletion();
	        }
	        result = true;
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * ダウンロード
     */
    public boolean downloadFile(String bucketName, String filePath, File downloadFile) {
        boolean result = false;

        try {
	        Download download = manager.download(bucketName, filePath, downloadFile);
	        // Blocks until the object has been written to downloadFile; any failure leaves the
	        // result false.
	        download.waitForCompletion();
	        result = true;
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * 削除
     */
    public boolean deleteFile(String bucketName, String filePath) {
        boolean result = false;

        try {
	        client.deleteObject(bucketName, filePath);
	        result = true;
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * URL取得
     */
    public String getURL(String bucketName, String filePath) {
    	// Unlike the other methods, this call is not inside try/catch, so an exception here, such
    	// as one from calling before connectS3, reaches the caller.
    	String url = client.getResourceUrl(bucketName, filePath);
    	if (url == null) {
    		url = "";
    	}
        return url;
    }

    /**
     * ファイルのメタ情報取得
     */
    public ObjectMetadata getFileInfo(String bucketName, String filePath) {
    	ObjectMetadata objMetadata = null;
    	
        try {
	        // Any failure, for example a missing object or a network error, is logged and leaves
	        // null for the caller to check.
	        objMetadata = client.getObjectMetadata(bucketName, filePath);
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
        }

        return objMetadata;
    }
}
