package com.rallalin.customorder.ane.dao;

import android.app.Application;

import com.rallalin.customorder.ane.common.constant.JINSCustomOrderConstant;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Opens the SDK's encrypted database and hands out sessions on it.
 */
public final class DBManager {

    private static SQLiteDatabase db;
    private static Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap;

    private DBManager() {
    }

    /**
     * Opens the database with the given key and creates its tables if missing.
     *
     * @param application アプリケーション
     * @param key 暗号化キー
     */
    public static synchronized void init(Application application, String key) {
        File file = application.getDatabasePath(JINSCustomOrderConstant.SQLITE_DB);
        file.getParentFile().mkdirs();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, key, null);
        AppConfDao.createTable(database, true);
        ResponseCacheDao.createTable(database, true);
        UuidDao.createTable(database, true);

        Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> configs =
                new HashMap<Class<? extends AbstractDao<?, ?>>, DaoConfig>();
        configs.put(AppConfDao.class, new DaoConfig(database, AppConfDao.class));
        configs.put(ResponseCacheDao.class, new DaoConfig(database, ResponseCacheDao.class));
        configs.put(UuidDao.class, new DaoConfig(database, UuidDao.class));
        db = database;
        daoConfigMap = configs;
    }

    /**
     * @return a new session on the database opened by init
     */
    public static synchronized DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
}
