/*
 * Registered on the stations pager, it asks the fragment to refresh its page description each time
 * a page is selected; the position itself goes unused.
 */
package radio.pager;

import androidx.viewpager2.widget.ViewPager2;

import com.garrorel.radioapp.ui.stations.StationsFragment;

import radio.databinding.FragmentStationsBinding;

/** A new page: the pager tells accessibility which one. */
public final class PageChangeCallback extends ViewPager2.OnPageChangeCallback {
    private final StationsFragment fragment;
    private final FragmentStationsBinding binding;

    public PageChangeCallback(StationsFragment fragment, FragmentStationsBinding binding) {
        this.fragment = fragment;
        this.binding = binding;
    }

    @Override
    public void onPageSelected(int position) {
        fragment.updatePageDescription();
    }
}
