/*
 * Fills in the audio-specific pieces of HiddenFolderActivity: the grid width for each orientation,
 * the adapter that lists the folder's files, and how the selection is read and cleared through
 * that adapter. Unhiding to a folder is allowed only when the shared unhideCallback reports access
 * for it, and the same helper is exposed through getPermissionHelper.
 */
package com.jalrito.lock.hide.file.ui;

import adapter.ActionListener;
import adapter.BaseAdapter;

import ads.AdModeContainer;

import app.hidefile.FileType;
import app.media.StorageAccessHelper;

import android.content.res.Configuration;

import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.ui.view.RecyclerViewHideAudioAdapter;
import com.jalrito.lockhide.file.R;

import java.io.File;
import java.util.List;

/**
 * One hidden audio folder, the folder path given as INTENT_KEY_HIDE_FOLDER_MODEL: its files sorted
 * as saved, play one (re-hidden when the player returns or the screen turns off), unhide or delete
 * the selection, add more. Unhiding waits for access to the chosen folder.
 */
public class HideAudioActivity extends HiddenFolderActivity implements RecyclerViewHideAudioAdapter.Callback {

    /**
     * Set by createAdapter and null until then, so every override below that uses it needs
     * createAdapter to have run first.
     */
    private RecyclerViewHideAudioAdapter adapter;

    public HideAudioActivity() {
        super(FileType.typeAudio, R.string.process_audio, R.string.help_add_audio, R.string.sub_help_hide_audio,
                FolderAudioActivity.class);
    }

    /**
     * Returns the base class's unhideCallback, the same helper canUnhideTo asks for folder access.
     */
    public StorageAccessHelper getPermissionHelper() {
        return unhideCallback;
    }

    @Override
    int spanCount(int orientation) {
        // Landscape gives 7 columns and portrait 4; any other orientation value, such as
        // undefined, gives 2.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? 7
                : orientation == Configuration.ORIENTATION_PORTRAIT ? 4 : 2;
    }

    @Override
    BaseAdapter createAdapter() {
        // The adapter is also kept in this field so the overrides below can reach its
        // type-specific methods, while the base class only gets it as a BaseAdapter.
        adapter = new RecyclerViewHideAudioAdapter(files, this);
        adapter.setCallback(this);
        return adapter;
    }

    @Override
    void setAdAdapter(ActionListener adAdapter) {
        // The base class's ActionListener becomes the adapter's selection helper.
        adapter.setSelectionHelper(adAdapter);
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
    boolean fastScroll() {
        return false;
    }

    @Override
    boolean canUnhideTo(File dir) {
        // Only a check result of exactly 1 counts as access, so any other code from
        // checkFolderAccess makes the answer false.
        return unhideCallback.checkFolderAccess(dir, getApplicationContext()) == 1;
    }

    @Override
    void onHomeSelected() {
        // The toolbar's home action just finishes this screen.
        finish();
    }
}
