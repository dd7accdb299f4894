/*
 * Shows a 24-hour time picker for a TimePickerPreference and forwards each change of the picker
 * straight to that preference. The preference is resolved from the key argument set in
 * newInstance. The picked time is persisted through it only when the dialog closes with a positive
 * result.
 */
package de.CalmeTro.android.resisync.prefs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

public class TimePickerPreferenceDialog extends PreferenceDialogFragmentCompat
        implements TimePicker.OnTimeChangedListener {

    private TimePickerPreference timePickerPreference;
    private String time;

    private static final String SAVE_STATE = "TimePickerPreferenceDialog.time";

    static TimePickerPreferenceDialog newInstance(final String key) {

        final Bundle args = new Bundle(1);
        final TimePickerPreferenceDialog timePickerPreferenceDialog = new TimePickerPreferenceDialog();

        // ARG_KEY is the base-class argument used to look up the preference.
        args.putString(ARG_KEY, key);
        timePickerPreferenceDialog.setArguments(args);

        return timePickerPreferenceDialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the pending time is restored too. The preference is looked up again in
        // onBindDialogView.
        timePickerPreference = getTimePickerPreference();
        if (savedInstanceState != null) {
            CharSequence time = savedInstanceState.getCharSequence(SAVE_STATE);
            if (time != null) {
                this.time = time.toString();
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keeps the pending time across recreation; onCreate reads it back.
        bundle.putCharSequence(SAVE_STATE, time);
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);

        timePickerPreference = getTimePickerPreference();
        if (timePickerPreference == null) {
            throw new IllegalStateException("Dialog view must be associated with a TimePickerPreference");
        }
    }

    private TimePickerPreference getTimePickerPreference() {
        return (TimePickerPreference) getPreference();
    }


    @Override
    public void onTimeChanged(final TimePicker view, final int hourOfDay, final int minute) {
        // Requires onCreate to have resolved the preference, which happens before the picker view
        // and its listener exist.
        timePickerPreference.onTimeChanged(view, hourOfDay, minute);
    }

    @Override
    public View onCreateDialogView(final Context context) {

        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);

        // A negative hour or minute means no time is set, so the picker keeps its own starting
        // time.
        final int hour = timePickerPreference.getHour();
        final int minute = timePickerPreference.getMinute();

        if (hour >= 0 && minute >= 0) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }

        // Set here so the persistence check in onDialogClosed passes.
        timePickerPreference.setPersistent(true);

        return timePicker;
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        // Cancelling skips persistTime; values already forwarded through onTimeChanged are not
        // written by this dialog.
        if (positiveResult && timePickerPreference.isPersistent()) {
            timePickerPreference.persistTime();
        }
    }
}
