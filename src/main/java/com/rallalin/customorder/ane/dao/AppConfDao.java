/*
 * Maps AppConf entities to the APP_CONF table for greenDAO over an SQLCipher database. createTable
 * and dropTable issue the DDL, bindValues writes an entity into a prepared statement, and readKey
 * and the two readEntity methods read rows back from a cursor. Four things share the same column
 * positions and must change together: the Properties ordinals, the CREATE TABLE column order, the
 * bind indexes (ordinal plus one) and the cursor offsets. The string appId is the primary key, and
 * both dates are stored as epoch milliseconds.
 */
package com.rallalin.customorder.ane.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/** 
 * DAO for table "APP_CONF".
*/
public class AppConfDao extends AbstractDao<AppConf, String> {

    public static final String TABLENAME = "APP_CONF";

    /**
     * Properties of entity AppConf.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 4 are the cursor offsets used in readEntity. Only AppId passes true for
         * the primary-key flag.
         */
        public final static Property AppId = new Property(0, String.class, "appId", true, "APP_ID");
        public final static Property AppKey = new Property(1, String.class, "appKey", false, "APP_KEY");
        public final static Property AppVersion = new Property(2, String.class, "appVersion", false, "APP_VERSION");
        public final static Property CreateDate = new Property(3, Date.class, "createDate", false, "CREATE_DATE");
        public final static Property UpdateDate = new Property(4, Date.class, "updateDate", false, "UPDATE_DATE");
    };


    public AppConfDao(DaoConfig config) {
        super(config);
    }
    
    public AppConfDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists does nothing instead of
        // raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'APP_CONF' (" +
                "'APP_ID' TEXT PRIMARY KEY NOT NULL ," + // 0: appId
                "'APP_KEY' TEXT NOT NULL ," + // 1: appKey
                "'APP_VERSION' TEXT NOT NULL ," + // 2: appVersion
                "'CREATE_DATE' INTEGER NOT NULL ," + // 3: createDate
                "'UPDATE_DATE' INTEGER NOT NULL );"); // 4: updateDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'APP_CONF'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AppConf entity) {
        // Bindings on a statement persist between uses, so they are cleared first; a null appId
        // then skips index 1 and leaves it NULL rather than holding a value from an earlier call.
        stmt.clearBindings();
 
        String appId = entity.getAppId();
        if (appId != null) {
            stmt.bindString(1, appId);
        }
        // Bind indexes are 1-based, one above the Property ordinals. Dates are bound as getTime()
        // milliseconds, so a Date at 1500 ms stores 1500. A null date throws NullPointerException
        // here, in line with the NOT NULL columns.
        stmt.bindString(2, entity.getAppKey());
        stmt.bindString(3, entity.getAppVersion());
        stmt.bindLong(4, entity.getCreateDate().getTime());
        stmt.bindLong(5, entity.getUpdateDate().getTime());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so the key is read at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AppConf readEntity(Cursor cursor, int offset) {
        // Only the key column is null-checked because the others are NOT NULL; stored milliseconds
        // are turned back into Date objects.
        AppConf entity = new AppConf(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // appId
            cursor.getString(offset + 1), // appKey
            cursor.getString(offset + 2), // appVersion
            new Date(cursor.getLong(offset + 3)), // createDate
            new Date(cursor.getLong(offset + 4)) // updateDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AppConf entity, int offset) {
        // Overwrites an existing instance in place, using the same column layout as the
        // constructor-based readEntity.
        entity.setAppId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setAppKey(cursor.getString(offset + 1));
        entity.setAppVersion(cursor.getString(offset + 2));
        entity.setCreateDate(new Date(cursor.getLong(offset + 3)));
        entity.setUpdateDate(new Date(cursor.getLong(offset + 4)));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(AppConf entity, long rowId) {
        // The key is the appId supplied by the caller, not the SQLite rowId, so rowId is ignored
        // and the entity needs no change after insert.
        return entity.getAppId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(AppConf entity) {
        if(entity != null) {
            return entity.getAppId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run update operations on this table.
        return true;
    }
    
}
