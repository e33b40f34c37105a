/*
 * Handles an initialize call: sets up the database through DBManager, stores the app's id, key and
 * version in APP_CONF, and returns a JSON object with a success result code.
 */
package com.rallalin.customorder.ane.function;

import com.rallalin.customorder.ane.common.constant.ResultCodeConst;
import com.rallalin.customorder.ane.common.function.FunctionParam;
import com.rallalin.customorder.ane.common.function.SDKFREFunction;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.dao.AppConfDao;
import com.rallalin.customorder.ane.dao.DBManager;
import com.rallalin.customorder.ane.dao.DaoSession;

import java.util.Date;

import org.json.JSONObject;

public class InitializeFunction extends SDKFREFunction {

    @Override
    protected JSONObject proceed(FunctionParam functionParam) throws Exception {
        JSONObject param = functionParam.getParams();
        
        // A single timestamp is used for both dates so that they match exactly.
        Date now = new Date();
        // DBManager must be initialised before the newSession() call below. A missing
        // applicationKey makes getString throw JSONException before anything is written.
        DBManager.init(functionParam.getApplication(), param.getString("applicationKey"));
        
        DaoSession daoSession = DBManager.newSession();
        AppConfDao appConfDao = daoSession.getAppConfDao();
        
        AppConf appConf = new AppConf();
        appConf.setAppId(param.getString("applicationId"));
        appConf.setAppKey(param.getString("applicationKey"));
        appConf.setAppVersion(param.getString("applicationVersion"));
        appConf.setCreateDate(now);
        appConf.setUpdateDate(now);
        // insertOrReplace is keyed on applicationId, so a repeat call overwrites the row and
        // resets both dates to now.
        appConfDao.insertOrReplace(appConf);
        
        JSONObject json = new JSONObject();
        json.put("resultCode", ResultCodeConst.SUCCESS);
        return json;
    }
}
