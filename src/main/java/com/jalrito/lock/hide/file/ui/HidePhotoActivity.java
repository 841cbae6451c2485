package com.jalrito.lock.hide.file.ui;

import adapter.ActionListener;
import adapter.BaseAdapter;

import app.hidefile.FileType;

import android.content.res.Configuration;

import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.ui.view.RecyclerViewHidePhotoAdapter;
import com.jalrito.lockhide.file.R;

import java.util.List;

/**
 * The photos of one hidden folder (extra INTENT_KEY_HIDE_FOLDER_MODEL = its path): open, unhide,
 * delete, add more. A photo opened for viewing is hidden again on return (request 125) or when the
 * screen goes off.
 */
public class HidePhotoActivity extends HiddenFolderActivity implements RecyclerViewHidePhotoAdapter.ItemListener {

    private RecyclerViewHidePhotoAdapter adapter;

    public HidePhotoActivity() {
        super(FileType.typePhoto, R.string.process_photo, R.string.help_add_photo, R.string.sub_help_hide_photo,
                FolderPhotoActivity.class);
    }

    @Override
    int spanCount(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3;
    }

    @Override
    BaseAdapter createAdapter() {
        adapter = new RecyclerViewHidePhotoAdapter(files, this);
        adapter.setListener(this);
        return adapter;
    }

    @Override
    void setAdAdapter(ActionListener adAdapter) {
        adapter.setItemCallback(adAdapter);
    }

    @Override
    void setAdapterFiles(List<HideFile> files) {
        adapter.setItems(files);
    }

    @Override
    void finishSelection() {
        adapter.finishActionMode();
    }

    @Override
    List selectedPaths() {
        return adapter.getSelectedPaths();
    }

    @Override
    List selectedIds() {
        return adapter.getSelectedIds();
    }
}
