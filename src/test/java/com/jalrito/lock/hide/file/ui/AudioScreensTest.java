/*
 * Runs the shared HideScreensBase flow for the audio tab, with its folder, picker and
 * hidden-folder screens and mp3 sample files.
 */
package com.jalrito.lock.hide.file.ui;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.hidefile.FileType;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest extends HideScreensBase {
    Class<? extends Activity> folderScreen() { return FolderAudioActivity.class; }

    Class<? extends Activity> pickerScreen() { return AudioActivity.class; }

    Class<? extends Activity> hiddenScreen() { return HideAudioActivity.class; }

    String type() { return FileType.typeAudio; }

    String ext() { return "mp3"; }
}
