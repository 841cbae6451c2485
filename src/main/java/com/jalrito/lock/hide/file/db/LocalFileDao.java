/*
 * Maps LocalFile objects to the LOCAL_FILE SQLite table through greenDAO's AbstractDao with a Long
 * key, in the same pattern as HideFileDao but with five columns. The schema helpers create and
 * drop the table, bindValues writes the fields at positions 1 to 5, and readEntity reads them from
 * the cursor at offset plus 0 to 4. These positions follow the Properties ordinals, so a column
 * change touches the Properties list, createTable, both bindValues and both readEntity methods.
 */
package com.jalrito.lock.hide.file.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "LOCAL_FILE".
 */
public class LocalFileDao extends AbstractDao<LocalFile, Long> {

    public static final String TABLENAME = "LOCAL_FILE";

    /**
     * Properties of entity LocalFile, for QueryBuilder and column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 4 equal the CREATE TABLE column order and the cursor offsets; bind indexes
         * are these ordinals plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property LastModified = new Property(2, Long.class, "lastModified", false, "LAST_MODIFIED");
        public final static Property Size = new Property(3, Long.class, "size", false, "SIZE");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
    }

    public LocalFileDao(DaoConfig config) {
        super(config);
    }

    public LocalFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS makes the call harmless when the table is already present.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOCAL_FILE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"LAST_MODIFIED\" INTEGER," + // 2: lastModified
                "\"SIZE\" INTEGER," + // 3: size
                "\"TYPE\" TEXT);"); // 4: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCAL_FILE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LocalFile entity) {
        // Bindings from the previous entity are cleared because null fields are not bound below; a
        // leftover value would otherwise be written instead of NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // An unbound id is NULL, so SQLite picks the next row id for a new entity.
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Long lastModified = entity.getLastModified();
        if (lastModified != null) {
            stmt.bindLong(3, lastModified);
        }

        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(4, size);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }
    }

    /**
     * Must match the DatabaseStatement overload index for index.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, LocalFile entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Long lastModified = entity.getLastModified();
        if (lastModified != null) {
            stmt.bindLong(3, lastModified);
        }

        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(4, size);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key at the given offset, mapping a NULL column to null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LocalFile readEntity(Cursor cursor, int offset) {
        // The offset marks where this entity's columns begin; for example offset 3 reads name from
        // column 4 and type from column 7.
        LocalFile entity = new LocalFile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // lastModified
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // size
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // type
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LocalFile entity, int offset) {
        // Overwrites every field of an existing instance, nulls included, from the same columns as
        // the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLastModified(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setSize(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(LocalFile entity, long rowId) {
        // Writes the generated row id into the entity so later updates and deletes by key reach
        // this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LocalFile entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LocalFile entity) {
        // Entities with a null id count as not yet inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
