/*
 * Holds one row of the HIDE_FILE table as a plain mutable object: HideFileDao builds it from a
 * cursor through the full constructor or fills it through the setters, and reads it back through
 * the getters when binding insert and update statements. Every field is a boxed type, so any
 * column can be null, and a null field leaves its column NULL on write.
 */
package com.jalrito.lock.hide.file.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A hidden file (table HIDE_FILE); title is the decoded original name.
 */
@Entity
public class HideFile {
    /**
     * Null until the row is inserted; HideFileDao then stores the new row id here, and while it
     * stays null the DAO's hasKey reports the entity as not yet stored.
     */
    @Id(autoincrement = true)
    private Long id;
    private String filePath;
    private String title;
    private Long lastModified;
    private Long size;
    private String type;
    private String folderDirect;
    private Long duration;
    private String album;
    private String artist;
    private String genre;
    /**
     * Height and width are Integer here but stored as INTEGER columns, bound as longs and read
     * back with getInt.
     */
    private Integer height;
    private Integer width;

    /**
     * Parameter order matches the column order 0 to 12 that HideFileDao.readEntity reads from the
     * cursor, so adding or moving a field means changing both together.
     */
    public HideFile(Long id, String filePath, String title, Long lastModified, Long size,
            String type, String folderDirect, Long duration, String album, String artist,
            String genre, Integer height, Integer width) {
        this.id = id;
        this.filePath = filePath;
        this.title = title;
        this.lastModified = lastModified;
        this.size = size;
        this.type = type;
        this.folderDirect = folderDirect;
        this.duration = duration;
        this.album = album;
        this.artist = artist;
        this.genre = genre;
        this.height = height;
        this.width = width;
    }

    public HideFile() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getFolderDirect() {
        return this.folderDirect;
    }

    public void setFolderDirect(String folderDirect) {
        this.folderDirect = folderDirect;
    }

    public Long getDuration() {
        return this.duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getAlbum() {
        return this.album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return this.artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getGenre() {
        return this.genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public Integer getHeight() {
        return this.height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWidth() {
        return this.width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }
}
