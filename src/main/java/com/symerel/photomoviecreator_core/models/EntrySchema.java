/*
 * Derives a table's name, column names and SQL types by reflection on a DatabaseTables-annotated
 * class. It then issues that table's statements (create, add missing columns, query, insert,
 * update, delete) on whatever SQLiteDatabase each call receives. The column arrays are fixed in
 * the constructor and never change, and the primary key is chosen by column name alone.
 */
package com.symerel.photomoviecreator_core.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symerel.photomoviecreator_core.service.DatabaseTables;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The schema of one table, read by reflection from a DatabaseTables class: its @Table name and its
 * @Column fields, inherited ones first (so _id is column 0). query() projects every column in this
 * order, so getColumnIndex applies to the cursors it returns.
 */
public class EntrySchema {
    /**
     * A column of exactly this name becomes the autoincrement primary key, and insertOrUpdate and
     * deleteById match rows on it.
     */
    private static final String ID = "_id";
    private final String mTableName;
    /**
     * Parallel to mColumnTypes: index i of both arrays names and types the same column.
     */
    private final String[] mColumnNames;
    private final String[] mColumnTypes;

    public EntrySchema(Class<?> clazz) {
        // Annotation strings are not always the interned literals; intern so that the name equals
        // the literal by reference too.
        mTableName = clazz.getAnnotation(DatabaseTables.Table.class).name().intern();
        // Walks up to Object and inserts each class at the front, so the list runs from the root
        // class down to clazz and inherited columns come first.
        ArrayList<Class<?>> chain = new ArrayList<Class<?>>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> types = new ArrayList<String>();
        HashSet<String> seen = new HashSet<String>();
        for (Class<?> c : chain) {
            // Java does not guarantee the order of getDeclaredFields, so the column order within
            // one class follows whatever the runtime returns.
            for (Field field : c.getDeclaredFields()) {
                DatabaseTables.Column column = field.getAnnotation(DatabaseTables.Column.class);
                // HashSet.add returns false for a name already seen, so a column declared again in
                // a subclass keeps its first, superclass position and type.
                if (column != null && seen.add(column.name())) {
                    names.add(column.name());
                    types.add(column.type());
                }
            }
        }
        mColumnNames = names.toArray(new String[names.size()]);
        mColumnTypes = types.toArray(new String[types.size()]);
    }

    public String getTableName() {
        return mTableName;
    }

    /**
     * @return the index of columnName in this schema's projection, or -1
     */
    public int getColumnIndex(String columnName) {
        for (int i = 0; i < mColumnNames.length; i++) {
            if (mColumnNames[i].equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    private String columnDefinition(int i) {
        String definition = mColumnNames[i] + " " + mColumnTypes[i];
        // For example, a column _id of type INTEGER gives "_id INTEGER PRIMARY KEY AUTOINCREMENT";
        // every other column is just its name and type.
        return ID.equals(mColumnNames[i]) ? definition + " PRIMARY KEY AUTOINCREMENT" : definition;
    }

    public void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes this a no-op on an existing table, even one with fewer columns;
        // alterTable is what adds those.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(mTableName).append(" (");
        for (int i = 0; i < mColumnNames.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(columnDefinition(i));
        }
        sql.append(")");
        db.execSQL(sql.toString());
    }

    /**
     * Adds to the existing table the columns it lacks.
     */
    public void alterTable(SQLiteDatabase db) {
        HashSet<String> existing = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + mTableName + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex));
            }
        } finally {
            // Closed before any ALTER runs, so the read cursor is not left open during the schema
            // change.
            cursor.close();
        }
        for (int i = 0; i < mColumnNames.length; i++) {
            if (!existing.contains(mColumnNames[i])) {
                // Columns are only ever added, never dropped or retyped, so a column already
                // present keeps its old type.
                db.execSQL("ALTER TABLE " + mTableName + " ADD COLUMN " + mColumnNames[i] + " "
                        + mColumnTypes[i]);
            }
        }
    }

    /**
     * @return every column of the rows matching selection, in schema order
     */
    public Cursor query(SQLiteDatabase db, String selection, String orderBy) {
        // No selection arguments are bound, so selection must carry its values inline, as in
        // "selected=1".
        return db.query(mTableName, mColumnNames, selection, null, null, null, orderBy);
    }

    /**
     * @return the new row's _id, or -1 on error
     */
    public long insert(SQLiteDatabase db, ContentValues values) {
        return db.insert(mTableName, null, values);
    }

    /**
     * Updates the row whose _id values holds, or inserts a new row when values has no _id or no
     * row has it.
     * @return the row's _id, or -1 on error
     */
    public long insertOrUpdate(SQLiteDatabase db, ContentValues values) {
        Long id = values.getAsLong(ID);
        // The update runs first. When it changes no row (say _id 5 was deleted), the same values,
        // _id included, are inserted, so the new row is written with _id 5.
        if (id != null && update(db, values, ID + "=?", new String[] {String.valueOf(id)}) > 0) {
            return id;
        }
        return insert(db, values);
    }

    public int update(SQLiteDatabase db, ContentValues values, String whereClause,
            String[] whereArgs) {
        return db.update(mTableName, values, whereClause, whereArgs);
    }

    public int update(SQLiteDatabase db, String whereClause, ContentValues values) {
        // Unlike the other update, nothing is bound here, so whereClause must hold its values
        // inline.
        return db.update(mTableName, values, whereClause, null);
    }

    public int delete(SQLiteDatabase db, String whereClause) {
        // A null whereClause deletes every row of the table.
        return db.delete(mTableName, whereClause, null);
    }

    public int deleteById(SQLiteDatabase db, long id) {
        return db.delete(mTableName, ID + "=?", new String[] {String.valueOf(id)});
    }
}
