/*
 * Binds a FileListAdapter to a real RecyclerView sized 480 by 800 so its rows are created. It then
 * checks the text views of the second row and that clicking that row reports position 1 to the
 * listener.
 */
package app.ui.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.lockhide.file.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListAdapterTest {

    @Test
    public void bindsRowFromLayoutAndReportsClickedPosition() {
        FileItem item = new FileItem();
        item.setName("notes.txt");
        item.setPath("/storage/notes.txt");
        item.setSubtitle("rw");
        List<Integer> clicked = new ArrayList<>();
        // The empty first item puts the checked row at position 1, so a correct report can't be
        // confused with a default 0.
        FileListAdapter adapter = new FileListAdapter(Arrays.asList(new FileItem(), item), clicked::add);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        // Rows exist only after measure and layout; without this, getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.getChildAt(1);
        assertEquals("notes.txt", ((TextView) row.findViewById(R.id.fileName)).getText().toString());
        assertEquals("/storage/notes.txt", ((TextView) row.findViewById(R.id.fullPath)).getText().toString());
        assertEquals("rw", ((TextView) row.findViewById(R.id.rw)).getText().toString());
        row.performClick();
        // clicked::add records every position the adapter reports.
        assertEquals(Arrays.asList(1), clicked);
    }
}
