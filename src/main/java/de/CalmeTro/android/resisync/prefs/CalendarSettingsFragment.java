/*
 * Lets the user pick the target calendar and keeps its display name in step with the chosen id.
 * onCreate fills the list preference with one entry per calendar the facade returns, showing
 * display names and storing ids. When the stored id changes, the listener looks that calendar up
 * again, writes its display name under cal_name and refreshes the summary from it. The listener is
 * registered in onStart and removed in onStop, so the summary is refreshed from preferences on
 * each start. getTimePref is a static helper that turns a stored "HH:MM" string into minutes.
 */
package de.CalmeTro.android.resisync.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;

import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.calendar.AndroidCalendar;
import de.CalmeTro.android.resisync.calendar.CalendarProviderFacade;

import java.util.List;
import java.util.Objects;

public class CalendarSettingsFragment extends AbstractSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String DATA_LAST_SYNC = "last_sync";
	public static final String DATA_LAST_IMPORT = "lastimport";
	public static final String DATA_NEXT_IMPORT = "nextimport";

	// DISPLAYNAME of the CALENDAR
	public static final String PREFS_CAL_DISPLAYNAME = "cal_name";
	// ID of the CALENDAR
	public static final String PREFS_CAL_ID = "cal_id";

	/**
	 * The list preference bound to the cal_id key; its summary shows the stored display name, not
	 * the id.
	 */
	private ListPreference calName;

	public CalendarSettingsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.prefs_cal);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Works only because super.onCreate has already run onCreatePreferences and inflated
		// prefs_cal.
		calName = getPreferenceScreen().findPreference(PREFS_CAL_ID);
		CalendarProviderFacade calFacade = new CalendarProviderFacade();

		List<AndroidCalendar> calendars = calFacade.getCalendars(getActivity());

		// Both arrays are sized from the list and filled in the same loop, so index i of ids and
		// names describes the same calendar.
		CharSequence[] ids = new CharSequence[calendars.size()];
		CharSequence[] names = new CharSequence[calendars.size()];

		int acc = 0;
		for(AndroidCalendar cal : calendars) {
			names[acc] = cal.getDisplayName();
			ids[acc] = cal.getId();

			acc++;
		}

		calName.setEntryValues(ids);
		calName.setEntries(names);
	}

	@Override
	public void onStart() {
		super.onStart();

		final SharedPreferences prefs = SettingsActivity.GetPreferences(requireActivity());

		setSummaryForCalendarName(prefs);

		SharedPreferences nextPrefs = getPreferenceScreen().getSharedPreferences();
		Objects.requireNonNull(nextPrefs);
		nextPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		SharedPreferences nextPrefs = getPreferenceScreen().getSharedPreferences();
		Objects.requireNonNull(nextPrefs);
		nextPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Query minutes for given preferences-name.
	 * 
	 * @param context
	 * @param key
	 * @param defaultTime
	 * @return
	 */
	public static int getTimePref(Context context, String key, int defaultTime) {

		SharedPreferences prefs = SettingsActivity.GetPreferences(context);

		// A missing key returns defaultTime; for example "07:30" gives 7 * 60 + 30 = 450. A value
		// without a colon throws ArrayIndexOutOfBoundsException and non-digits throw
		// NumberFormatException.
		String preftime = prefs.getString(key, null);
		if(preftime == null) {
			return defaultTime;
		}

		String[] parts = preftime.split(":");
		int hours = Integer.parseInt(parts[0]);
		int minutes = Integer.parseInt(parts[1]);

		return (hours * 60) + minutes;
	}

	/**
	 * Handle preference changes.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Only id changes are handled; writing cal_name below fires this listener again with that
		// key, which is ignored, so there is no loop.
		if(PREFS_CAL_ID.equals(key)) {

			// get name from calendar id
			String id = sharedPreferences.getString(PREFS_CAL_ID, "");

			CalendarProviderFacade facade = new CalendarProviderFacade();
			AndroidCalendar calendar = facade.getCalendar(getActivity(), id, null);

			SharedPreferences.Editor editor = sharedPreferences.edit();
			// If the id matches no calendar, the previously stored name and summary stay
			// unchanged.
			if(calendar != null) {
				editor.putString(PREFS_CAL_DISPLAYNAME, calendar.getDisplayName());
				// commit writes synchronously, so the summary below reads the new name.
				editor.commit();

				setSummaryForCalendarName(sharedPreferences);
			}
		}
	}

	private void setSummaryForCalendarName(final SharedPreferences prefs) {

		// Falls back to the prefs_cal_name_sum text while no display name is stored.
		setSummary(prefs, PREFS_CAL_DISPLAYNAME, R.string.prefs_cal_name_sum, calName);
	}
}
