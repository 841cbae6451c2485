/*
 * Checks that fillAdapter turns each FileResult into one adapter row, in list order, with only the
 * name for a success and "name: message" for a failure.
 */
package app.hidefile;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.jalrito.lock.hide.file.backend.service.FileResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ResultPresenterTest {

    @Test
    public void oneRowPerResultInOrder() {
        Context context = RuntimeEnvironment.getApplication();
        // The click callback does nothing, because only the rows are checked.
        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter((dialog, index, item) -> { });
        ResultPresenter.fillAdapter(context, adapter, Arrays.asList(
                new FileResult("a.jpg", "/s/a.jpg", true, ""),
                new FileResult("b.jpg", "/s/b.jpg", false, "exists")));
        assertEquals(2, adapter.getItemCount());
        assertEquals("a.jpg", adapter.getItem(0).getContent().toString());
        // The failed result shows its message after a colon and a space.
        assertEquals("b.jpg: exists", adapter.getItem(1).getContent().toString());
    }
}
