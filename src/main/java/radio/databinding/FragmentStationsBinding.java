/*
 * Holds the stations screen's root view and its ViewPager2, looked up once by id in bind; getRoot
 * hands back that root for code that works with any ViewBinding.
 */
package radio.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.garrorel.animeradio.R;

/** The views of the radioapp's stations screen (radioapp_fragment_stations). */
public final class FragmentStationsBinding implements ViewBinding {

    public final View rootView;
    public final ViewPager2 pager;

    private FragmentStationsBinding(View rootView, ViewPager2 pager) {
        this.rootView = rootView;
        this.pager = pager;
    }

    /**
     * The view passed in becomes the root as is; nothing is inflated here.
     */
    public static FragmentStationsBinding bind(View root) {
        return new FragmentStationsBinding(root, root.findViewById(R.id.pager));
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
