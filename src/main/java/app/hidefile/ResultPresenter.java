package app.hidefile;

import android.content.Context;

import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.jalrito.lock.hide.file.backend.service.FileResult;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import log.Logger;

import java.util.List;

public final class ResultPresenter {

    /**
     * One row per result, in the order of results, so a tapped row's index is its result's
     * index. A failed row shows the file name and the reason.
     */
    public static void fillAdapter(Context context, MaterialSimpleListAdapter adapter, List<FileResult> results) {
        for (FileResult result : results) {
            adapter.add(new MaterialSimpleListItem.Builder(context)
                    .content(result.isSuccess() ? result.getName() : result.getName() + ": " + result.getMessage())
                    .icon(result.isSuccess() ? android.R.drawable.checkbox_on_background : android.R.drawable.ic_dialog_alert)
                    .build());
        }
    }

    public static void fillResults(Context context, MaterialSimpleListAdapter adapter, List<FileResult> results) { fillAdapter(context, adapter, results); }

    public static void present(Context context, MaterialSimpleListAdapter adapter, List<FileResult> results) { fillAdapter(context, adapter, results); }

    public static void recordResult(Context context, AppPreferences prefs) {
        Logger.i("recordResult");
    }
}
