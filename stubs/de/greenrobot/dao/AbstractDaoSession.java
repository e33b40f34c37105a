/*
 * Stand-in for greenDAO's AbstractDaoSession (de.greenrobot.dao), on the SQLCipher stand-in's
 * database: the DAOs of one session, by entity class.
 */
package de.greenrobot.dao;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class AbstractDaoSession {
    private final Map<Class<?>, AbstractDao<?, ?>> daos = new HashMap<Class<?>, AbstractDao<?, ?>>();

    public AbstractDaoSession(SQLiteDatabase db) {
    }

    protected <T> void registerDao(Class<T> entityClass, AbstractDao<T, ?> dao) {
        daos.put(entityClass, dao);
    }
}
