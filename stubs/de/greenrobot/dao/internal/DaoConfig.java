/*
 * Stand-in for greenDAO's DaoConfig (de.greenrobot.dao.internal): a DAO's table, read from its
 * TABLENAME and Properties, the SQL built from them, and the session's identity scope.
 */
package de.greenrobot.dao.internal;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.identityscope.IdentityScope;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public final class DaoConfig implements Cloneable {
    public final SQLiteDatabase db;
    public final String insertOrReplaceSql;
    public final String selectAllSql;
    public final String selectByKeySql;
    private IdentityScope identityScope;

    public DaoConfig(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>> daoClass) {
        this.db = db;
        try {
            String table = "\"" + daoClass.getField("TABLENAME").get(null) + "\"";
            List<Property> properties = new ArrayList<Property>();
            for (Field field : Class.forName(daoClass.getName() + "$Properties").getFields()) {
                if (field.getType() == Property.class) {
                    properties.add((Property) field.get(null));
                }
            }
            Property[] columns = new Property[properties.size()];
            String key = null;
            for (Property p : properties) {
                columns[p.ordinal] = p;
                if (p.primaryKey) {
                    key = p.columnName;
                }
            }
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (Property p : columns) {
                names.append(names.length() == 0 ? "" : ",").append('"').append(p.columnName).append('"');
                marks.append(marks.length() == 0 ? "?" : ",?");
            }
            insertOrReplaceSql = "INSERT OR REPLACE INTO " + table + " (" + names + ") VALUES (" + marks + ")";
            selectAllSql = "SELECT " + names + " FROM " + table;
            selectByKeySql = selectAllSql + " WHERE \"" + key + "\"=?";
        } catch (Exception e) {
            // A class without TABLENAME or Properties fails here with IllegalStateException, while
            // greenDAO's DaoConfig wraps such a failure in its DaoException.
            throw new IllegalStateException("not a DAO class: " + daoClass, e);
        }
    }

    public void initIdentityScope(IdentityScopeType type) {
        identityScope = type == IdentityScopeType.Session ? new IdentityScope() : null;
    }

    public IdentityScope getIdentityScope() {
        return identityScope;
    }

    @Override
    public DaoConfig clone() {
        try {
            return (DaoConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
