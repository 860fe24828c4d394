package com.garrorel.radioapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.viewpager2.widget.ViewPager2;

import com.garrorel.animeradio.Fixtures;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.radioapp.ui.main_view.MainActivity;
import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import radio.preferences.PreferencesHolder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private RadioList list;

    @Before
    public void setUp() {
        list = Fixtures.freshApp();
        PreferencesHolder.prefs.edit().putInt("version", 1).apply();
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void opensWithToolbarPagerAndControls() {
        MainActivity activity = start();
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(list.getCurrentChannel().name, toolbar.getTitle().toString());
        assertNull(toolbar.getSubtitle());
        ViewPager2 pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertTrue(activity.findViewById(R.id.btnPlay).isShown());
    }
}
