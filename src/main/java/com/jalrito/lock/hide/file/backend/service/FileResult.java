package com.jalrito.lock.hide.file.backend.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The name the service and the screens use for a MessageFile. It has its own CREATOR, so a copy
 * read back from a Parcel is a FileResult too.
 */
public class FileResult extends MessageFile {

    public FileResult(String name, String path, boolean success, String message) {
        super(name, path, success, message);
    }

    protected FileResult(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<FileResult> CREATOR =
            new Parcelable.Creator<FileResult>() {
                public FileResult createFromParcel(Parcel in) {
                    return new FileResult(in);
                }

                public FileResult[] newArray(int size) {
                    return new FileResult[size];
                }
            };
}
