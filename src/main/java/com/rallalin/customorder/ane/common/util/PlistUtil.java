/*
 * Reads AppConf.plist from the app's assets through the activity of the current
 * JINSCustomOrderContext. The parsed root dictionary is cached in a static field on the first
 * getString call. getString then walks dot-separated key paths through nested dictionaries and
 * returns the value's text, or "" when any segment is missing. Because of this, the context must
 * already hold an activity before the first lookup.
 */
package com.rallalin.customorder.ane.common.util;

import android.content.res.AssetManager;

import com.adobe.fre.FREContext;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.rallalin.customorder.ane.JINSCustomOrderContext;
import com.rallalin.customorder.ane.common.SDKLogger;

import java.io.InputStream;

/**
 * @brief plistユーティリティ
 * @par [処理概要]
 * plistパーサ<br/>
 **/

public final class PlistUtil {

	/**
	 * A null value means the file is not parsed yet. After a failed parse the field holds an empty
	 * dictionary, so the file is not read again and every lookup returns "".
	 */
	private static NSDictionary nsDic = null;

	private PlistUtil() {
	}

	private static void parse() {

		FREContext context = JINSCustomOrderContext.getInstance();
		AssetManager assetManager = context.getActivity().getResources().getAssets();

		InputStream is = null;
		try {
			is = assetManager.open("AppConf.plist");
			nsDic = (NSDictionary) PropertyListParser.parse(is);
		} catch (Exception e) {
			SDKLogger.error(e.getMessage(), e);
			// The empty dictionary fallback keeps later lookups from hitting null. Those lookups
			// then return "" instead of throwing.
			nsDic = new NSDictionary();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				SDKLogger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 文字列読み込み
	 * @par [詳細説明]
	 *
	 * @param key ex. ServerInfo.url.url
	 * @return ex. http://stg.example/
	 */
	@SuppressWarnings("unused")
	public static String getString(String key) {
		String result = "";

		if (key == null || key.isEmpty()) {
			return result;
		}

		if (nsDic == null) {
			parse();
		}

		// The key is split on a literal dot, so "ServerInfo.url.url" becomes ["ServerInfo", "url",
		// "url"]: two dictionary steps and then the final value.
		String[] keys = key.split("\\.");
		int len = keys.length;

		if (len == 1) {
			if (nsDic.containsKey(key)) {
				result = nsDic.get(key).toString();
			}
		} else {
			if (nsDic.containsKey(keys[0])) {

				// Each intermediate value is cast to NSDictionary. If a path passes through a
				// non-dictionary value, the cast throws ClassCastException rather than returning
				// "".
				NSDictionary subDic = (NSDictionary) nsDic.get(keys[0]);
				for (int i = 1; i < len; i++) {
					String k = keys[i];
					if (subDic == null || !subDic.containsKey(k)) {
						break;
					}

					// Only the last segment produces a result. If any earlier segment is missing,
					// the loop breaks and result stays "".
					if (i == len - 1) {
						result = subDic.get(k).toString();
					} else {
						subDic = (NSDictionary) subDic.get(k);
					}
				}
			}
		}

		return result;
	}
}
