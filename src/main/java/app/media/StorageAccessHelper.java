/*
 * Checks whether a folder can be written to. For a folder on an external card that has no granted
 * access, it guides the user through granting access with the system document-tree picker.
 * checkFolderAccess returns 0, 1 or 2; a result of 2 means promptAccess has already shown a dialog
 * built by showDialog. Confirming the dialog calls launchTreePicker, and cancelling passes the
 * folder path to the registered SelectionListener. handleTreeResult takes the picker's result
 * Intent, persists the grant and stores the URI with its resolved path in AppPreferences.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import androidx.activity.result.ActivityResultLauncher;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.util.DialogUtils;

import log.Logger;

import java.io.File;

public class StorageAccessHelper {
    /**
     * Only notifyCancelled calls this listener, so it hears about a path only when the user
     * declines the access dialog.
     */
    private SelectionListener listener;
    private final Activity activity;
    /**
     * When this is null, launchTreePicker falls back to startActivityForResult with request code
     * 3.
     */
    private ActivityResultLauncher<Intent> launcher;

    /**
     * The activity supplies strings, the dialog context, the content resolver and the host that
     * starts the picker.
     */
    public StorageAccessHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Dismisses the dialog itself because autoDismiss is off, then opens the picker starting at
     * the same folder.
     */
    private void onOpenConfirmed(String folder, MaterialDialog dialog, DialogAction which)
    {
        dialog.dismiss();
        launchTreePicker(folder);
    }

    /**
     * The listener gets the original folder path back, so the caller can continue without the
     * grant.
     */
    private void notifyCancelled(String folder, MaterialDialog dialog, DialogAction which)
    {
        dialog.dismiss();
        if (listener != null)
            listener.onPathSelected(folder);
    }

    /**
     * Colours and bolds the text between the first "(" and the first ")". For "Grant (SD card)
     * access", "(" is at index 6, so the span runs from 7 to 14 and covers "SD card". If ")" is
     * missing, the end index is -1 and setSpan throws. The exception is recorded and the unstyled
     * text is returned.
     */
    private SpannableStringBuilder buildHighlightedText(String msg) {
        try {
            SpannableStringBuilder ssbTip = new SpannableStringBuilder(msg);
            ForegroundColorSpan fcsOrange = new ForegroundColorSpan(DialogUtils.resolveColor(activity, R.attr.colorAccent));
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            ssbTip.setSpan(fcsOrange, msg.indexOf("(") + 1, msg.indexOf(")"), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssbTip.setSpan(boldSpan, msg.indexOf("(") + 1, msg.indexOf(")"), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return ssbTip;
        } catch (Exception e) {
            MainApplication.recordException(e);
        }
        return new SpannableStringBuilder(msg);
    }

    /**
     * Returns 0 when the folder cannot be used, 1 when it is writable, and 2 when access is
     * missing and the prompt has been shown. UriUtils.prepare runs first, before either branch
     * asks UriUtils about the folder.
     */
    public int checkFolderAccess(File folder, Context c)
    {
        Logger.i("folder: " + folder.getAbsolutePath());
        UriUtils.prepare(folder, c);
        if (UriUtils.isOnExternalCard(folder, c))
        {
            // A missing path or a plain file on the card returns 0 without prompting.
            if (!folder.exists() || !folder.isDirectory())
                return 0;

            // No access granted yet: ask the user to pick the folder
            if (!UriUtils.hasWriteAccess(folder, c)) {
                promptAccess(folder.getAbsolutePath());
                return 2;
            }

            return 1;
        } else
        {
            // Off the card, writability is decided by UriUtils.isWritable on a "DummyFile" child
            // of the folder.
            File testFile = new File(folder, "DummyFile");

            if (UriUtils.isWritable(testFile))
                return 1;
            else return 0;
        }
    }

    /**
     * checkAccess, checkWriteAccess and checkPermission all return checkFolderAccess unchanged.
     */
    public int checkAccess(File folder, Context c) {
        return checkFolderAccess(folder, c);
    }

    public int checkWriteAccess(File folder, Context c) {
        return checkFolderAccess(folder, c);
    }

    public int checkPermission(File folder, Context c) {
        return checkFolderAccess(folder, c);
    }

    public void promptAccess(String input)
    {
        // Before Android O, the volume path is placed inside " (" and ") ", so
        // buildHighlightedText marks it. From O on, the formatted string resource carries the full
        // path instead.
        String message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? activity.getString(R.string.needsaccesssummary2, new File(input).getAbsolutePath())
                : activity.getString(R.string.needsaccesssummary) + " (" + UriUtils.getVolumePath(new File(input), activity) + ") " + activity.getString(R.string.needsaccesssummary1);
        showDialog(input, activity.getString(R.string.needsaccess), message);
    }

    public void showDialog(String path, String title, String msg)
    {
        // The theme follows MediaUtils.isDarkMode for the application context.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity).theme(MediaUtils.isDarkMode(activity.getApplicationContext()) ? Theme.DARK : Theme.LIGHT);
        builder.title(title);
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.lexadrawer, null);
        builder.customView(view, true);
        TextView tv = view.findViewById(R.id.description);
        // Both branches set the same highlighted message and differ only in the illustration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tv.setText(buildHighlightedText(msg));
            ImageView img = (view.findViewById(R.id.icon));
            img.setImageResource(R.drawable.operate_write);
        } else {
            tv.setText(buildHighlightedText(msg));
            ImageView img = (view.findViewById(R.id.icon));
            img.setImageResource(R.drawable.sd_operate_step);
        }
        builder.positiveText(R.string.open);
        builder.negativeText(R.string.cancel);
        // With autoDismiss off, each button handler must dismiss the dialog, which onOpenConfirmed
        // and notifyCancelled do.
        builder.autoDismiss(false);
        builder.onPositive((dialog, which) -> onOpenConfirmed(path, dialog, which));
        builder.onNegative((dialog, which) -> notifyCancelled(path, dialog, which));
        MaterialDialog prompt = builder.build();
        // A failure to show the dialog is recorded and swallowed, so callers still see the return
        // value 2.
        try {
            prompt.show();
        } catch (Exception e) {
            MainApplication.recordException(e);
        }
    }

    /**
     * Returns early when the result carries no URI.
     */
    public void handleTreeResult(Intent data) {
        Uri uri = data.getData();
        if (uri == null) return;

        // Keeps only the read and write grant bits from the result flags, since those are what
        // takePersistableUriPermission accepts. The grant must be taken before the URI is saved
        // for later use.
        int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        this.activity.getContentResolver().takePersistableUriPermission(uri, takeFlags);

        // The tree URI is resolved to a file path, and the pair is saved so later write checks can
        // map folders to this grant.
        String uri_path = UriUtils.getPathFromTreeUri(uri, activity.getApplicationContext());
        Logger.i("URI" + uri.toString() + "-" + "URI_PATH" + uri_path);
        new AppPreferences(activity.getApplicationContext()).addUri(uri.toString(), uri_path);

        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sd_card_access, uri_path), Toast.LENGTH_SHORT).show();
    }

    public void setListener(SelectionListener selectionListener) {
        this.listener = selectionListener;
    }

    /**
     * Any exception, such as no app handling ACTION_OPEN_DOCUMENT_TREE, is recorded and replaced
     * by a long toast asking the user to turn on the documents app.
     */
    public void launchTreePicker(String folder) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The initial-URI extra exists only from Android O, so older versions open the
                // picker at its default location.
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, UriUtils.getInitialUri(this.activity.getApplicationContext(), new File(folder)));
            }
            if (launcher != null) launcher.launch(intent);
            else this.activity.startActivityForResult(intent, 3);
        } catch (Exception e) {
            MainApplication.recordException(e);
            Toast.makeText(activity, R.string.turn_on_document, Toast.LENGTH_LONG).show();
        }
    }

    public interface SelectionListener {
        public void onPathSelected(String path);
    }
}
