package de.CalmeTro.android.resisync.calendar;

/**
 * A calendar of the Android calendar storage: its provider _ID, NAME and CALENDAR_DISPLAY_NAME.
 */
public class AndroidCalendar {
    private final String id;
    private final String name;
    private final String displayName;

    public AndroidCalendar(String id, String name, String displayName) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
