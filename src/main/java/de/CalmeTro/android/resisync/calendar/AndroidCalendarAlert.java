package de.CalmeTro.android.resisync.calendar;

import java.util.Date;

/**
 * An alert of a calendar event.
 */
@SuppressWarnings("unused")
public class AndroidCalendarAlert {
    
    /**
     * A calendar alert is scheduled and not fired yet.
     */
    private static final int SCHEDULED = 0;
    /**
     * A calendar alert was fired.
     */
    public static final int FIRED = 1;
    /**
     * A calendar alert was dismissed.
     */
    public static final int DISMISSED = 2;
    
    /**
     * The id of the alert
     */
    private String id;
    
    /**
     * The id of the corresponding event
     */
    private String evtId;
    
    /**
     * The begin time of the calendar event
     */
    private Date begin;
    
    /**
     * The end time of the calendar event
     */
    private Date end;
    
    /**
     * The time of the alarm to fire.
     */
    private Date alarmTime;
    
    /**
     * The state of the alarm
     */
    private int state;
    
    /**
     * The minutes of the alert before the event.
     */
    private int minutes;
    
    /**
     * Creates a alert instance.
     * @param evtId The id of the event
     * @param start The start of the event
     * @param end The end of the event
     * @param alarmTime The time of the alarm to fire
     * @param minutes The minutes of the alert before the event
     */
    public AndroidCalendarAlert(
            final String evtId,
            final Date start,
            final Date end,
            final Date alarmTime,
            final int minutes) {
        // The id stays null until setId is called, so hasId is false for a freshly built alert.
        this.evtId = evtId;
        this.begin = start;
        this.end = end;
        this.alarmTime = alarmTime;
        // Every new alert starts as SCHEDULED. That constant is private, so other classes can only
        // change the state through setState, for example to FIRED or DISMISSED.
        this.state = SCHEDULED;
        this.minutes = minutes;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Null fields are left out entirely. Minutes and state are always printed, so the text
        // always ends with "minutes=..., state=...]".
        StringBuilder store = new StringBuilder("AndroidCalendarAlert [");
        if (alarmTime != null) {
            store.append("alarmTime=");
            store.append(alarmTime);
            store.append(", ");
        }
        if (begin != null) {
            store.append("begin=");
            store.append(begin);
            store.append(", ");
        }
        if (end != null) {
            store.append("end=");
            store.append(end);
            store.append(", ");
        }
        if (evtId != null) {
            store.append("evtId=");
            store.append(evtId);
            store.append(", ");
        }
        if (id != null) {
            store.append("id=");
            store.append(id);
            store.append(", ");
        }
        store.append("minutes=");
        store.append(minutes);
        store.append(", ");
        store.append("state=");
        store.append(state);
        store.append("]");
        return store.toString();
    }

    public String getId() {
        return id;
    }

    /**
     * True only once setId has been given a non-null value.
     */
    boolean hasId() {
        return id != null;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    String getEvtId() {
        return evtId;
    }

    Date getBegin() {
        return begin;
    }
    
    public Date getEnd() {
        return end;
    }
    
    Date getAlarmTime() {
        return alarmTime;
    }
    
    public int getState() {
        return state;
    }
    
    int getMinutes() {
        return minutes;
    }

    public void setEvtId(final String evtId) {
        this.evtId = evtId;
    }

    public void setBegin(final Date begin) {
        this.begin = begin;
    }

    public void setEnd(final Date end) {
        this.end = end;
    }
    
    public void setAlarmTime(final Date alarmTime) {
        this.alarmTime = alarmTime;
    }
    
    public void setState(final int state) {
        this.state = state;
    }
    
    public void setMinutes(final int minutes) {
        this.minutes = minutes;
    }
    
}
