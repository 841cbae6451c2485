/*
 * Holds one row of the LOCAL_FILE table as a mutable object that LocalFileDao builds from a cursor
 * and reads back through its getters when writing; all fields are boxed, so each can be null and
 * maps to a NULL column.
 */
package com.jalrito.lock.hide.file.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * One file found by the scan (table LOCAL_FILE); name holds the absolute path.
 */
@Entity
public class LocalFile {
    /**
     * Stays null until LocalFileDao inserts the row and writes the assigned row id back here.
     */
    @Id(autoincrement = true)
    private Long id;
    private String name;
    private Long lastModified;
    private Long size;
    private String type;

    /**
     * Argument order matches the column order 0 to 4 that LocalFileDao.readEntity reads.
     */
    public LocalFile(Long id, String name, Long lastModified, Long size, String type) {
        this.id = id;
        this.name = name;
        this.lastModified = lastModified;
        this.size = size;
        this.type = type;
    }

    public LocalFile() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public Long getSize() {
        return this.size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
