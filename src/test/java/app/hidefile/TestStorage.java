package app.hidefile;

import android.os.Environment;

import app.media.FileNameCodec;
import app.media.StorageVolumes;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Mounts Robolectric's external storage as the one volume and returns its root; makes and reads files on it.
 */
public final class TestStorage {
    public static File mount() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(root, 1000, 500, 500);
        // The volume list is cached in a static field, and each test has its own storage folder.
        ReflectionHelpers.setStaticField(StorageVolumes.class, "volumes", new ArrayList<>());
        return root;
    }

    /** Writes the file, making its folders. */
    public static File write(File file, byte[] content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Where the app keeps the named file once hidden in the folder. */
    public static File hidden(String folder, String name) {
        return new File(folder, FileNameCodec.encodeName(name) + ".hf");
    }
}
