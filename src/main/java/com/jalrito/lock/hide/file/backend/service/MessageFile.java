/*
 * Holds the name, path, success flag and message for one file, and flattens them into a Parcel and
 * back so that a list of them can travel in a Bundle. The tab fragments read such a list when an
 * unhide run finishes.
 */
package com.jalrito.lock.hide.file.backend.service;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageFile implements Parcelable {
    String path;
    String name;
    Boolean success;
    String message;

    public String getPath() {
        return path;
    }
    public String getName() {
        return name;
    }
    public Boolean getSuccess() {
        return success;
    }
    /**
     * Treats a null flag as failure, unlike getSuccess, which returns the boxed value as stored
     * and may be null.
     */
    public boolean isSuccess() {
        return Boolean.TRUE.equals(success);
    }
    public String getMessage() {
        return message;
    }

    public int describeContents() {
        return 0;
    }
    /**
     * Writes name before path, the reverse of the field order. The Parcel constructor must read
     * the four values in this same order. writeValue lets a null Boolean survive the round trip.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(path);
        out.writeValue(success);
        out.writeString(message);
    }

    public static final Parcelable.Creator<MessageFile> CREATOR =
            new Parcelable.Creator<MessageFile>() {
                public MessageFile createFromParcel(Parcel in) {
                    return new MessageFile(in);
                }

                public MessageFile[] newArray(int size) {
                    return new MessageFile[size];
                }
            };

    public MessageFile(){}
    public MessageFile(String name, String path, Boolean success, String message) {
        this.path = path;
        this.name = name;
        this.success = success;
        this.message = message;
    }
    protected MessageFile(Parcel in) {
        this.name = in.readString();
        this.path = in.readString();
        this.success = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.message = in.readString();
    }
}
