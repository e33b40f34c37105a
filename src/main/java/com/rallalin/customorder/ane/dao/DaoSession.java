/*
 * Builds one greenDAO session with a DAO each for the APP_CONF, RESPONSE_CACHE and UUID tables
 * over a shared SQLCipher database. Each DAO gets its own clone of the DaoConfig from the supplied
 * map, with an identity scope of the requested type, so cached entities are kept per session.
 * clear() empties those caches.
 */
package com.rallalin.customorder.ane.dao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig appConfDaoConfig;
    private final DaoConfig responseCacheDaoConfig;
    private final DaoConfig uuidDaoConfig;

    private final AppConfDao appConfDao;
    private final ResponseCacheDao responseCacheDao;
    private final UuidDao uuidDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope separate from the shared template config. A
        // map without this entry fails here with NullPointerException.
        appConfDaoConfig = daoConfigMap.get(AppConfDao.class).clone();
        appConfDaoConfig.initIdentityScope(type);

        responseCacheDaoConfig = daoConfigMap.get(ResponseCacheDao.class).clone();
        responseCacheDaoConfig.initIdentityScope(type);

        uuidDaoConfig = daoConfigMap.get(UuidDao.class).clone();
        uuidDaoConfig.initIdentityScope(type);

        // The DAOs are built only after their configs are ready, since each one takes its config
        // and this session.
        appConfDao = new AppConfDao(appConfDaoConfig, this);
        responseCacheDao = new ResponseCacheDao(responseCacheDaoConfig, this);
        uuidDao = new UuidDao(uuidDaoConfig, this);

        // Registering maps each entity class to its DAO, so the generic session methods can
        // dispatch on the entity's type.
        registerDao(AppConf.class, appConfDao);
        registerDao(ResponseCache.class, responseCacheDao);
        registerDao(Uuid.class, uuidDao);
    }
    
    public void clear() {
        // Only the in-memory identity caches are emptied; rows in the database are left as they
        // are.
        appConfDaoConfig.getIdentityScope().clear();
        responseCacheDaoConfig.getIdentityScope().clear();
        uuidDaoConfig.getIdentityScope().clear();
    }

    public AppConfDao getAppConfDao() {
        return appConfDao;
    }

    public ResponseCacheDao getResponseCacheDao() {
        return responseCacheDao;
    }

    public UuidDao getUuidDao() {
        return uuidDao;
    }

}
