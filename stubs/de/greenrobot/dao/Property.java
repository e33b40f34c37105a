/*
 * Stand-in for greenDAO's Property (de.greenrobot.dao): no greenDAO built on SQLCipher's types is
 * served. One column of an entity's table.
 */
package de.greenrobot.dao;

public class Property {
    public final int ordinal;
    public final Class<?> type;
    public final String name;
    public final boolean primaryKey;
    public final String columnName;

    public Property(int ordinal, Class<?> type, String name, boolean primaryKey, String columnName) {
        this.ordinal = ordinal;
        this.type = type;
        this.name = name;
        this.primaryKey = primaryKey;
        this.columnName = columnName;
    }
}
