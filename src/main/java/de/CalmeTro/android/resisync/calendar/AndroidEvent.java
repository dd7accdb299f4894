/*
 * Holds one calendar event's data along with the calendar it belongs to and its reminders, and
 * defines when two events count as the same. Equality goes by calendar id first, then by event id
 * when either side has one, and otherwise by times and text fields. getFirstReminder picks one
 * reminder from the list that setReminders stored, preferring alert reminders and, among those,
 * the one with the most minutes before the event.
 */
package de.CalmeTro.android.resisync.calendar;

import java.util.Date;
import java.util.List;

public class AndroidEvent {
    static final int EVT_AVAILABILITY_BUSY = 0;
    static final int EVT_AVAILABILITY_FREE = 1;
    public static final int EVT_AVAILABILITY_TENTATIVE = 2;
    protected final static int EVT_STATUS_TENTATIVE = 0;
    protected final static int EVT_STATUS_CONFIRMED = 1;
    protected final static int EVT_STATUS_CANCELED = 2;
    
    
    /**
     * May be null; the constructor then falls back to an empty calendar id.
     */
    private final AndroidCalendar calendar;
    private final String calendar_id;
    protected final String title;
    protected String description;
    private Date start;
    private Date end;
    protected String eventLocation;
    protected boolean allDay;
    protected int eventStatus;
    protected int visibility;
    protected boolean transparency;
    protected boolean hasAlarm;
    // The event id
    protected String id;

    private String timezone;

    /**
     * Stays null until setReminders is called; null means "not loaded", which areRemindersSet
     * tells apart from an empty list.
     */
    protected List<AndroidReminder> reminders;

    protected AndroidEvent(AndroidCalendar calendar, String title, Date start, Date end) {
        this.calendar = calendar;
        // Using an empty string instead of null lets equals call calendar_id.equals without a null
        // check.
        this.calendar_id = (calendar != null) ? calendar.getId() : "";
        this.title = title;
        this.start = start;
        this.end = end;
    }
    
    AndroidEvent(final String uid, final AndroidCalendar calendar, 
                 final String title, final Date start, final Date end) {
        this(calendar, title, start, end);
        // Setting the id here makes equals compare this event by id alone instead of by its
        // fields.
        this.id = uid;
    }
    
    public AndroidCalendar getCalendar() {
        return calendar;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEventLocation() {
        return eventLocation;
    }

    protected void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }
    
    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
    
    public boolean isAllDay() {
        return allDay;
    }
    
    protected void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public int getEventStatus() {
        return eventStatus;
    }

    protected void setEventStatus(int eventStatus) {
        this.eventStatus = eventStatus;
    }

    public int getVisibility() {
        return visibility;
    }

    void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public boolean isTransparent() {
        return transparency;
    }

    void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }

    public boolean hasAlarm() {
        return this.hasAlarm;
    }
    
    public void setHasAlarm(boolean hasAlarm) {
        this.hasAlarm = hasAlarm;
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public String getCalendar_id() {
        return this.calendar_id;
    }
    
    String getTimezone() {
        return timezone;
    }

    void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public boolean equals(final Object anObject) {
        if (!(anObject instanceof AndroidEvent)) {
            return false;
        } else {
            AndroidEvent evt = (AndroidEvent)anObject;
            // Checked before the ids, so events in different calendars never match, even with the
            // same id.
            if (!this.calendar_id.equals(evt.calendar_id)) {
                return false;
            } else
            if (this.id != null || evt.id != null) {
                // An event with an id never equals one without.
                return this.id != null && this.getId().equals(evt.getId());
            } else {
                // An all-day event only matches another all-day event, and for such a pair start
                // and end are not compared at all.
                if (this.isAllDay()) {
                    if (!evt.isAllDay()) {
                        return false;
                    }
                } else {
                    if (evt.isAllDay()) {
                        return false;
                    } else {
                        // ... ok, it is not an all day event
                        // ... so we compare the time ..
                        if (!this.start.equals(evt.start)) {
                            return false;
                        }
                        if (!this.end.equals(evt.end)) {
                            return false;
                        }
                    }
                }
                // --------------------------------------------
                // ... all day end event time(!) is ignored !!!
                // --------------------------------------------
                if (this.title != null) {
                    // Each text check runs only when this event's value is non-null. A null title,
                    // description or location here matches any value on the other event, so
                    // a.equals(b) can differ from b.equals(a).
                    if (!this.title.equals(evt.title)) {
                        return false;
                    }
                }
                if (this.description != null) {
                    if (!this.description.equals(evt.description)) {
                        return false;
                    }
                }
                if (this.eventLocation != null) {
                    if (!this.eventLocation.equals(evt.eventLocation)) {
                        return false;
                    }
                }
                return true;
            }
        }
    }
    
    @Override
    public int hashCode() {
        // Uses the id when present. Events without an id can be equal whatever their titles, so
        // they share one hash code.
        if (id != null) {
            return id.hashCode();
        } else {
            return 0;
        }
    }
    
    void setReminders(List<AndroidReminder> reminders) {
        this.reminders = reminders;
    }
    /**
     * ResiSync will map the most recent reminder.
     * @return A reminder if availabe otherwise null
     */
    public AndroidReminder getFirstReminder() {
        // An empty list skips the loop and also yields null.
        if (this.reminders == null) {
            return null;
        }
        AndroidReminder recentReminder = null;
        for (final AndroidReminder reminder : reminders) {
            if (recentReminder == null) {
                // The first entry is taken whatever its method, so a list with no alert reminders
                // returns its first element.
                recentReminder = reminder;
            } else 
            // Resisync uses only alert and no email notifications.
            if (reminder.isMethodReminder()) {
                // only the alert counts...
                if (!recentReminder.isMethodReminder()) {
                    // An alert reminder replaces a seed of any other method, e.g. email(10) is
                    // replaced by alert(5).
                    recentReminder = reminder;
                } else 
                // if the message method is alert and
                // a previos message method is found,
                // the most recent reminder will be used.
                if (recentReminder.getMinutes() < reminder.getMinutes()) {
                    // Among alert reminders, the larger lead time wins and ties keep the earlier
                    // one. For [email 10, alert 5, alert 30], email 10 is the seed, alert 5
                    // replaces it as the first alert, and alert 30 replaces that because 5 < 30.
                    recentReminder = reminder;
                }
            }
        }
        return recentReminder;
    }
    
    /**
     * An empty list still counts as set; only null gives false.
     */
    boolean areRemindersSet() {
        if (reminders == null) {
            return false;
        } else {
            return true;
        }
    }
    
    public List<AndroidReminder> getReminders() {
        return reminders;
    }
}
