/*
 * Computes HMAC-SHA256 signatures, written as lowercase hex, over newline-joined canonical strings
 * for requests and responses, keyed by the app key. Request signing first replaces the body with
 * its SHA-256 hex digest, or blanks the body and content type for GET and DELETE. All three public
 * entry points end in sign(), and every digest and MAC is turned into hex by byte2HexString().
 * hashSha256 gives callers the same body hash without checked exceptions.
 */
package com.rallalin.customorder.ane.common.util;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.constant.JINSCustomOrderConstant.Bit;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SDKSign {
	
	/**
	 * 汎用署名アルゴリズム
	 */
	public static final String SEPARATOR = "\n";
	public static final String SIGNATURE_VERSION = "1";
	public static final String SIGNATURE_METHOD = "HmacSHA256";

	/**
	 * リクエスト用署名アルゴリズム
	 */
	public static String signRequest(String method, String host, String uri,
			String timestamp, String contentType, String content, String appId, String appKey)
			throws Exception {

		// The method match is case-sensitive. "get" falls into the else branch, so its body is
		// hashed and its content type is kept.
		if ("GET".equals(method) || "DELETE".equals(method)) {
			contentType = "";
			content = "";
		} else {
			// A null body is hashed as the empty string, so a POST with no body still gets a
			// fixed-length digest.
			if (content == null) {
				content = "";
			}
			MessageDigest md = MessageDigest.getInstance("SHA256");
			md.update(content.getBytes("UTF-8"));
			content = byte2HexString(md.digest());
		}
		
		StringBuilder sb = new StringBuilder();
		// Field order: method, host, uri, content type, algorithm name, version, appId, timestamp,
		// body hash. A verifier must join the same fields in the same order with "\n"; any change
		// in order or separator changes the signature.
		sb.append(method)
		  .append(SEPARATOR)
		  .append(host)
		  .append(SEPARATOR)
		  .append(uri)
		  .append(SEPARATOR)
		  .append(contentType)
		  .append(SEPARATOR)
		  .append(SIGNATURE_METHOD)
		  .append(SEPARATOR)
		  .append(SIGNATURE_VERSION)
		  .append(SEPARATOR)
		  .append(appId)
		  .append(SEPARATOR)
		  .append(timestamp)
		  .append(SEPARATOR)
		  .append(content);

		SDKLogger.debug("request sign before : %s", sb.toString());
		String sign = sign(sb.toString(), appKey);
		SDKLogger.debug("request sign after : %s", sign);
		
		return sign;
	}

	/**
	 * レスポンス用署名アルゴリズム
	 */
	public static String signResponse(String status, String contentType,
			String requestId, String timestamp, String contentHash, String appId,
			String appKey) throws Exception {

		StringBuilder sb = new StringBuilder();
		// Field order: status, content type, request id, appId, timestamp, content hash. The
		// content hash is taken as given here and not computed.
		sb.append(status)
				.append(SEPARATOR)
				.append(contentType)
				.append(SEPARATOR)
				.append(requestId)
				.append(SEPARATOR)
				.append(appId)
				.append(SEPARATOR)
				.append(timestamp)
				.append(SEPARATOR)
				.append(contentHash);

		return sign(sb.toString(), appKey);
	}
	/**
	 * Both the text and the key are encoded as UTF-8. The key bytes are used directly as the HMAC
	 * key, and a null appKey or content throws NullPointerException.
	 */
	public static String sign(String content, String appKey) 
	throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
		
		byte[] data = content.getBytes("UTF-8");
		Mac mac = Mac.getInstance(SIGNATURE_METHOD);
		
		mac.init(new SecretKeySpec(appKey.getBytes("UTF-8"), SIGNATURE_METHOD));
		return byte2HexString(mac.doFinal(data));
		
	}
	/**
	 * バイト配列を16進文字列へ変換
	 * 
	 * @param input
	 * @return
	 */
	private static String byte2HexString(byte[] input) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0, len = input.length; i < len; i++) {
			// Each byte becomes two hex digits, high nibble first, so the output is twice the
			// input length. The mask after the shift drops the sign extension of negative bytes,
			// so byte 0xFF gives "ff" and 0x0A gives "0a".
			buff.append(Integer.toHexString((input[i] >> Bit.SHIFT_FOUR) & Bit.BIT_FIFTEEN)); // 上位4bit（16進値の桁）
			buff.append(Integer.toHexString(input[i] & Bit.BIT_FIFTEEN)); // 下位4bit（16進値の桁）
		}
		return buff.toString();
	}
	/**
	 * 文字列からSHA256ハッシュ（16進文字列）を作成
	 * 
	 * @param str
	 * @return
	 */
	public static String hashSha256(String str) {
		
	try {
		MessageDigest md = MessageDigest.getInstance("SHA256");
		md.update(str.getBytes("UTF-8"));
		return byte2HexString(md.digest());
		} catch (NoSuchAlgorithmException e) {
			SDKLogger.error(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			SDKLogger.error(e.getMessage());
		}
		// Failures are only logged. The empty string lets callers tell them apart from a real
		// digest, which is never empty.
		return "";
	}
}
