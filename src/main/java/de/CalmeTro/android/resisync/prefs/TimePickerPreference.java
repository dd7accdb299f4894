package de.CalmeTro.android.resisync.prefs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

import androidx.preference.DialogPreference;

import java.util.Locale;

/**
 * A time of day, chosen in {@link TimePickerPreferenceDialog} and stored as "HH:mm", the form that
 * Scheduler and CalendarSettingsFragment.getTimePref parse.
 */
public class TimePickerPreference extends DialogPreference {

    /** the stored time, -1 while none is stored */
    private int hour = -1;
    private int minute = -1;
    /** the time the open picker shows, -1 while it shows its own initial time */
    private int pickedHour = -1;
    private int pickedMinute = -1;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        String time = getPersistedString((String) defaultValue);
        if (time != null) {
            String[] parts = time.split(":");
            hour = Integer.parseInt(parts[0]);
            minute = Integer.parseInt(parts[1]);
        }
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    /** Each opening starts from the stored time, so a cancelled change is forgotten. */
    @Override
    protected void onClick() {
        pickedHour = hour;
        pickedMinute = minute;
        super.onClick();
    }

    /** Keeps the time shown by the picker; it is stored only by {@link #persistTime()}. */
    void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        this.pickedHour = hourOfDay;
        this.pickedMinute = minute;
    }

    void persistTime() {
        if (pickedHour >= 0 && pickedMinute >= 0) {
            hour = pickedHour;
            minute = pickedMinute;
            persistString(String.format(Locale.US, "%02d:%02d", hour, minute));
        }
    }
}
