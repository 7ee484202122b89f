package com.software.dsp.youtuberearth;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Preference screen shown inside SettingsFragment; its "mapType" list is read by MapFragment.
 */
public class SettingsPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
