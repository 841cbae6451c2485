/*
 * Robolectric tests for ActionListener, which wraps a list adapter and adds ad rows. A twelve-item
 * stub adapter is wrapped with at most three ads, the first before item 2 and then one every 5
 * items. The first test counts the rows of view type 1, then does a real layout and checks which
 * item a shifted row shows and the position tag it carries. The second test turns premium on and
 * expects no ad rows at all.
 */
package adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionListenerTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each row is a plain TextView reading "item n", so a row's text tells which wrapped item it
     * shows.
     */
    private static class Items extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return "item " + position;
        }

        @Override
        protected View onCreateItemView(ViewGroup parent, int viewType) {
            return new TextView(parent.getContext());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) ((BaseViewHolder) holder).getItemView()).setText((String) getItem(position));
        }

        @Override
        public int getItemCount() {
            return 12;
        }
    }

    private ActionListener wrap() {
        ActionListener wrapper = new ActionListener(activity);
        wrapper.setWrappedAdapter(new Items());
        // At most three ads: the first goes before wrapped item 2, then one every 5 items.
        wrapper.setMaxAds(3);
        wrapper.setAdInterval(5);
        wrapper.setFirstAdPosition(2);
        return wrapper;
    }

    private static List<Integer> adRows(ActionListener wrapper) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < wrapper.getItemCount(); i++) {
            // View type 1 marks an ad row.
            if (wrapper.getItemViewType(i) == 1) rows.add(i);
        }
        return rows;
    }

    @Test
    public void adsGoBeforeItemsFirstAndEveryIntervalAndTagRowsWithTheirPosition() {
        ActionListener wrapper = wrap();
        // Ads before items 2 and 7; the third would come after the last of the 12 items.
        assertEquals(14, wrapper.getItemCount());
        // The ad before item 2 takes row 2, pushing items 2 to 6 to rows 3 to 7. The ad before
        // item 7 takes row 8, so item 7 lands at row 9.
        assertEquals(List.of(2, 8), adRows(wrapper));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(wrapper);
        // A 4000 px height leaves room for all 14 short rows to be laid out, so findViewByPosition
        // can find row 9.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        View row = list.getLayoutManager().findViewByPosition(9);
        assertEquals("item 7", ((TextView) row).getText().toString());
        // The tag holds the row's position counting the ads, 9, not the wrapped index, 7.
        assertEquals(9, row.getTag(R.id.tag_position_with_ad));
    }

    @Test
    public void premiumGetsNoAdRows() {
        // Premium is set before the wrapper is built and sized.
        MainApplication.from(activity).getPrefs().setPremium(true);
        ActionListener wrapper = wrap();
        assertEquals(12, wrapper.getItemCount());
        assertEquals(List.of(), adRows(wrapper));
    }
}
