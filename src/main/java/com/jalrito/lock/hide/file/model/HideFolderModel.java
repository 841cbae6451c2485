/*
 * Pairs a folder name and path with a list of HideFile entries and makes the model Parcelable. The
 * list is written as one serialized object, followed by the two strings.
 */
package com.jalrito.lock.hide.file.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrito.lock.hide.file.db.HideFile;

import java.util.ArrayList;
import java.util.List;

public class HideFolderModel implements Parcelable {
    private ArrayList<HideFile> items;
    private String name, path;

    public HideFolderModel() {
        this.items = new ArrayList<>();
    }

    /**
     * getItems and getFiles return the same live list, not a copy, so adding through either one
     * changes this model.
     */
    public ArrayList<HideFile> getItems() {
        return items;
    }

    public List<HideFile> getFiles() {
        return items;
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
        // The list goes through Java serialization, so every HideFile must be Serializable. The
        // read order in the Parcel constructor must stay items, name, path.
        out.writeSerializable(items);
        out.writeString(name);
        out.writeString(path);
    }

    public static final Parcelable.Creator<HideFolderModel> CREATOR =
            new Parcelable.Creator<HideFolderModel>() {
                public HideFolderModel createFromParcel(Parcel in) {
                    return new HideFolderModel(in);
                }

                public HideFolderModel[] newArray(int size) {
                    return new HideFolderModel[size];
                }
            };

    /**
     * Reverses writeToParcel. The unchecked cast holds only because writeToParcel stored an
     * ArrayList of HideFile. The no-argument constructor is the one that starts with an empty
     * list.
     */
    protected HideFolderModel(Parcel in) {
        items = (ArrayList<HideFile>) in.readSerializable();
        name = in.readString();
        path = in.readString();
    }
}
