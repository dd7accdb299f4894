/*
 * Settings screen for reservation-event alarms, with separate alarm-time preferences for the AC
 * and FI keys. onCreate looks up both time preferences, onStart fills their summaries and
 * registers for changes, and onStop unregisters. A change to either time key refreshes only that
 * preference's summary. Time preferences open TimePickerPreferenceDialog instead of the library's
 * default dialog.
 */
package de.CalmeTro.android.resisync.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import de.CalmeTro.android.resisync.R;

import java.util.Objects;

/**
 * Preference fragment for setting up reservation events.
 */
public class ReservationEventSettingsFragment extends AbstractSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/** Identifier for logging and tagging. */
	public static final String TAG = "ReservationEventSettingsFragment";

	/**
	 * Used both to show the picker and to detect one that is already open.
	 */
	static private final String DIALOG_FRAGMENT_TAG = "TimePickerPreference";

	// ADD ALARM TO RESERVATION-EVENT
	public static final String PREFS_RES_RESERVATION_AC_HAS_ALARM = "reservation_ac_has_alarm";
	// the time it rings before
	public static final String PREFS_RES_RESERVATION_AC_ALARM_TIME = "reservation_ac_alarm_time";

	// ADD ALARM TO RESERVATION-EVENT
	public static final String PREFS_RES_RESERVATION_FI_HAS_ALARM = "reservation_fi_has_alarm";
	// the time it rings before
	public static final String PREFS_RES_RESERVATION_FI_ALARM_TIME = "reservation_fi_alarm_time";

	// timepreferences for resi
	private Preference resAlarmTimeAc;
	private Preference resAlarmTimeFi;

	/**
	 * Fragments need a public no-argument constructor for instantiation.
	 */
	public ReservationEventSettingsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey) {
		addPreferencesFromResource(R.xml.prefs_reservation);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		PreferenceScreen screen = getPreferenceScreen();

		// Both lookups rely on prefs_reservation already being inflated by super.onCreate; a key
		// missing from that XML leaves the field null.
		resAlarmTimeAc = screen.findPreference(PREFS_RES_RESERVATION_AC_ALARM_TIME);
		resAlarmTimeFi = screen.findPreference(PREFS_RES_RESERVATION_FI_ALARM_TIME);

	}

	@Override
	public void onStart() {
		super.onStart();

		final SharedPreferences prefs = SettingsActivity.GetPreferences(requireActivity());

		// Done on every start, so values changed while the fragment was stopped are shown.
		setSummaryForResAcAlarmTime(prefs);

		setSummaryForResFiAlarmTime(prefs);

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
	 * Listener to handle changed preferences.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// The has_alarm keys need no summary work and are ignored.
		if(PREFS_RES_RESERVATION_AC_ALARM_TIME.equals(key)) {
			setSummaryForResAcAlarmTime(sharedPreferences);
		}

		if(PREFS_RES_RESERVATION_FI_ALARM_TIME.equals(key)) {
			setSummaryForResFiAlarmTime(sharedPreferences);
		}
	}

	private void setSummaryForResAcAlarmTime(final SharedPreferences prefs) {

		// An unset time shows the empty-summary text; otherwise the stored string fills the
		// MessageFormat template's first argument.
		setSummaryForTimes(prefs, PREFS_RES_RESERVATION_AC_ALARM_TIME, resAlarmTimeAc, R.string.prefs_res_alarm_time_empty_sum, R.string.prefs_res_alarm_time_sum);
	}

	private void setSummaryForResFiAlarmTime(final SharedPreferences prefs) {

		setSummaryForTimes(prefs, PREFS_RES_RESERVATION_FI_ALARM_TIME, resAlarmTimeFi, R.string.prefs_res_alarm_time_empty_sum, R.string.prefs_res_alarm_time_sum);
	}

	/**
	 * Manage for time preference. Starts a external {@link DialogFragment} in
	 * case of a {@link TimePickerPreference}.
	 */
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {

		// Repeated taps while a picker is showing would otherwise stack a second dialog.
		if(getParentFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
			return;
		}
		if(preference instanceof TimePickerPreference) {
			// The dialog receives only the preference key.
			final DialogFragment dialog = TimePickerPreferenceDialog.newInstance(preference.getKey());
			// The target fragment tells the dialog which fragment opened it.
			dialog.setTargetFragment(this, 0);
			dialog.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
		} else {
			// Every other preference type keeps the library's default dialog.
			super.onDisplayPreferenceDialog(preference);
		}
	}

}
