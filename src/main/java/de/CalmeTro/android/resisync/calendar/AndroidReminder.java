package de.CalmeTro.android.resisync.calendar;

public class AndroidReminder {
    /**
     * The default alert method for notification.
     */
    public static final int REMINDER_METHOD_DEFAULT = 0;
    /**
     * The alert dialog box will appear.
     */
    public static final int REMINDER_METHOD_REMIND = 1;
    /**
     * An email message notification will be send. 
     */
    public static final int REMINDER_METHOD_EMAIL = 2;
    /**
     * An sms message notification will be send.
     */
    public static final int REMINDER_METHOD_SMS = 3;
    
    // The reminder id
    private String id;
    // The Android event id ...
    private final String evtId;
    /**
     * The alert method for notification
     */
    private final int method;
    /**
     * The minutes before the event will occure.
     */
    private final int minutes;
    
    /**
     * Reminders built here always use REMIND and have no id yet, so isMethodReminder is true for
     * them.
     */
    public AndroidReminder(final String evtId, final int minutes) {
        this.id = null;
        this.evtId = evtId;
        this.method = REMINDER_METHOD_REMIND;
        this.minutes = minutes;
    }
    
    AndroidReminder(
            final String id, final String evtId, final int method, final int minutes) {
        this.id = id;
        this.evtId = evtId;
        this.method = method;
        this.minutes = minutes;
    }
    
    public int getMethod() {
        return method;
    }
    
    boolean isMethodReminder() {
        // Only REMIND qualifies; DEFAULT, EMAIL and SMS all return false.
        if (method == REMINDER_METHOD_REMIND) {
            return true;
        } else {
            return false;
        }
    }

    public int getMinutes() {
        return minutes;
    }

    String getEvtId() {
        return evtId;
    }
    
    public String getId() {
        return id;
    }
    
    boolean hasId() {
        if (this.id != null) {
            return true;
        } else {
            return false;
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The id is never printed. Only evtId (when non-null), method and minutes appear.
        StringBuilder store = 
            new StringBuilder("AndroidReminder [");
        if (evtId != null) {
            store.append("evt_id=").append(evtId).append(", ");
        }
        store.append("method=").append(method).append(", ");
        store.append("minutes=").append(minutes).append("]");
        return store.toString();
    }
}
