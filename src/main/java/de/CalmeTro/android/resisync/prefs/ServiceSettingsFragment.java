/*
 * Shows the service import settings screen, keeps each setting's summary in step with its stored
 * value, and turns the space-separated callsign filter into a clean array for other code.
 * Summaries are filled once in onStart from SettingsActivity.GetPreferences. After that,
 * onSharedPreferenceChanged refreshes them, and it is registered only between onStart and onStop.
 * A change of import period or start time also asks the Scheduler singleton to make sure the
 * periodic import is scheduled. Time preferences open a TimePickerPreferenceDialog instead of the
 * base dialog.
 */
package de.CalmeTro.android.resisync.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.Scheduler;

import java.util.Objects;

public class ServiceSettingsFragment extends AbstractSettingsFragment implements  SharedPreferences.OnSharedPreferenceChangeListener {


    private static final boolean DEBUG = false;

    public static final String TAG = "ServiceSettingsFragment";


    /**
     * Service preferences fields
     */

    public static final String PREFS_SERV_IMPORT_PERIOD = "import_period";
    /**
     * Private unlike the other keys; outside code reads this value only through
     * getCallsignFilters.
     */
    private static final String PREFS_SERV_IMPORT_FILTER_CALLSIGN = "filter_callsign";
    public static final String PREFS_SERV_IMPORT_PERIOD_START_TIME = "import_period_start_time";

    public static final String PREFS_SERV_IMPORT_TYPE = "import_type";
    public static final String PREFS_SERV_IMPORT_FILTER_STATE_WAIT = "filter_wait";
    public static final String PREFS_SERV_IMPORT_FILTER_STATE_BLOCKED ="filter_blocked";
    public static final String PREFS_SERV_IMPORT_FILTER_STATE_FLYING = "filter_flying";
    public static final String PREFS_SERV_IMPORT_FILTER_STATE_BOOKED = "filter_booked";
    public static final String PREFS_SERV_IMPORT_FILTER_STATE_BACK = "filter_back";
    public static final String PREFS_SERV_CLEAR_BEFORE_IMPORT = "clear_before_import";

    public static final String PREFS_SERV_PERIODIC_IMPORT_WORKER_ID = "import_worker_id";



    public static final int SYNC_ALL = 1;
    public static final int SYNC_AC = 2;
    public static final int SYNC_FI = 3;


    /**
     * Fragment tag used both to show the time dialog and to detect one already on screen.
     */
    private static final String DIALOG_FRAGMENT_TAG = "TimePickerPreference";


    /**
     * Views as member variables
     */

    private ListPreference servImportPeriod;
    private Preference servImportPeriodStart;
    private ListPreference servImportType;
    private EditTextPreference servCallsignFilter;



    /**
     * Lifecycle methods
     */


    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.prefs_service);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final PreferenceScreen preferenceScreen =  getPreferenceScreen();
        // Looked up once after onCreatePreferences has inflated the XML resource; the summary
        // setters below dereference these fields, so they must run after this.
        servImportPeriod = preferenceScreen.findPreference(PREFS_SERV_IMPORT_PERIOD);
        servImportPeriodStart = findPreference(PREFS_SERV_IMPORT_PERIOD_START_TIME);
        servImportType = preferenceScreen.findPreference(PREFS_SERV_IMPORT_TYPE);
        servCallsignFilter = preferenceScreen.findPreference(PREFS_SERV_IMPORT_FILTER_CALLSIGN);


        return;
    }


    @Override
    public void onStart() {
        super.onStart();

        final SharedPreferences sharedPreferences  = SettingsActivity.GetPreferences(requireActivity());

        setSummaryForImportPeriod(sharedPreferences);
        setSummaryForImportPeriodStart(sharedPreferences);
        setSummaryForImportType(sharedPreferences);
        setSummaryForImportCallsignFilter(sharedPreferences);


        // The listener goes on the preference screen's own SharedPreferences; requireNonNull fails
        // fast rather than leaving the screen without live summary updates.
        final SharedPreferences screenPreferences = getPreferenceScreen().getSharedPreferences();
        Objects.requireNonNull(screenPreferences);
        screenPreferences.registerOnSharedPreferenceChangeListener(this);

    }


    @Override
    public void onStop() {
        super.onStop();

        // Now unregister the listener.
      final  SharedPreferences screenPreferences = getPreferenceScreen().getSharedPreferences();
        Objects.requireNonNull(screenPreferences);
        // Paired with the registration in onStart so no callback reaches a stopped fragment.
        screenPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        final boolean periodChanged = PREFS_SERV_IMPORT_PERIOD.equals(key);
        final boolean startTimeChanged = PREFS_SERV_IMPORT_PERIOD_START_TIME.equals(key);

        if (periodChanged) {
            setSummaryForImportPeriod(sharedPreferences);
        }

        if (startTimeChanged) {
            setSummaryForImportPeriodStart(sharedPreferences);
        }

        if (PREFS_SERV_IMPORT_TYPE.equals(key)) {
            setSummaryForImportType(sharedPreferences);
        }

        if (PREFS_SERV_IMPORT_FILTER_CALLSIGN.equals(key)) {
            setSummaryForImportCallsignFilter(sharedPreferences);
        }



        // Only period and start time affect the schedule; import type and callsign changes just
        // refresh their summaries.
        if (periodChanged || startTimeChanged) {
                Scheduler scheduler = Scheduler.INSTANCE;
                scheduler.ensurePeriodicImportRequestScheduled(requireActivity());
            }


    }



    /**
     * Methods for showing the summary on the screen
     */

    private void setSummaryForImportPeriod(final SharedPreferences sharedPreferences) {
        // Delegates to the base-class list helper with the stored key, the summary format string,
        // the preference, and the parallel display-name and value arrays.
        setSummaryForList(sharedPreferences, PREFS_SERV_IMPORT_PERIOD, R.string.prefs_serv_import_period_sum,
                servImportPeriod, R.array.import_period_times, R.array.import_period_time_values);
    }

    private void setSummaryForImportPeriodStart(final SharedPreferences sharedPreferences) {
        // The two string resources are passed to the base-class time helper together with the key
        // and the preference.
        setSummaryForTimes(sharedPreferences, PREFS_SERV_IMPORT_PERIOD_START_TIME, servImportPeriodStart,
                R.string.prefs_serv_import_period_start_sum, R.string.prefs_serv_import_period_start_time_sum);
    }

    private void setSummaryForImportType(final SharedPreferences sharedPreferences) {
        setSummaryForList(sharedPreferences, PREFS_SERV_IMPORT_TYPE, R.string.prefs_serv_import_type_sum,
                servImportType, R.array.resi_import_type, R.array.resi_import_type_values);
    }

    private void setSummaryForImportCallsignFilter(final SharedPreferences sharedPreferences) {

        final Resources resources = getResources();

        final String callsignsForFilter = sharedPreferences.getString(PREFS_SERV_IMPORT_FILTER_CALLSIGN, null);

        // Only a missing value gets the default text; a stored empty string is shown as an empty
        // summary.
        if (callsignsForFilter == null) {
            servCallsignFilter.setSummary(resources.getString(R.string.prefs_serv_import_filter_callsign_def));
        }
        else {
            servCallsignFilter.setSummary(callsignsForFilter);
        }

    }



    /**
     * Reads the raw filter string and returns its callsigns; no value or an empty string yields an
     * empty array, never null.
     */
    public static String[] getCallsignFilters(final Context context) {

        SharedPreferences sharedPreferences  = SettingsActivity.GetPreferences(context);
        String callsignsFilterString =  sharedPreferences.getString(PREFS_SERV_IMPORT_FILTER_CALLSIGN, null);

        if (callsignsFilterString == null || callsignsFilterString.length() == 0) {
            return new String[0]; // If no callsigns were set to filter on.
        }

        // Splitting on a single space leaves an empty entry for each leading or repeated space, so
        // the result is cleaned up next.
        String[] callsignsFilterRaw = callsignsFilterString.split(" ");

        return checkCallSignFilters(callsignsFilterRaw);
    }

    /**
     * Drops blank entries and trims the rest in two passes: the first counts blanks to size the
     * result array, the second copies. For "  X1  Y2" the split gives five entries, three of them
     * blank, so the result is [X1, Y2].
     */
    private static String[] checkCallSignFilters(String[] callsignsFilterRaw) {

        // Count the blank entries
        int noEntries = 0;
        for(String entry : callsignsFilterRaw) {
            String trimmedEntry = entry.trim();
            if (trimmedEntry.length() == 0) {
                noEntries++;
            }
        }

        // Covers an input of only blanks, and also the zero-length array that split returns for a
        // string made only of spaces.
        if (noEntries == callsignsFilterRaw.length) {
            return new String[0];
        }

        // The size equals the non-blank count, and both loops use the same trimmed-length test, so
        // the copy loop fills every slot exactly.
        String[] setFilters = new String[callsignsFilterRaw.length - noEntries];
        int currentFilterIndex = 0;
        for (String callsignsFilter : callsignsFilterRaw) {
            String trimmedFilter = callsignsFilter.trim();

            if (trimmedFilter.length() > 0) {
                setFilters[currentFilterIndex] = trimmedFilter;
                currentFilterIndex = currentFilterIndex + 1;
            }

        }

        return setFilters;
    }


    /**
     * Methods for the time preference picker
     */

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Returns early if a time dialog is already attached, so a quick double tap cannot stack
        // two dialogs.
        boolean timeDialogShown =
                getParentFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null;
        if (timeDialogShown) {
            return;
        }

        if (preference instanceof TimePickerPreference) {
            final DialogFragment timeDialog =
                    TimePickerPreferenceDialog.newInstance(preference.getKey());
             // The dialog finds its preference through the target fragment and the key argument,
             // so this link must be set before show.
             timeDialog.setTargetFragment(this,0);
             timeDialog.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
        else {
            // Other preference dialogs are handled by the base class
            super.onDisplayPreferenceDialog(preference);
        }
    }

}
