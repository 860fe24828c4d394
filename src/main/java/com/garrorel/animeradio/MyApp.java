/*
 * Sets up shared state when the process starts: a static handle to the application and its
 * context, the default shared preferences for PreferencesHolder, and the image loader with the
 * station-logo display options. Other code reads these static fields without a context of its own,
 * so context and prefs hold values only once onCreate has run.
 */
package com.garrorel.animeradio;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import radio.preferences.PreferencesHolder;

public class MyApp extends Application {

    public static Context context;
    public static MyApp instance;

    public boolean proVersion;
    /** How station logos are shown: cached in memory and on disk, the default image until loaded. */
    public DisplayImageOptions displayOptions;

    /** Set from the start, so components made before onCreate (receivers) find it. */
    public MyApp() {
        instance = this;
    }

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        PreferencesHolder.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .build();
        // The loader takes displayOptions as its default, and the station adapters also pass them
        // to each displayImage call. The loader must be initialised here before any adapter asks
        // it for a logo.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(displayOptions)
                .build());
    }
}
