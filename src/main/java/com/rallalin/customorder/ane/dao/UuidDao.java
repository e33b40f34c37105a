/*
 * Maps Uuid entities to the two-column UUID table for greenDAO over an SQLCipher database. The
 * columns are a string uuId primary key and a creation date stored as epoch milliseconds. Writes
 * go through bindValues and reads through readKey and the two readEntity methods, all using column
 * positions that match the Properties ordinals and the CREATE TABLE order.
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
 * DAO for table "UUID".
*/
public class UuidDao extends AbstractDao<Uuid, String> {

    public static final String TABLENAME = "UUID";

    /**
     * Properties of entity Uuid.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * UU_ID is the key column; its ordinal 0 is bind index 1 and cursor offset + 0.
         */
        public final static Property UuId = new Property(0, String.class, "uuId", true, "UU_ID");
        public final static Property CreateDate = new Property(1, Date.class, "createDate", false, "CREATE_DATE");
    };


    public UuidDao(DaoConfig config) {
        super(config);
    }
    
    public UuidDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CREATE_DATE is INTEGER because dates are written as getTime() milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "'UUID' (" +
                "'UU_ID' TEXT PRIMARY KEY NOT NULL ," + // 0: uuId
                "'CREATE_DATE' INTEGER NOT NULL );"); // 1: createDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'UUID'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Uuid entity) {
        // Resetting the bindings means a null uuId leaves index 1 as NULL instead of a value from
        // an earlier call.
        stmt.clearBindings();
 
        String uuId = entity.getUuId();
        if (uuId != null) {
            stmt.bindString(1, uuId);
        }
        // A Date at 2000 ms after the epoch binds 2000. A null date throws NullPointerException,
        // in line with the NOT NULL column.
        stmt.bindLong(2, entity.getCreateDate().getTime());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Uuid readEntity(Cursor cursor, int offset) {
        Uuid entity = new Uuid(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // uuId
            new Date(cursor.getLong(offset + 1)) // createDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Uuid entity, int offset) {
        // Fills an existing instance using the same offsets as the constructor form.
        entity.setUuId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCreateDate(new Date(cursor.getLong(offset + 1)));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Uuid entity, long rowId) {
        // The Uuid key comes from the entity, so the rowId from the insert is ignored.
        return entity.getUuId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Uuid entity) {
        if(entity != null) {
            return entity.getUuId();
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
