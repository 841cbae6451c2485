/*
 * Wraps VideoTabFragment.onUriSelected as a Consumer, casting each accepted object to Uri and
 * applying it to the stored fragment.
 */
package app.tabs;

import android.net.Uri;

import java.util.function.Consumer;

public final class UriConsumer implements Consumer {
    public final VideoTabFragment fragment;

    public UriConsumer(VideoTabFragment videoTabFragment) {
        this.fragment = videoTabFragment;
    }

    @Override
    public final void accept(Object obj) {
        VideoTabFragment.onUriSelected(this.fragment, (Uri) obj);
    }
}
