/*
 * Builds URL query strings from a JSONObject of request options. The private helper extracts the
 * shared limit and nextKey pairs. Each public method collects its pairs, URL-encodes them as
 * UTF-8, and prefixes "?", or returns "" when there is nothing to send, so the result can be
 * appended straight to a path.
 */
package com.rallalin.customorder.ane.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class QueryParamUtil {

	private QueryParamUtil() {}

	/**
	 * JSONオブジェクトから切り出したnextKeyとlimitパラメータを使ってクエリパラメータのリストを生成する
	 *
	 * @param param
	 * @return クエリパラメータのリスト。該当パラメータが無ければ空リスト。
	 */
	private static List<NameValuePair> createLimitNextKeyParams(JSONObject param) {

		// A missing limit gives "", so an empty string counts as absent; a limit stored as an
		// empty string is dropped too.
		String limit = param.optString("limit", "");
		JSONObject nextKey = param.optJSONObject("nextKey");

		// 限界&続きはNameValuePairに格納（以下）
		List<NameValuePair> qparams;
		if (limit.isEmpty() && nextKey == null) {
			// The empty list is immutable. Callers only read it or copy it with addAll and never
			// add to it directly.
			qparams = Collections.emptyList();
		} else {
			qparams = new ArrayList<NameValuePair>();
			if (!limit.isEmpty()) {
				qparams.add(new BasicNameValuePair("limit", limit));
			}
			if (nextKey != null) {
				// nextKey is sent as its JSON text. For example, {"id":5} is encoded as
				// nextKey=%7B%22id%22%3A5%7D.
				qparams.add(new BasicNameValuePair("nextKey", nextKey.toString()));
			}
			if (qparams.size() == 0) {
				qparams = Collections.emptyList();
			}
		}

		return qparams;
	}

	//==========================================================================

	/**
	 * JSONオブジェクトから切り出したnextKeyとlimitパラメータを使ってクエリパラメータを生成する
	 * （"?limit=..."）
	 *
	 * @param param
	 * @return クエリパラメータ。該当パラメータが無ければ空文字＝""。
	 */
	public static String createNextKey(JSONObject param) {
		// 限界&続きはNameValuePairに格納（以下）
		List<NameValuePair> qparams = createLimitNextKeyParams(param);

		// For example, {"limit":"20"} yields "?limit=20", and {} yields "".
		return (qparams.size() == 0) ? "" : "?" + URLEncodedUtils.format(qparams, "UTF-8");
	}

	/**
	 * JSONオブジェクトから切り出した指定キーの値とnextKey、limitパラメータを使ってクエリパラメータを生成する
	 *
	 * @param param
	 * @param keys
	 * @return クエリパラメータ。該当パラメータが無ければ空文字＝""。
	 */
	public static String createNextKeyWithAnyParams(JSONObject param, List<String> keys) {
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		// Keys absent from param are skipped. Other values are sent using their toString() text,
		// in the order of the keys list.
		for(String key: keys){
			Object obj = param.opt(key);
			if(obj != null)
				qparams.add(new BasicNameValuePair(key, obj.toString()));
		}

		// 限界&続きはNameValuePairに格納（以下）
		List<NameValuePair> npairs = createLimitNextKeyParams(param);
		// Custom keys come first, then limit, then nextKey. With keys ["shopId"], shopId 3 and
		// limit 10, the result is "?shopId=3&limit=10".
		if (npairs.size() != 0) {
			qparams.addAll(npairs);
		}

		return (qparams.size() == 0) ? "" : "?" + URLEncodedUtils.format(qparams, "UTF-8");
	}


	/**
	 * JSON配列をクエリパラメータに変換する
	 *
	 * @param param
	 * @param keyName
	 * @return クエリパラメータ。該当パラメータが無ければ空文字＝""。
	 */
	public static String createArrayQueryParam(JSONObject param, String keyName) {
		JSONArray jarray = param.optJSONArray(keyName);
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		if (jarray != null) {
			// The whole array becomes one parameter holding its JSON text. For example, ids [1,2]
			// gives "?ids=%5B1%2C2%5D".
			qparams.add(new BasicNameValuePair(keyName, jarray.toString()));
		}

		return (qparams.size() == 0) ? "" : "?" + URLEncodedUtils.format(qparams, "UTF-8");
	}
}
