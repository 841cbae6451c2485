package com.jalrito.lock.hide.file.ui;

import adapter.ActionListener;
import adapter.BaseAdapter;

import app.hidefile.FileType;

import android.content.res.Configuration;

import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.ui.view.RecyclerViewHideVideoAdapter;
import com.jalrito.lockhide.file.R;

import java.util.List;

/**
 * The videos of one hidden folder (extra INTENT_KEY_HIDE_FOLDER_MODEL = its path): open, unhide,
 * delete, add more. A video opened for playing is hidden again on return (request 125) or when the
 * screen goes off.
 */
public class HideVideoActivity extends HiddenFolderActivity implements RecyclerViewHideVideoAdapter.SelectionCallback {

    private RecyclerViewHideVideoAdapter adapter;

    public HideVideoActivity() {
        super(FileType.typeVideo, R.string.process_video, R.string.help_add_video, R.string.sub_help_hide_video,
                FolderVideoActivity.class);
    }

    /**
     * Called right before the player opens: a video still plain from an earlier play that never
     * reported back is hidden again.
     */
    public void preparePlayback() {
        rehidePlayed();
    }

    @Override
    int spanCount(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2;
    }

    @Override
    BaseAdapter createAdapter() {
        adapter = new RecyclerViewHideVideoAdapter(files, this);
        adapter.setCallback(this);
        return adapter;
    }

    @Override
    void setAdAdapter(ActionListener adAdapter) {
        adapter.setItemListener(adAdapter);
    }

    @Override
    void setAdapterFiles(List<HideFile> files) {
        adapter.updateFiles(files);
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
