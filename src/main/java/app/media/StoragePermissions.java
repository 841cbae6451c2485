/*
 * Checks and requests storage read permissions and picks the permission set by API level. From API
 * 33 it uses the media-specific READ_MEDIA_VIDEO, READ_MEDIA_AUDIO or READ_MEDIA_IMAGES; below
 * that it uses READ_EXTERNAL_STORAGE together with WRITE_EXTERNAL_STORAGE. The one shared instance
 * is reached through the static field, since the constructor is private. The need* methods return
 * true when a permission is missing. Except for the Service overload, they then also start an
 * EasyPermissions request with a rationale string and request code 1, so the outcome arrives later
 * through the host's permission result. A false result means nothing is outstanding.
 */
package app.media;

import android.app.Activity;
import android.app.Service;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jalrito.lockhide.file.R;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public final class StoragePermissions {

    /**
     * Eagerly created singleton; the methods keep no state, so every caller shares this object.
     */
    public static final StoragePermissions instance = new StoragePermissions();

    private StoragePermissions() {

    }

    /**
     * Only checks and never requests. From API 33 it looks only at READ_MEDIA_VIDEO; below that
     * only at READ_EXTERNAL_STORAGE, without the write permission that the need* methods also
     * demand, so it can return true where needPermissionStorage would still request.
     */
    public final boolean hasStoragePermission(@NonNull Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return EasyPermissions.hasPermissions(activity, "android.permission.READ_MEDIA_VIDEO");
        }


        return ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Reports the same condition as the Fragment video check but never starts a request, so the
     * caller must obtain the permission another way before acting on true.
     */
    @AfterPermissionGranted(1)
    public final boolean needPermissionStorage(@NonNull Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!EasyPermissions.hasPermissions(service, "android.permission.READ_MEDIA_VIDEO")) {
                return true;
            }
        } else if (!EasyPermissions.hasPermissions(service,
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return true;
        }
        return false;
    }


    /**
     * On API 33 and above asks for READ_MEDIA_AUDIO only; below that, both external storage
     * permissions are requested together. Uses the general rationale_storage text, while the
     * activity overload uses rationale_storage_audio.
     */
    @AfterPermissionGranted(1)
    public final boolean needPermissionStorageAudio(@NonNull Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // requireContext throws if the fragment is not attached, so call this only while the
            // fragment has a host.
            if (!EasyPermissions.hasPermissions(fragment.requireContext(), "android.permission.READ_MEDIA_AUDIO")) {
                EasyPermissions.requestPermissions(fragment, fragment.getString(R.string.rationale_storage), 1, "android.permission.READ_MEDIA_AUDIO");
                return true;
            }
        } else if (!EasyPermissions.hasPermissions(fragment.requireContext(),
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            EasyPermissions.requestPermissions(fragment, fragment.getString(R.string.rationale_storage), 1,
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
            return true;
        }
        return false;
    }


    /**
     * Image version of the fragment check: READ_MEDIA_IMAGES from API 33, otherwise the read and
     * write pair, again with the general rationale text.
     */
    @AfterPermissionGranted(1)
    public final boolean needPermissionStorageImage(@NonNull Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!EasyPermissions.hasPermissions(fragment.requireContext(), "android.permission.READ_MEDIA_IMAGES")) {
                EasyPermissions.requestPermissions(fragment, fragment.getString(R.string.rationale_storage), 1, "android.permission.READ_MEDIA_IMAGES");
                return true;
            }
        } else if (!EasyPermissions.hasPermissions(fragment.requireContext(),
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            EasyPermissions.requestPermissions(fragment, fragment.getString(R.string.rationale_storage), 1,
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
            return true;
        }
        return false;
    }


    /**
     * Video version; unlike the activity overload, it still checks and requests READ_MEDIA_VIDEO
     * on API 34 and above.
     */
    @AfterPermissionGranted(1)
    public final boolean needPermissionStorage(@NonNull Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!EasyPermissions.hasPermissions(fragment.requireContext(), "android.permission.READ_MEDIA_VIDEO")) {
                EasyPermissions.requestPermissions(fragment, fragment.getString(R.string.rationale_storage), 1, "android.permission.READ_MEDIA_VIDEO");
                return true;
            }
        } else if (!EasyPermissions.hasPermissions(fragment.requireContext(),
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            EasyPermissions.requestPermissions(fragment, fragment.getString(R.string.rationale_storage), 1,
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
            return true;
        }
        return false;
    }


    /**
     * Activity counterpart of the fragment audio check, differing only in the host passed to
     * EasyPermissions and the audio-specific rationale.
     */
    @AfterPermissionGranted(1)
    public final boolean needPermissionStorageAudio(@NonNull AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!EasyPermissions.hasPermissions(activity, "android.permission.READ_MEDIA_AUDIO")) {
                EasyPermissions.requestPermissions(activity, activity.getString(R.string.rationale_storage_audio), 1, "android.permission.READ_MEDIA_AUDIO");
                return true;
            }
        } else if (!EasyPermissions.hasPermissions(activity,
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.rationale_storage_audio), 1,
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
            return true;
        }
        return false;
    }


    /**
     * Activity image check with the image-specific rationale; its branches and return values match
     * the fragment version.
     */
    @AfterPermissionGranted(1)
    public final boolean needPermissionStorageImage(@NonNull AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!EasyPermissions.hasPermissions(activity, "android.permission.READ_MEDIA_IMAGES")) {
                EasyPermissions.requestPermissions(activity, activity.getString(R.string.rationale_storage_image), 1, "android.permission.READ_MEDIA_IMAGES");
                return true;
            }
        } else if (!EasyPermissions.hasPermissions(activity,
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.rationale_storage_image), 1,
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
            return true;
        }
        return false;
    }


    /**
     * Every request in this class uses code 1, so a permission result for code 1 cannot tell
     * audio, image and video requests apart.
     */
    @AfterPermissionGranted(1)
    public final boolean needPermissionStorage(@NonNull AppCompatActivity activity) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Nothing is requested on API 34 and above
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On these versions no permission is checked either, so callers go on as if storage
            // access were settled.
            return false;
        }
        // Only API 33 reaches this branch, because API 34 and above have already returned.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            if (!EasyPermissions.hasPermissions(activity, "android.permission.READ_MEDIA_VIDEO")) {
                EasyPermissions.requestPermissions(activity, activity.getString(R.string.rationale_storage), 1, "android.permission.READ_MEDIA_VIDEO");
                return true;
            }
        } else if (!EasyPermissions.hasPermissions(activity,
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.rationale_storage), 1,
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
            return true;
        }
        return false;
    }

}
