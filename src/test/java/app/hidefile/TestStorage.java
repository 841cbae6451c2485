package app.hidefile;

import android.os.Environment;

import app.media.StorageVolumes;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Mounts Robolectric's external storage as the one volume and returns its root.
 */
public final class TestStorage {
    public static File mount() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(root, 1000, 500, 500);
        // The volume list is cached in a static field, and each test has its own storage folder.
        Field volumes = StorageVolumes.class.getDeclaredField("volumes");
        volumes.setAccessible(true);
        volumes.set(null, new ArrayList<>());
        return root;
    }
}
