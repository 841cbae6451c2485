package com.jalrito.utilscommon;

import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * A tab of the main screen: what MainActivity and the folder adapters ask of the current page.
 */
public abstract class BaseFragment extends Fragment {
    public abstract void createFolder(String hiddenRootPath, String name);

    public abstract void hideFile();

    public abstract void handleSelectedFile(File dir);

    public abstract void reload();

    public abstract int getFolderCount();
}
