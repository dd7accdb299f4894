package de.CalmeTro.android.resisync.prefs;

import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.text.MessageFormat;

/**
 * Base class to simplify all summary handling on all of our preferences fragments.
 */
public abstract class AbstractSettingsFragment extends PreferenceFragmentCompat {

	/**
	 * Sets a new summary for a time preference.
	 */
	void setSummaryForTimes(final SharedPreferences prefs, final String key, final Preference preference, int empty_id, int id) {
		// The stored value becomes argument {0} of the template resource. For example, a template
		// "{0} before" with the stored value "00:30" gives "00:30 before". An unset key shows the
		// empty_id text.
		final Resources res = getResources();

		String s = prefs.getString(key, null);
		if(s == null) {
			preference.setSummary(res.getString(empty_id));
			return;
		} else {
			final String template = res.getString(id);
			final MessageFormat mf = new MessageFormat(template);

			final String[] objs = { s };

			preference.setSummary(mf.format(objs));
		}
	}

	/**
	 * Sets a new summary from choose list preference.
	 */
	void setSummaryForList(final SharedPreferences prefs, final String key, int empty_id, final ListPreference preference, int entries, int values) {

		final Resources res = getResources();

		final String s = prefs.getString(key, null);
		if(s == null) {
			preference.setSummary(res.getString(empty_id));
			return;
		} else {
			final String[] names = res.getStringArray(entries);
			final String[] ids = res.getStringArray(values);

			// Entries and values are matched by index. If no value equals the stored one, the
			// summary is left as it was.
			for(int i = 0; i < ids.length; ++i) {

				if(ids[i].equals(s)) {
					preference.setSummary(names[i]);
					break;
				}
			}
		}
	}

	/**
	 * Sets a new summary from edit text preference.
	 */
	void setSummary(final SharedPreferences prefs, final String key, int empty_id, final Preference editTextPreference) {

		// Shows the raw stored value. The empty_id text appears only when the key is unset, so an
		// empty string gives an empty summary.
		String s = prefs.getString(key, null);

		Resources res = getResources();

		if(s == null) {
			editTextPreference.setSummary(res.getString(empty_id));
			return;
		}

		editTextPreference.setSummary(s);
	}
}
