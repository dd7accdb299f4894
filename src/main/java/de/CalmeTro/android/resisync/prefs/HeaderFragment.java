/*
 * Shows the top-level settings screen by inflating header_preferences under the root key the host
 * passes in.
 */
package de.CalmeTro.android.resisync.prefs;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import de.CalmeTro.android.resisync.R;

public class HeaderFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.header_preferences, rootKey);
	}
}
