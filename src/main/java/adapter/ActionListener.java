package adapter;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import ads.AdModeContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter and puts full-width banner rows (view type 1) into it: the first before
 * item firstAdPosition, then one every adInterval items, at most maxAds, none for premium users.
 * Positions given to the RecyclerView and to onItemChanged count the ad rows; each bound row's
 * view carries its position under R.id.tag_position_with_ad.
 */
public class ActionListener extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_AD = 1;

    private final Activity activity;
    private final List<AdView> adViews = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private int maxAds;
    private int adInterval;
    private int firstAdPosition;

    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public ActionListener(Activity activity) {
        this.activity = activity;
    }

    /**
     * Every mode gets the same banner row here.
     */
    public void setAdMode(AdModeContainer.AdMode adMode) {
    }

    public void setWrappedAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(observer);
    }

    public void setAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) { setWrappedAdapter(adapter); }

    public void setMaxAds(int maxAds) {
        this.maxAds = maxAds;
    }

    public void setAdInterval(int adInterval) {
        this.adInterval = adInterval;
    }

    public void setFirstAdPosition(int firstAdPosition) {
        this.firstAdPosition = firstAdPosition;
    }

    public void setAdFirstPosition(int firstAdPosition) { setFirstAdPosition(firstAdPosition); }

    /**
     * Ad rows that fit before the last item: with first 6, interval 30 and 40 items, only one.
     */
    private int adCount() {
        if (maxAds == 0 || MainApplication.from(activity).getPrefs().isPremium()) {
            return 0;
        }
        int count = 0;
        while (count < maxAds && firstAdPosition + count * adInterval < adapter.getItemCount()) {
            count++;
        }
        return count;
    }

    /**
     * The item position behind a row position, or -1 for an ad row. Ad i sits at row
     * firstAdPosition + i * (adInterval + 1), as i ad rows come before it.
     */
    private int itemPosition(int position) {
        int ads = 0;
        for (int i = 0, count = adCount(); i < count; i++) {
            int adPosition = firstAdPosition + i * (adInterval + 1);
            if (adPosition == position) {
                return -1;
            }
            if (adPosition < position) {
                ads++;
            }
        }
        return position - ads;
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount() + adCount();
    }

    @Override
    public int getItemViewType(int position) {
        int itemPosition = itemPosition(position);
        return itemPosition == -1 ? TYPE_AD : adapter.getItemViewType(itemPosition);
    }

    public int getSpanSize(int position) { return getItemViewType(position); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_AD) {
            return adapter.onCreateViewHolder(parent, viewType);
        }
        AdView adView = new AdView(activity);
        adView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.setAdUnitId(MainApplication.from(activity).getPrefs().getBannerAdUnitId());
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, activity.getResources().getConfiguration().screenWidthDp));
        adView.loadAd(new AdRequest.Builder().build());
        adViews.add(adView);
        return new RecyclerView.ViewHolder(adView) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemPosition = itemPosition(position);
        if (itemPosition != -1) {
            holder.itemView.setTag(R.id.tag_position_with_ad, position);
            adapter.onBindViewHolder(holder, itemPosition);
        }
    }

    public void onItemChanged(int position) {
        notifyItemChanged(position);
    }

    public void onItemSelected(int position) { onItemChanged(position); }

    public void onItemAction(int position) { onItemChanged(position); }

    public void destroy() {
        for (AdView adView : adViews) {
            adView.destroy();
        }
        adViews.clear();
    }

    public void release() { destroy(); }
}
