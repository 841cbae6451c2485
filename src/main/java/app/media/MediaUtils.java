/*
 * Static helpers for media handling: color blending for ripple backgrounds, size and time
 * formatting, conversion of LocalFile rows into ActiveFile items, file extension tests, Play Store
 * launching and Glide thumbnail loading. The color helpers form one chain: setRippleBackground
 * asks tintForContrast for a ripple color. tintForContrast measures the brightness and then moves
 * the color toward black or white through darken or lighten, both built on blendColors. The
 * extension tests read their accepted extensions from FileScanner. loadThumbnail uses UriUtils to
 * choose between loading the path directly and resolving a content uri on a background executor.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.request.RequestOptions;

import app.hidefile.FileScanner;
import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.db.LocalFile;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import log.Logger;
import task.BackgroundTask;
import task.TaskExecutor;

public abstract class MediaUtils {
    public static HashMap cache = new HashMap();

    // Mixes two colors; ratio is the weight of the first color.
    private static int blendColors(int color, int baseColor, float ratio) {
        // Each channel is weighted separately and truncated by the int cast; with ratio 0.5,
        // blending black into (200, 100, 50) gives (100, 50, 25). Alpha is dropped, because
        // Color.rgb yields an opaque color.
        float inverseRatio = 1.0f - ratio;
        return Color.rgb((int) ((Color.red(color) * ratio) + (Color.red(baseColor) * inverseRatio)), (int) ((Color.green(color) * ratio) + (Color.green(baseColor) * inverseRatio)), (int) ((Color.blue(color) * ratio) + (Color.blue(baseColor) * inverseRatio)));
    }

    /**
     * Integer division truncates, so 1,572,864 bytes gives 1 and anything below 1,048,576 gives 0.
     */
    public static int bytesToMb(long bytes) {
        return (int) (bytes / 1048576);
    }

    // Perceived brightness on a 0..255 scale
    private static int brightness(int color) {
        // The weights 299, 587 and 114 sum to 1000, so white maps to 255 and pure red (255, 0, 0)
        // maps to round(76.245) = 76.
        return Math.round(((Color.red(color) * 299) + (Color.green(color) * 587) + (Color.blue(color) * 114)) / 1000.0f);
    }

    /**
     * Colors at brightness 128 or more are moved toward black and darker ones toward white, so the
     * result stands out against the original; red, at brightness 76, is lightened.
     */
    private static int tintForContrast(int featureColor, float ratio) {
        if (brightness(featureColor) >= 128) {
            return darken(featureColor, ratio);
        }
        return lighten(featureColor, ratio);
    }

    /**
     * Both conditions must hold; with the flag set, the count must be at least 4.
     */
    public static boolean shouldPromptRating(AppPreferences preferences) {
        return preferences.isForceRemoveOpenApp() && preferences.getOpenAppCount() > 3;
    }

    /**
     * Multiplies by the display density and rounds; 16 dp at density 2.75 gives 44 px.
     */
    public static int dpToPx(int value, Context context) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static int darken(int color, float ratio) {
        return blendColors(Color.BLACK, color, ratio);
    }

    /**
     * A new formatter is built on each call with the default locale and time zone, so the same
     * millis can print a different day in another zone.
     */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("MM/dd/yyyy").format(new Date(millis));
    }

    /**
     * Hours are not wrapped at 24 and appear only when nonzero, while minutes and seconds are
     * always two digits; 3,725,000 ms gives "01:02:05" and 65,000 ms gives "01:05".
     */
    public static String formatDuration(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / 60000) % 60;
        long hours = millis / 3600000;
        StringBuilder sb = new StringBuilder();
        String part;
        if (hours != 0) {
            if (hours == 0) {
                part = "00";
            } else {
                part = hours < 10 ? "0" + hours : String.valueOf(hours);
            }
            sb.append(part);
            sb.append(":");
        }
        if (minutes == 0) {
            part = "00";
        } else {
            part = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
        }
        sb.append(part);
        sb.append(":");
        if (seconds == 0) {
            part = "00";
        } else {
            part = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        }
        sb.append(part);
        return sb.toString();
    }

    /**
     * Returns null for a null list rather than an empty one. Each LocalFile name is treated as a
     * full path: the part before the last separator becomes the folder and the part after it
     * becomes the title, so "/storage/a/b.jpg" gives "/storage/a" and "b.jpg". A name without a
     * separator makes substring(0, -1) throw StringIndexOutOfBoundsException. Size, type and
     * last-modified time are copied across unchanged.
     */
    public static ArrayList toActiveFiles(List<LocalFile> files) {
        if (files == null) {
            return null;
        }

        int count = files.size();
        Logger.info("size" + count);
        ArrayList recentFiles = new ArrayList();
        for (int i = 0; i < count; i++) {

            ActiveFile activeFile = new ActiveFile();
            activeFile.setFilePath(files.get(i).getName());

            String path = activeFile.getFilePath()
                    .substring(0, activeFile.getFilePath().lastIndexOf(File.separator));

            activeFile.setTitle(activeFile.getFilePath().substring(activeFile.getFilePath().lastIndexOf(File.separator) + 1));
            activeFile.setSize(files.get(i).getSize());
            activeFile.setType(files.get(i).getType());
            activeFile.setLastModified(files.get(i).getLastModified());
            activeFile.setFolderDirect(path);
            recentFiles.add(activeFile);

        }
        return recentFiles;
    }

    /**
     * Prints the full trace, including any causes, into an in-memory writer and returns it as
     * text.
     */
    public static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Opens Play Store
     */
    public static void openPlayStore(Context context) {
        // If starting the market intent throws, for example when no app handles that scheme, the
        // same package id is opened as a web page; an exception from that second start is not
        // caught.
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (Exception e) {
            // fallback to Play Store website
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * The text after the last dot is compared with "hf" ignoring case, so "a.HF" matches; for a
     * name without a dot, lastIndexOf gives -1 and the whole name is compared.
     */
    public static boolean isHfFile(@NonNull String fileName) {
        try {

            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (extension != null && extension.equalsIgnoreCase("hf"))
                return true;

        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Only the night bits of uiMode are kept, so other mode flags do not affect the result; an
     * undefined night mode counts as not dark.
     */
    public static boolean isDarkMode(@NonNull Context context) {
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Compares the text after the last dot, ignoring case, with each entry of
     * FileScanner.PHOTO_EXTENSIONS; "photo.JPG" is checked as "JPG".
     */
    public static boolean isImageFile(@NonNull String fileName) {
        try {

            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (extension != null) {
                for (String etx : FileScanner.PHOTO_EXTENSIONS) {
                    if (extension.equalsIgnoreCase(etx))
                        return true;
                }
            }

        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

        return false;
    }


    /**
     * Same test as isImageFile, but against FileScanner.VIDEO_EXTENSIONS.
     */
    public static boolean isVideoFile(@NonNull String fileName) {
        try {

            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (extension != null) {
                for (String etx : FileScanner.VIDEO_EXTENSIONS) {
                    if (extension.equalsIgnoreCase(etx))
                        return true;
                }
            }

        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Blends toward white; with ratio 0.5, black (0, 0, 0) becomes (127, 127, 127) after
     * truncation.
     */
    private static int lighten(int color, float ratio) {
        return blendColors(Color.WHITE, color, ratio);
    }

    /**
     * Both branches apply the same options: center crop, with ic_loading shown while loading and
     * on error. When UriUtils.exists accepts the file, Glide gets the path string on the calling
     * thread; otherwise a content uri is looked up first.
     */
    public static void loadThumbnail(final Context context, String filePath, final ImageView imageView) {
        final File file = new File(filePath);

        if (UriUtils.exists(file)) {
            com.bumptech.glide.Glide.with(context)
                    .load(filePath)
                    .apply(new RequestOptions()
                            .centerCrop().error(R.drawable.ic_loading)
                            .placeholder(R.drawable.ic_loading))
                    .into(imageView);
        } else {
            // Resolve the file's uri off the main thread, then load it into the view
            TaskExecutor.getInstance().getExecutor(5).execute(new BackgroundTask<com.bumptech.glide.RequestBuilder>() {
                @Override
                protected com.bumptech.glide.RequestBuilder doInBackground() {
                    // The request is only built here, not started: getContentUri runs on the
                    // executor, and the builder is handed to onPostExecute.
                    return com.bumptech.glide.Glide.with(context)
                            .load(UriUtils.getContentUri(context, file))
                            .apply(new RequestOptions().centerCrop().error(R.drawable.ic_loading)
                                    .placeholder(R.drawable.ic_loading));
                }

                @Override
                protected void onPostExecute(com.bumptech.glide.RequestBuilder request) {
                    // Attaching the request to the view is what starts the load into it.
                    request.into(imageView);
                }
            });
        }

    }

    /**
     * The ripple uses the contrasting tint at ratio 0.5 over a solid background of the given
     * color; for white, brightness 255 leads to darkening and a ripple of (127, 127, 127).
     */
    public static void setRippleBackground(View view, int color) {
        int tintForContrast = tintForContrast(color, 0.5f);
        // A single empty state set matches every view state, so the ripple color does not change
        // between pressed, focused or other states; no mask drawable is supplied.
        view.setBackground(new RippleDrawable(new ColorStateList(new int[][]{new int[0]}, new int[]{tintForContrast}), new ColorDrawable(color), null));
    }

}
