/*
 * Shows the app's settings screen, built from the preferences XML resource.
 */
package com.torsalix.countdown;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class preferenceUIFrameworkActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
