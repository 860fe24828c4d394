package com.garrorel.animeradio;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import radio.preferences.PreferencesHolder;

public class MyApp extends Application {

    public static Context context;
    public static MyApp instance;

    public boolean proVersion;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        PreferencesHolder.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }
}
