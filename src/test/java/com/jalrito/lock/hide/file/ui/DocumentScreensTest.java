package com.jalrito.lock.hide.file.ui;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.hidefile.FileType;

/** The document tab exists below Android 11 only; its screens are started directly here. */
@RunWith(RobolectricTestRunner.class)
public class DocumentScreensTest extends HideScreensBase {
    Class<? extends Activity> folderScreen() { return FolderDocumentActivity.class; }

    Class<? extends Activity> pickerScreen() { return DocumentActivity.class; }

    Class<? extends Activity> hiddenScreen() { return HideDocumentActivity.class; }

    String type() { return FileType.typeDocument; }

    String ext() { return "pdf"; }
}
