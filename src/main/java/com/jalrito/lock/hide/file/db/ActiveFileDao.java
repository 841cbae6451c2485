/*
 * Maps ActiveFile objects to rows of the ACTIVE_FILE table for greenDAO. Properties fixes each
 * field's ordinal and column name, and createTable builds the columns in that same order.
 * bindValues writes each field to statement parameter ordinal + 1, and readEntity reads cursor
 * column offset + ordinal. These orders must stay in step, since every column is addressed by
 * position. After an insert, updateKeyAfterInsert copies the new row id into the entity, and
 * getKey and hasKey treat a null id as an entity not yet stored.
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
 * DAO for table "ACTIVE_FILE".
 */
public class ActiveFileDao extends AbstractDao<ActiveFile, Long> {

    /**
     * The table name is also written out in the SQL of createTable and dropTable, so changing it
     * here alone would leave them out of step.
     */
    public static final String TABLENAME = "ACTIVE_FILE";

    /**
     * Properties of entity ActiveFile, for QueryBuilder and column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's ordinal in the table and the cursor. Id is the
         * primary key, flagged true, and lives in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FilePath = new Property(1, String.class, "filePath", false, "FILE_PATH");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property LastModified = new Property(3, Long.class, "lastModified", false, "LAST_MODIFIED");
        public final static Property Size = new Property(4, Long.class, "size", false, "SIZE");
        public final static Property Type = new Property(5, String.class, "type", false, "TYPE");
        public final static Property FolderDirect = new Property(6, String.class, "folderDirect", false, "FOLDER_DIRECT");
        public final static Property Duration = new Property(7, Long.class, "duration", false, "DURATION");
        public final static Property Album = new Property(8, String.class, "album", false, "ALBUM");
        public final static Property Artist = new Property(9, String.class, "artist", false, "ARTIST");
        public final static Property Genre = new Property(10, String.class, "genre", false, "GENRE");
        public final static Property Height = new Property(11, Integer.class, "height", false, "HEIGHT");
        /**
         * Width has ordinal 12, so it is bound at parameter 13 and read at cursor offset + 12.
         */
        public final static Property Width = new Property(12, Integer.class, "width", false, "WIDTH");
    }

    public ActiveFileDao(DaoConfig config) {
        super(config);
    }

    /**
     * Constructor used by DaoSession, which passes itself so that the DAO belongs to that session.
     */
    public ActiveFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same IF NOT EXISTS prefix goes on both the table and its index, so a repeated call
        // with ifNotExists true leaves an existing schema as it is.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order here must match the Properties ordinals given in the trailing comments.
        // AUTOINCREMENT keeps SQLite from reusing the row id of a deleted row. The unique index on
        // FILE_PATH makes an INSERT OR REPLACE with an existing path delete the old row before
        // inserting.
        db.execSQL("CREATE TABLE " + constraint + "\"ACTIVE_FILE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FILE_PATH\" TEXT," + // 1: filePath
                "\"TITLE\" TEXT," + // 2: title
                "\"LAST_MODIFIED\" INTEGER," + // 3: lastModified
                "\"SIZE\" INTEGER," + // 4: size
                "\"TYPE\" TEXT," + // 5: type
                "\"FOLDER_DIRECT\" TEXT," + // 6: folderDirect
                "\"DURATION\" INTEGER," + // 7: duration
                "\"ALBUM\" TEXT," + // 8: album
                "\"ARTIST\" TEXT," + // 9: artist
                "\"GENRE\" TEXT," + // 10: genre
                "\"HEIGHT\" INTEGER," + // 11: height
                "\"WIDTH\" INTEGER);"); // 12: width
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_ACTIVE_FILE_FILE_PATH ON \"ACTIVE_FILE\"" +
                " (\"FILE_PATH\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table also drops its FILE_PATH index. With ifExists false, a missing table
        // makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ACTIVE_FILE\"";
        db.execSQL(sql);
    }

    /**
     * Binds an entity through greenDAO's Database statement wrapper. The SQLiteStatement overload
     * below must bind the same values at the same indices.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ActiveFile entity) {
        // Clearing first sets every parameter to NULL. A field skipped below is then stored as
        // NULL, instead of keeping a value bound for an earlier entity on a reused statement.
        stmt.clearBindings();

        // Parameters are 1-based, so ordinal 0 goes to parameter 1. A null id stays NULL, and
        // SQLite then assigns the next AUTOINCREMENT id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(2, filePath);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        Long lastModified = entity.getLastModified();
        if (lastModified != null) {
            stmt.bindLong(4, lastModified);
        }

        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(5, size);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }

        String folderDirect = entity.getFolderDirect();
        if (folderDirect != null) {
            stmt.bindString(7, folderDirect);
        }

        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(8, duration);
        }

        String album = entity.getAlbum();
        if (album != null) {
            stmt.bindString(9, album);
        }

        String artist = entity.getArtist();
        if (artist != null) {
            stmt.bindString(10, artist);
        }

        String genre = entity.getGenre();
        if (genre != null) {
            stmt.bindString(11, genre);
        }

        Integer height = entity.getHeight();
        if (height != null) {
            // The Integer height and width are widened to long for bindLong, and SQLite stores
            // them as INTEGER either way.
            stmt.bindLong(12, height);
        }

        Integer width = entity.getWidth();
        if (width != null) {
            stmt.bindLong(13, width);
        }
    }

    /**
     * Same binding as the overload above, but for a raw Android SQLiteStatement, so both overloads
     * must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ActiveFile entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(2, filePath);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        Long lastModified = entity.getLastModified();
        if (lastModified != null) {
            stmt.bindLong(4, lastModified);
        }

        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(5, size);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }

        String folderDirect = entity.getFolderDirect();
        if (folderDirect != null) {
            stmt.bindString(7, folderDirect);
        }

        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(8, duration);
        }

        String album = entity.getAlbum();
        if (album != null) {
            stmt.bindString(9, album);
        }

        String artist = entity.getArtist();
        if (artist != null) {
            stmt.bindString(10, artist);
        }

        String genre = entity.getGenre();
        if (genre != null) {
            stmt.bindString(11, genre);
        }

        Integer height = entity.getHeight();
        if (height != null) {
            stmt.bindLong(12, height);
        }

        Integer width = entity.getWidth();
        if (width != null) {
            stmt.bindLong(13, width);
        }
    }

    /**
     * offset is the index of this entity's first column in the cursor, so the key is the column at
     * offset + 0, and a NULL _id gives a null key.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new entity from the 13 columns starting at offset and turns each SQL NULL into a
     * null field. The constructor arguments follow ordinal order, so a shifted column would land
     * in the wrong field. For example, with offset 3 the title is read from cursor column 5.
     */
    @Override
    public ActiveFile readEntity(Cursor cursor, int offset) {
        ActiveFile entity = new ActiveFile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // filePath
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // lastModified
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // size
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // folderDirect
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // duration
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // album
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // artist
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // genre
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // height
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12) // width
        );
        return entity;
    }

    /**
     * Refreshes an existing entity in place from the same columns, without creating a new object.
     * Every field is overwritten, with null where the column is NULL.
     */
    @Override
    public void readEntity(Cursor cursor, ActiveFile entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilePath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLastModified(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setSize(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFolderDirect(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDuration(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setAlbum(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setArtist(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setGenre(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setHeight(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setWidth(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
    }

    /**
     * Called after an insert to store the new SQLite row id in the entity, so later updates and
     * deletes can address the row by its key.
     */
    @Override
    protected final Long updateKeyAfterInsert(ActiveFile entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Returns null both for a null entity and for an entity that has never been inserted.
     */
    @Override
    public Long getKey(ActiveFile entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * An entity counts as keyed only when its id is set, and an ActiveFile built with the
     * no-argument constructor has none.
     */
    @Override
    public boolean hasKey(ActiveFile entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true allows update calls on this entity type.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
