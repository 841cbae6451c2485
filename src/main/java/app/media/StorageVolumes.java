/*
 * Builds a list of storage volumes, each with a path, internal flag, writability, display number
 * and total size. detectVolumes reads /proc/mounts for the default external storage and for vold
 * or fuse mounts. It then adds the default path if it is mounted but unlisted, the
 * SECONDARY_STORAGE variable, and the roots of the app's secondary external files dirs. Entries of
 * equal size under different paths are merged by removeDuplicates, and repeated paths by
 * dedupeByPath. getVolumes caches the result in a static list, and VolumeInfo.describe turns an
 * entry into a display label.
 */
package app.media;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public abstract class StorageVolumes {
    /**
     * Static cache filled by getVolumes. An empty detection result leaves it empty, so detection
     * runs again on the next call.
     */
    private static List<VolumeInfo> volumes = new ArrayList<>();

    /**
     * Adds the path as an internal volume with displayNumber -1, but only if the path is set,
     * usable and not already listed.
     */
    private static void addVolumeIfValid(String path, List<VolumeInfo> volumeInfo) {
        if (path != null && isUsable(path) && !containsPath(path, volumeInfo)) {
            long total = totalSize(path);
            volumeInfo.add(new VolumeInfo(path, true, isWritable(path), -1, total));
        }
    }

    /**
     * Matches exact strings only, so "/storage/x" and "/storage/x/" count as different paths.
     */
    private static boolean containsPath(String path, List<VolumeInfo> volumeInfo) {
        Iterator<VolumeInfo> it = volumeInfo.iterator();
        while (it.hasNext()) {
            if (path.equals(it.next().path)) return true;
        }
        return false;
    }

    /**
     * Read and write flags on the File are enough; if either is false, a real directory-creation
     * probe through isWritable decides.
     */
    private static boolean isUsable(String path) {
        if (!new File(path).canRead() || !new File(path).canWrite()) return isWritable(path);
        return true;
    }

    /**
     * Two entries with different paths but equal totalBytes are treated as one volume. For
     * [/storage/emulated/0 (64 GB), /storage/emulated/legacy (64 GB)], the outer entry lacks
     * "legacy", so the legacy entry is removed. After any removal the method restarts on the
     * modified list, because continuing the open iterators would throw
     * ConcurrentModificationException. Entries whose sizes are both 0 also collapse.
     */
    private static void removeDuplicates(List<VolumeInfo> volumeInfo) {
        for (VolumeInfo volume : volumeInfo) {
            Iterator<VolumeInfo> iterator = volumeInfo.iterator();
            while (iterator.hasNext()) {
                VolumeInfo next = iterator.next();
                if (!volume.path.equals(next.path) && volume.totalBytes == next.totalBytes) {
                    if (volume.path.contains("legacy")) {
                        volumeInfo.remove(volume);
                    } else {
                        volumeInfo.remove(next);
                    }
                    removeDuplicates(volumeInfo);
                    return;
                }
            }
        }
    }

    /**
     * Keeps the first entry for each path in the original order, since HashSet.add returns false
     * for a path already seen.
     */
    private static List<VolumeInfo> dedupeByPath(List<VolumeInfo> volumeInfo) {
        List<VolumeInfo> list = new ArrayList<>();
        HashSet<String> hashSet = new HashSet<>();
        Iterator<VolumeInfo> it = volumeInfo.iterator();
        while (it.hasNext()) {
            VolumeInfo volume = it.next();
            if (hashSet.add(volume.path)) {
                list.add(volume);
            }
        }
        return list;
    }

    /**
     * Collects storage volumes from /proc/mounts, SECONDARY_STORAGE and the app's external files dirs.
     */
    public static List<VolumeInfo> detectVolumes(Context context) {
        List<VolumeInfo> detectedVolumes = new ArrayList<>();
        String defaultPath = Environment.getExternalStorageDirectory().getPath();
        String storageState = Environment.getExternalStorageState();
        // "mounted_ro" is the read-only mounted state, so a read-only default storage still counts
        // as mounted.
        boolean isMounted = storageState.equals(Environment.MEDIA_MOUNTED) || storageState.equals("mounted_ro");
        boolean isReadOnly = Environment.getExternalStorageState().equals("mounted_ro");
        BufferedReader reader = null;
        try {
            // Holds mount points already handled, so a path that appears on several lines of
            // /proc/mounts is judged once.
            HashSet hashSet = new HashSet();
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            // Numbering starts at 1 and grows once per numbered entry. describe shows 1 as the
            // plain SD card label and 2 as "SD card 1".
            int displayNumber = 1;
            while (true) {
                String line = reader.readLine();
                if (line == null) break;
                if (line.contains("vfat") || line.contains("/mnt")
                        || line.contains("fuse")) {
                    // Each /proc/mounts line is "device mountpoint type options ...". The tokens
                    // skip the device, keep the mount point, skip the type and keep the options.
                    StringTokenizer stringTokenizer = new StringTokenizer(line, " ");
                    stringTokenizer.nextToken();
                    String mountPoint = stringTokenizer.nextToken();
                    if (!hashSet.contains(mountPoint)) {
                        stringTokenizer.nextToken();
                        String options = stringTokenizer.nextToken();
                        // Splitting on commas makes "ro" match only as a whole option, not inside
                        // another option name.
                        boolean readOnlyMount = Arrays.asList(options.split(",")).contains("ro");
                        // The default storage goes first at index 0 as internal. A total of 0,
                        // which totalSize also returns on failure, adds nothing. A negative total
                        // is kept only if the write probe passes, as a numbered non-internal
                        // entry.
                        if (mountPoint.equals(defaultPath)) {
                            hashSet.add(defaultPath);
                            long total = totalSize(defaultPath);
                            if (total > 0) {
                                detectedVolumes.add(0, new VolumeInfo(defaultPath, true, !readOnlyMount, -1, total));
                            } else if (total < 0 && isWritable(defaultPath)) {
                                detectedVolumes.add(new VolumeInfo(defaultPath, false, true, displayNumber, total));
                                displayNumber++;
                            }
                        } else if (line.contains("/dev/block/vold") || line.contains("/dev/fuse")) {
                            if (!line.contains("/mnt/secure") && !line.contains("/mnt/asec")
                                    && !line.contains("/mnt/obb")
                                    && !line.contains("/dev/mapper")
                                    && !line.contains("tmpfs")) {
                                // The mount point is marked handled before the usability check, so
                                // an unusable path is not retried from a later line.
                                hashSet.add(mountPoint);
                                // Any exception while probing this mount point skips it and moves
                                // on to the next line.
                                try {
                                    if (isUsable(mountPoint) && !containsPath(mountPoint, detectedVolumes)) {
                                        long totalSize = totalSize(mountPoint);
                                        Logger.i("mount_point" + mountPoint + " : total " + totalSize);
                                        if (totalSize > 0) {
                                            boolean writable = isWritable(mountPoint);
                                            // Post-increment: this entry takes the current number
                                            // and the next one gets one more.
                                            int number = displayNumber++;
                                            detectedVolumes.add(new VolumeInfo(mountPoint, false, writable, number, totalSize));
                                        } else if (totalSize < 0 && isWritable(mountPoint)) {
                                            int number = displayNumber++;
                                            detectedVolumes.add(new VolumeInfo(mountPoint, false, true, number, totalSize));
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
            // Falls back to the default path when /proc/mounts never listed it. Here read-only
            // comes from the storage state, not from mount options.
            if (!hashSet.contains(defaultPath) && isMounted) {
                long total = totalSize(defaultPath);
                Logger.i("def_path" + defaultPath + " : total " + total);
                if (total > 0) {
                    detectedVolumes.add(0, new VolumeInfo(defaultPath, true, !isReadOnly, -1, total));
                } else if (total < 0 && isWritable(defaultPath)) {
                    detectedVolumes.add(new VolumeInfo(defaultPath, false, true, displayNumber, total));
                    displayNumber++;
                }
            }
            String secondaryStorage = System.getenv("SECONDARY_STORAGE");
            if (secondaryStorage != null && isUsable(secondaryStorage) && !containsPath(secondaryStorage, detectedVolumes)) {
                long total = totalSize(secondaryStorage);
                Logger.i("secondaryStorage" + secondaryStorage + " : total " + total);
                if (total > 0) {
                    // A positive-size secondary storage gets displayNumber -1, so it is not
                    // internal but describe shows the plain SD card label.
                    detectedVolumes.add(new VolumeInfo(secondaryStorage, false, isWritable(secondaryStorage), -1, total));
                } else if (total < 0 && isWritable(secondaryStorage)) {
                    detectedVolumes.add(new VolumeInfo(secondaryStorage, false, true, displayNumber, total));
                    displayNumber++;
                }
            }
            // Each entry other than the primary external files dir is cut back to the part before
            // "/Android/data". For example, "/storage/ABCD-1234/Android/data/<pkg>/files/external"
            // becomes "/storage/ABCD-1234". Null entries are skipped.
            File[] externalFilesDirs = context.getExternalFilesDirs("external");
            for (File file : externalFilesDirs) {
                if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
                    Logger.i("file.getAbsolutePath()" + file.getAbsolutePath());
                    int lastIndexOf = file.getAbsolutePath().lastIndexOf("/Android/data");
                    if (lastIndexOf >= 0) {
                        String substring = file.getAbsolutePath().substring(0, lastIndexOf);
                        try {
                            // If canonicalising fails, the path as cut is kept.
                            substring = new File(substring).getCanonicalPath();
                        } catch (IOException ignored) {
                        }
                        Logger.i("path " + substring + isWritable(substring));
                        // No containsPath check is made here; repeats are removed later by
                        // removeDuplicates (same size) or dedupeByPath (same path).
                        detectedVolumes.add(new VolumeInfo(substring, false, isWritable(substring), displayNumber, totalSize(substring)));
                        displayNumber++;
                    }
                }
            }
            removeDuplicates(detectedVolumes);
            // When nothing was found, an exception holding EXTERNAL_STORAGE and the default
            // directory is recorded. Then EXTERNAL_STORAGE, and after it "<default>/external_sd/",
            // are tried as internal entries.
            if (detectedVolumes.size() == 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("System.getenv(\"EXTERNAL_STORAGE\");");
                sb.append(System.getenv("EXTERNAL_STORAGE"));
                sb.append("/n");
                sb.append("Environment.getExternalStorageDirectory()");
                sb.append(Environment.getExternalStorageDirectory());
                sb.append("Environment.getExternalStorageDirectory()");
                MainApplication.recordException(new Exception(sb.toString()));
                addVolumeIfValid(System.getenv("EXTERNAL_STORAGE"), detectedVolumes);
            }
            if (detectedVolumes.size() == 0) {
                addVolumeIfValid(Environment.getExternalStorageDirectory().getAbsolutePath() + "/external_sd/", detectedVolumes);
            }
        } catch (FileNotFoundException e) {
            // If /proc/mounts cannot be opened, the exception skips every later step, including
            // the fallbacks, and an empty list is returned.
            String message = "ERROR : " + MediaUtils.stackTraceToString(e);
            Logger.e(message);
        } catch (IOException e) {
            String message2 = "ERROR : " + MediaUtils.stackTraceToString(e);
            Logger.e(message2);
        } finally {
            // The reader is closed on every path; a failure while closing is ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return dedupeByPath(detectedVolumes);
    }

    /**
     * Total bytes are block count times block size; for example, 1,000,000 blocks of 4096 bytes
     * give 4,096,000,000. Any StatFs failure returns 0, which detectVolumes treats as "not a
     * volume".
     */
    private static long totalSize(String path) {
        try {
            StatFs statFs = new StatFs(path);
            long totalBlocks = statFs.getBlockCountLong();
            long blockSize = statFs.getBlockSizeLong();
            return totalBlocks * blockSize;
        } catch (Exception e) {
            return 0L;
        }
    }

    public static List<VolumeInfo> getVolumes(Context context) {
        if (volumes.size() == 0) volumes = detectVolumes(context);
        return volumes;
    }

    /**
     * Probes by creating a "testWriteOnSDCard" directory and deleting it. If that entry already
     * exists, the result is true without any write, and the entry is then deleted.
     */
    public static boolean isWritable(String path) {
        boolean canMakeDir = true;
        File file = new File(path + "/testWriteOnSDCard");
        if (!file.exists()) canMakeDir = file.mkdir();
        if (canMakeDir) file.delete();
        return canMakeDir;
    }

    /**
     * Value object for one detected volume; all fields are set once in the constructor.
     */
    public static class VolumeInfo {
        public final String path;
        public final boolean internal;
        public final boolean writable;
        /**
         * -1 for internal or unnumbered entries; otherwise the detection order, starting at 1.
         */
        public final int displayNumber;
        public final long totalBytes;

        VolumeInfo(String path, boolean internal, boolean writable, int displayNumber, long totalBytes) {
            Logger.i("path" + path + " : internal" + internal + " : canwrite" + writable + " : display_number" + displayNumber + " : total " + totalBytes);

            this.path = path;
            this.internal = internal;
            this.writable = writable;
            this.displayNumber = displayNumber;
            this.totalBytes = totalBytes;
        }

        /**
         * Internal entries get the internal label. A displayNumber above 1 gives "SD card n-1", so
         * 3 gives "SD card 2". Anything else, including -1 on a non-internal entry, gives the
         * plain SD card label. Non-writable entries get a read-only suffix.
         */
        public String describe(Context context) {
            StringBuilder stringBuffer = new StringBuilder();
            if (this.internal) {
                stringBuffer.append(context.getString(R.string.internal_storage));
            } else if (this.displayNumber > 1) {
                stringBuffer.append(context.getString(R.string.sd_card) + " " + (this.displayNumber - 1));
            } else {
                stringBuffer.append(context.getString(R.string.sd_card));
            }
            if (!this.writable) {
                stringBuffer.append(" " + context.getString(R.string.read_only_comment));
            }
            return stringBuffer.toString();
        }

        /**
         * Maps displayNumber 1 to 0 and 2 to 1. For -1 it returns -2.
         */
        public int getSdCardIndex() {
            return this.displayNumber - 1;
        }
    }
}
