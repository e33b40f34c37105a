/*
 * Maps ResponseCache entities to the RESPONSE_CACHE table for greenDAO over an SQLCipher database.
 * The table is keyed by a string methodName and stores its json and timestamp columns as text.
 * createTable and dropTable issue the DDL, bindValues fills a prepared statement, and readKey and
 * both readEntity methods read rows back starting at a cursor offset. The Properties ordinals, the
 * CREATE TABLE column order, the bind indexes (ordinal plus one) and the cursor offsets must stay
 * aligned.
 */
package com.rallalin.customorder.ane.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/** 
 * DAO for table "RESPONSE_CACHE".
*/
public class ResponseCacheDao extends AbstractDao<ResponseCache, String> {

    public static final String TABLENAME = "RESPONSE_CACHE";

    /**
     * Properties of entity ResponseCache.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0, flagged as the primary key, matches cursor offset + 0 and bind index 1.
         */
        public final static Property MethodName = new Property(0, String.class, "methodName", true, "METHOD_NAME");
        public final static Property Json = new Property(1, String.class, "json", false, "JSON");
        /**
         * The timestamp is a String, not a Date, so it is stored and read back as text with no
         * conversion.
         */
        public final static Property Timestamp = new Property(2, String.class, "timestamp", false, "TIMESTAMP");
    };


    public ResponseCacheDao(DaoConfig config) {
        super(config);
    }
    
    public ResponseCacheDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // All three columns are NOT NULL, and the methodName primary key allows only one row per
        // method name.
        db.execSQL("CREATE TABLE " + constraint + "'RESPONSE_CACHE' (" +
                "'METHOD_NAME' TEXT PRIMARY KEY NOT NULL ," + // 0: methodName
                "'JSON' TEXT NOT NULL ," + // 1: json
                "'TIMESTAMP' TEXT NOT NULL );"); // 2: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RESPONSE_CACHE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ResponseCache entity) {
        // Earlier bindings are cleared so that a null methodName, which skips index 1, binds NULL
        // rather than a value left from a previous call.
        stmt.clearBindings();
 
        String methodName = entity.getMethodName();
        if (methodName != null) {
            stmt.bindString(1, methodName);
        }
        // json and timestamp are bound without a null check because their columns are NOT NULL.
        stmt.bindString(2, entity.getJson());
        stmt.bindString(3, entity.getTimestamp());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Returns null when the key column is NULL, and otherwise the text at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ResponseCache readEntity(Cursor cursor, int offset) {
        ResponseCache entity = new ResponseCache(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // methodName
            cursor.getString(offset + 1), // json
            cursor.getString(offset + 2) // timestamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ResponseCache entity, int offset) {
        entity.setMethodName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setJson(cursor.getString(offset + 1));
        entity.setTimestamp(cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(ResponseCache entity, long rowId) {
        // The rowId is not used because the key is the methodName set by the caller.
        return entity.getMethodName();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(ResponseCache entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getMethodName();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
