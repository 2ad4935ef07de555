/*
 * Shows the settings screen, built from the preferences XML resource, whose values are stored in
 * the default shared preferences.
 */
package org.dorrovik;

import android.os.Bundle;

/**
 * The settings screen: the switches that the upload screen reads from the default preferences.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
