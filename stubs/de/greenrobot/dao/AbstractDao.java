/*
 * Stand-in for greenDAO's AbstractDao (de.greenrobot.dao), on the SQLCipher stand-in's database: the
 * reads and writes the project's DAOs use, with the session's identity scope.
 */
package de.greenrobot.dao;

import android.database.Cursor;

import de.greenrobot.dao.identityscope.IdentityScope;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public abstract class AbstractDao<T, K> {
    protected final DaoConfig config;
    protected final SQLiteDatabase db;
    private final IdentityScope scope;

    public AbstractDao(DaoConfig config) {
        this(config, null);
    }

    /**
     * The session argument is dropped here, while greenDAO's AbstractDao keeps the session it is
     * given.
     */
    public AbstractDao(DaoConfig config, AbstractDaoSession session) {
        this.config = config;
        this.db = config.db;
        this.scope = config.getIdentityScope();
    }

    protected abstract void bindValues(SQLiteStatement stmt, T entity);

    protected abstract K readKey(Cursor cursor, int offset);

    protected abstract T readEntity(Cursor cursor, int offset);

    protected abstract void readEntity(Cursor cursor, T entity, int offset);

    protected abstract K updateKeyAfterInsert(T entity, long rowId);

    protected abstract K getKey(T entity);

    protected abstract boolean isEntityUpdateable();

    public long insertOrReplace(T entity) {
        SQLiteStatement stmt = db.compileStatement(config.insertOrReplaceSql);
        bindValues(stmt, entity);
        long rowId = stmt.executeInsert();
        K key = updateKeyAfterInsert(entity, rowId);
        if (scope != null && key != null) {
            scope.put(key, entity);
        }
        return rowId;
    }

    public List<T> loadAll() {
        return loadList(db.rawQuery(config.selectAllSql, null));
    }

    public T load(K key) {
        if (key == null) {
            return null;
        }
        if (scope != null) {
            @SuppressWarnings("unchecked")
            T cached = (T) scope.get(key);
            if (cached != null) {
                return cached;
            }
        }
        List<T> list = loadList(db.rawQuery(config.selectByKeySql, new String[] {key.toString()}));
        return list.isEmpty() ? null : list.get(0);
    }

    private List<T> loadList(Cursor cursor) {
        List<T> list = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                list.add(loadCurrent(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private T loadCurrent(Cursor cursor) {
        if (scope == null) {
            return readEntity(cursor, 0);
        }
        K key = readKey(cursor, 0);
        T entity = (T) scope.get(key);
        if (entity != null && isEntityUpdateable()) {
            readEntity(cursor, entity, 0);
        } else if (entity == null) {
            entity = readEntity(cursor, 0);
            scope.put(key, entity);
        }
        return entity;
    }
}
