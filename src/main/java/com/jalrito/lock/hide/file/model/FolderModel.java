/*
 * Pairs a folder name and path with a list of ActiveFile entries and makes the whole model
 * Parcelable. The list is written as one serialized object, followed by the two strings.
 */
package com.jalrito.lock.hide.file.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrito.lock.hide.file.db.ActiveFile;

import java.util.ArrayList;
import java.util.List;

public class FolderModel implements Parcelable {
    private ArrayList<ActiveFile> items;
    private String name, path;

    public FolderModel() {
        this.items = new ArrayList<>();
    }

    /**
     * getItems and getFiles return the same live list, not a copy, so adding through either one
     * changes this model.
     */
    public ArrayList<ActiveFile> getItems() {
        return items;
    }

    public List<ActiveFile> getFiles() {
        return items;
    }

    /**
     * Returns the same value as getName.
     */
    public String getTitle() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The list goes through Java serialization, so every ActiveFile must be Serializable. The
        // read order in the Parcel constructor must stay items, name, path.
        out.writeSerializable(items);
        out.writeString(name);
        out.writeString(path);
    }

    public static final Parcelable.Creator<FolderModel> CREATOR =
            new Parcelable.Creator<FolderModel>() {
                public FolderModel createFromParcel(Parcel in) {
                    return new FolderModel(in);
                }

                public FolderModel[] newArray(int size) {
                    return new FolderModel[size];
                }
            };

    /**
     * Reverses writeToParcel. The unchecked cast holds only because writeToParcel stored an
     * ArrayList of ActiveFile. The no-argument constructor is the one that starts with an empty
     * list.
     */
    protected FolderModel(Parcel in) {
        items = (ArrayList<ActiveFile>) in.readSerializable();
        name = in.readString();
        path = in.readString();
    }
}
