/*
 * Supplies HiddenFolderActivity with everything it needs for FileType.typeOther: grid column
 * counts, the adapter, and hooks that pass in the action listener, replace the file list, and read
 * or clear the selection. ExploreActivity is the class handed to the base for adding files. The
 * toolbar is not raised, and the home action finishes the screen.
 */
package com.jalrito.lock.hide.file.ui;

import adapter.ActionListener;
import adapter.BaseAdapter;

import ads.AdModeContainer;

import app.hidefile.FileType;
import app.media.StorageAccessHelper;

import android.content.res.Configuration;

import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.ui.view.RecyclerViewHideOtherAdapter;
import com.jalrito.lockhide.file.R;

import java.util.List;

/**
 * One hidden "other" folder: its files, opened in another app and hidden again on return, unhidden
 * to a chosen folder or deleted; more are added through ExploreActivity.
 */
public class HideOtherActivity extends HiddenFolderActivity implements RecyclerViewHideOtherAdapter.OnHideItemListener {

    /**
     * Set by createAdapter, so the overrides that call the adapter need that to have run first or
     * they hit a null field.
     */
    private RecyclerViewHideOtherAdapter adapter;

    public HideOtherActivity() {
        super(FileType.typeOther, R.string.process_other, R.string.help_add_other, R.string.sub_help_hide_other,
                ExploreActivity.class);
    }

    /**
     * Returns the shared unhideCallback under another name; this class makes no access check of
     * its own.
     */
    public StorageAccessHelper getVolumeTreePreference() {
        return unhideCallback;
    }

    @Override
    int spanCount(int orientation) {
        // Landscape gives 7 columns and portrait 4; any other orientation value gives 2.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? 7
                : orientation == Configuration.ORIENTATION_PORTRAIT ? 4 : 2;
    }

    @Override
    BaseAdapter createAdapter() {
        adapter = new RecyclerViewHideOtherAdapter(files, this);
        // Registers this activity as the adapter's hide-item listener, the interface the class
        // implements.
        adapter.setHideItemListener(this);
        return adapter;
    }

    @Override
    void setAdAdapter(ActionListener adAdapter) {
        // The base class's ActionListener is handed to the adapter here.
        adapter.setActionListener(adAdapter);
    }

    @Override
    void setAdapterFiles(List<HideFile> files) {
        adapter.setFiles(files);
    }

    @Override
    void finishSelection() {
        adapter.finishSelection();
    }

    @Override
    List selectedPaths() {
        return adapter.getSelectedPaths();
    }

    @Override
    List selectedIds() {
        return adapter.getSelectedIds();
    }

    @Override
    AdModeContainer.AdMode adMode() {
        return AdModeContainer.AdMode.BANNER2;
    }

    @Override
    boolean raisedToolbar() {
        return false;
    }

    @Override
    void onHomeSelected() {
        finish();
    }
}
