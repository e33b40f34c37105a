/*
 * Turns the raw FREObject arguments of a native-extension call into a holder for the JSON
 * parameters, the callback id and the Application. The arguments go by position: index 0 is a JSON
 * string and index 1 is the callback id. Any failure while reading them becomes
 * InvalidRequestParamsException.
 */
package com.rallalin.customorder.ane.common.function;

import android.app.Application;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.rallalin.customorder.ane.common.exception.InvalidRequestParamsException;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.json.JSONObject;

/**
 * SDKAPIのFunction実行時の引数を扱う。
 */
@Setter
@ToString
public class FunctionParam {

	/**
	 * パラメータ(JSON)の取得。
	 * @return パラメータ(JSON)
	 */
	@Getter
	private JSONObject params;

	/**
	 * コールバックID。
	 * @return コールバックID
	 */
	@Getter
	private String callbackId;

	/**
	 * アプリケーションコンテキストを取得する。
	 * @return アプリケーションコンテキスト
	 */
	@Getter
	private Application application;

	/**
	 * ファクトリ。
	 * @param context FREContext
	 * @param params パラメータ
	 * @return ファンクション引数を表すクラス
	 * @throws InvalidRequestParamsException パラメータが不正な場合
	 */
	public static FunctionParam factory(FREContext context, FREObject[] params) throws InvalidRequestParamsException {
		FunctionParam functionParams = new FunctionParam();
		// With no arguments, all three fields stay null, application included.
		if (params.length == 0) {
			return functionParams;
		}

		try {
			functionParams.setApplication(context.getActivity().getApplication());

			FREObject paramJson = params[0];
			if (paramJson != null) {
				String paramJsonStr = paramJson.getAsString();
				// Text that is not a JSON object makes JSONObject throw, and that is reported as
				// invalid parameters.
				functionParams.setParams(new JSONObject(paramJsonStr));
			}

			// A one-element array throws ArrayIndexOutOfBoundsException here, which the catch
			// below wraps.
			FREObject callbackIdObj = params[1];
			if (callbackIdObj != null) {
				String callbackId = callbackIdObj.getAsString();
				functionParams.setCallbackId(callbackId);
			}

		} catch (Exception e) {
			throw new InvalidRequestParamsException("パラメータが不正です。", e);
		}

		return functionParams;
	}
}
