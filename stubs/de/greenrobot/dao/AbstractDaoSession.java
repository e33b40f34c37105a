/*
 * Stand-in for greenDAO's AbstractDaoSession (de.greenrobot.dao), on the SQLCipher stand-in's
 * database. Nothing in the project looks a DAO up by entity class, so the session keeps none.
 */
package de.greenrobot.dao;

import net.sqlcipher.database.SQLiteDatabase;

public class AbstractDaoSession {

    public AbstractDaoSession(SQLiteDatabase db) {
    }

    protected <T> void registerDao(Class<T> entityClass, AbstractDao<T, ?> dao) {
    }
}
