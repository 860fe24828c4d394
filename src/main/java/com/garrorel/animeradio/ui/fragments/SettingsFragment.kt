package com.garrorel.animeradio.ui.fragments

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.garrorel.animeradio.R

/** The app's settings, kept in the default preferences that the player, service and screens read. */
class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
    }
}
