/*
 * Represents a reservation as an Android calendar event. It is built either from a reservation,
 * with title and description filled from resource templates and status taken from the reservation
 * state, or by copying an event read from the calendar. The reservation ID string is kept in the
 * event location. Aircraft, student, remark, state and FI type are parsed from it on first use and
 * cached. compareTo orders events by day, then all-day before timed, then by start time. During a
 * sync, setCalendarEquivalentIfBetter records the best matching calendar event and the match
 * quality in updateState, which isNotInCalendar and similarIsInCalendar then read.
 */
package de.CalmeTro.android.resisync;

import android.content.res.Resources;
import android.text.format.DateFormat;

import de.CalmeTro.android.resisync.calendar.AndroidCalendar;
import de.CalmeTro.android.resisync.calendar.AndroidEvent;
import de.CalmeTro.android.resisync.calendar.AndroidReminder;
import de.CalmeTro.android.resisync.ui.ReservationsAdapter;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class represents one reservation event in a RESI calendar
 *
 */
public class ResiEvent extends AndroidEvent implements IReservation {
    private static final String TAG = ResiEvent.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Parsed parts of the reservation ID string. Stays null until a getter first needs them, then
     * is filled once by ensureReservationIdFieldsFilled.
     */
    private String[] reservationIdFields = null;
    /**
     * Quality of the best calendar match found so far. Starts at Undef and changes through
     * setCalendarEquivalentIfBetter or setUpdateState.
     */
    private int updateState = Undef;
    /**
     * The calendar event currently judged to match this reservation. It always goes together with
     * updateState.
     */
    private ResiEvent calendarEquivalent = null;

    public ResiEvent(AndroidCalendar calendar, IReservation resiEvt,
                     Resources r) {
        super(calendar,CreateTitle(resiEvt, r),resiEvt.getStart(), resiEvt.getEnd());
        // The ID string must go into the event location, because every parsed getter reads it back
        // from there.
        setReservationId(resiEvt);
        setDescription(CreateDescription(resiEvt, r));
        setAllDay(resiEvt.isAllDay());
        // map the reservation state to a calendar event status
        int state = resiEvt.getState();
        // Maps the reservation state to the event status: blocked becomes cancelled, waiting
        // becomes tentative, and every other state becomes confirmed.
        setEventStatus(state != BLOCKED ? state != WAITING ? EVT_STATUS_CONFIRMED : EVT_STATUS_TENTATIVE : EVT_STATUS_CANCELED);
        // Alarm, transparency, visibility and reminders are copied only when the source is itself
        // a calendar event. Otherwise these fields keep whatever the AndroidEvent constructor set.
        if (resiEvt instanceof AndroidEvent) {
            AndroidEvent resiAndroidEvt = (AndroidEvent)resiEvt;
            hasAlarm = resiAndroidEvt.hasAlarm();
            transparency = resiAndroidEvt.isTransparent();
            visibility = resiAndroidEvt.getVisibility();
            List<AndroidReminder> remIN = resiAndroidEvt.getReminders();
            // Reminders go into a new list, and only when the event has an alarm. A source without
            // an alarm leaves the reminders field as it was.
            if (hasAlarm() && remIN != null)
                reminders = new ArrayList<AndroidReminder>(remIN);
        }
    }

    /**
     * Copy constructor for an event read from the calendar. Besides title, start and end, it
     * copies the id, the location that holds the reservation ID, the status and the alarm data, so
     * the parsed getters work on the copy.
     */
    public ResiEvent(AndroidEvent calendarEvent) {
        super(calendarEvent.getCalendar(),calendarEvent.getTitle(),
                calendarEvent.getStart(), calendarEvent.getEnd());
        id = calendarEvent.getId();
        allDay = calendarEvent.isAllDay();
        description = calendarEvent.getDescription();
        eventLocation = calendarEvent.getEventLocation();
        hasAlarm = calendarEvent.hasAlarm();
        transparency = calendarEvent.isTransparent();
        visibility = calendarEvent.getVisibility();
        eventStatus = calendarEvent.getEventStatus();
        List<AndroidReminder> remIN = calendarEvent.getReminders();
        if (hasAlarm() && remIN != null)
            reminders = new ArrayList<AndroidReminder>(remIN);

    }

    /**
     * FI reservations are titled with the student name, aircraft reservations with the aircraft.
     * The chosen name fills placeholder {0} of the matching template.
     */
    static String CreateTitle(IReservation resi, Resources r) {
        String retVal;
        boolean ist_FI = resi.isFi();

        int rId = ist_FI ? R.string.txt_template_cal_fi_event_title :
            R.string.txt_template_cal_ac_event_title;
        String fName = ist_FI ? resi.getStudent() : resi.getAircraft();

        retVal = MessageFormat.format(r.getString(rId), fName);
        return retVal;
    }
    /**
     * Both templates receive the aircraft as {0}, the state text as {1} and the remark as {2}.
     * Only the FI template also receives the student as {3}.
     */
    static String CreateDescription(IReservation resi,Resources r) {
        String retVal;
        boolean ist_FI = resi.isFi();

        int rId = ist_FI ? R.string.txt_template_cal_fi_event_desc :
            R.string.txt_template_cal_ac_event_desc;

        String descriptionFormat = r.getString(rId);
        // The state number is mapped to a string resource ID by ReservationsAdapter, and that
        // resource is then read as text.
        String stateString = r.getString(ReservationsAdapter.TextFromState(resi.getState()));

        if(ist_FI)
            retVal = MessageFormat.format(descriptionFormat, resi.getAircraft(), stateString, resi.getRemark(),
                    resi.getStudent());
        else
            retVal = MessageFormat.format(descriptionFormat, resi.getAircraft(), stateString, resi.getRemark());
        return retVal;

    }
    public boolean isCalendarEvent() {
        return true;
    }
    public String getAircraft() {
        ensureReservationIdFieldsFilled();
        // Reads from the cached parsed fields. If the location could not be parsed, this returns
        // an empty string.
        return reservationIdFields[Reservation.Ac_idx];
    }
    /**
     * Truncates the start to midnight in the default time zone, so compareTo treats any two starts
     * on the same calendar day as the same date. An all-day event keeps its day in GMT.
     */
    public Date getDate(){
        Calendar startCal = Calendar.getInstance();
        Date startDate = getStart();
        if (isAllDay())
            return new TimePeriod(startDate, startDate, true).getDate();
        startCal.setTime(startDate);
        // Example: a start at 14:30:15 on some day becomes 00:00:00.000 on that same day.
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        Date retVal = startCal.getTime();
        return retVal;
    }

    public String getRemark() {
        ensureReservationIdFieldsFilled();
        String retVal = reservationIdFields[Reservation.Rmk_idx];
        return retVal;
    }

    public String getRemarkButFirstLine() {
        ensureReservationIdFieldsFilled();
        // The remark is split by the Reservation helpers, which work on the raw remark text from
        // the parsed fields.
        String retVal = Reservation
                .GetRemarkButFirstLine(reservationIdFields[Reservation.Rmk_idx]);
        return retVal;
    }
    public String getRemarkFirstLine() {
        ensureReservationIdFieldsFilled();
        String retVal = Reservation
                .GetRemarkFirstLine(reservationIdFields[Reservation.Rmk_idx]);
        return retVal;
    }
    /**
     * The state field holds the state as text. A non-numeric value or one outside 0 to 4 falls
     * back to 1, so "7" and "" both give 1.
     */
    public int getState() {
        ensureReservationIdFieldsFilled();
        String stateString = reservationIdFields[Reservation.State_idx];
        int state = 1;
        try {
            state = Integer.parseInt(stateString);
        } catch (NumberFormatException e) {
        }
        if(state < 0 || state > 4 )
            state = 1;
        return state;
    }

    public String getStudent() {
        String retVal;
        ensureReservationIdFieldsFilled();
        retVal = reservationIdFields[Reservation.Student_idx];
        return retVal;
    }
    /**
     * Depends on the prefix field, so an ID string that cannot be parsed yields an empty prefix
     * and counts as an aircraft reservation.
     */
    public boolean isFi() {
        ensureReservationIdFieldsFilled();
        // The prefix field is the type; only the exact FI prefix marks an FI reservation.
        boolean retVal = RESI_FI_RESERVATION_ID_PREFIX.equals(reservationIdFields[Reservation.Prefix_idx]);
        return retVal;
    }
    /**
     * The reservation ID string lives in the event location. It is the key that equals compares
     * when neither event has a calendar ID.
     */
    public String getReservationIdString() {
        String retVal = getEventLocation();
        return retVal;
    }


    private void setReservationId(IReservation resiEvent) {
        setEventLocation(resiEvent.getReservationIdString());
    }
    /**
     * Parses once and caches the result. The cache is never cleared, so a later change to the
     * event location is not reflected. On a ParseException all six fields become empty strings, so
     * getters return "" rather than null.
     */
    private void ensureReservationIdFieldsFilled() {
        if(reservationIdFields == null) {
            String idString = getReservationIdString();
            try {
                reservationIdFields = Reservation.parseReservationIdString(idString);
            } catch (ParseException e) {
                // cannot parse -> empty
                reservationIdFields = new String[6];
                Arrays.fill(reservationIdFields,"");
            }

        }
    }

    /**
     * Different days compare by the truncated date alone, whether or not the events are all-day.
     * Example on the same day: an all-day event and one from 09:00 to 10:00 give -1, so the
     * all-day event sorts first. Two timed events on that day compare by their exact start.
     */
    public int compareTo(IReservation another) {
        int retVal = 0;
        Date myD = this.getDate();
        Date otherD = another.getDate();
        if ((retVal = myD.compareTo(otherD)) != 0)
            return retVal;
        else {
            // same date .. compare start times
            if (isAllDay()) {
                if(another.isAllDay())
                    retVal = 0;
                else
                    retVal = -1;
            } else {
                if(another.isAllDay())
                    retVal = 1;
                else {
                    Date myStart = getStart();
                    Date otherStart = another.getStart();
                    retVal = myStart.compareTo(otherStart);
                }
            }
            return retVal;
        }
    }
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The student is appended only for FI reservations. Every part comes from the parsed ID
        // fields, not from the title.
        if (isFi())
            sb.append("FI ");
        sb.append("RESI-evt: ");
        sb.append(this.getStart());
        sb.append(" - ").append(this.getEnd());
        sb.append(" for a/c ").append(this.getAircraft());
        sb.append(" status: ").append(this.getState());
        if (isFi())
            sb.append(" student ").append(this.getStudent());
        sb.append(". Remark: ").append(this.getRemark());
        return sb.toString();
    }

    public int getUpdateState() {
        return updateState;
    }
    public void setUpdateState(int updateState) {
        this.updateState = updateState;
    }

    public ResiEvent getCalendarEquivalent() {
        return calendarEquivalent;
    }
    public void setCalendarEquivalent(ResiEvent calendarEquivalent) {
        this.calendarEquivalent = calendarEquivalent;
    }

    /**
     * Check this proposed equivalent against the current, maybe reset it.
     *
     * @param newState - the state of the equivalence between <code>this</code>
     *                   and the proposed equivalent
     * @param proposedEquivalent - the new equivalent.
     *
     * @return - has the Equivalent been reset?
     */
    public boolean setCalendarEquivalentIfBetter(int newState,
                                                 ResiEvent proposedEquivalent) {
        // is the new state better than the old?
        if(newState > updateState) {
            // A strictly higher state always replaces the current equivalent, whatever the
            // aircraft.
            this.updateState = newState;
            this.calendarEquivalent = proposedEquivalent;
            return true;
        }
        // At an equal state only aircraft reservations can switch. The current equivalent is kept
        // if its aircraft already matches this one. Example: this has aircraft A, the current
        // equivalent has B and the proposed one has A, so the proposed one wins and true is
        // returned. FI reservations at an equal state keep the current equivalent.
        if(this.isFi() == false && newState == updateState) {
            // so same state and
            // same class (FI or AC) ...
            // is the new equivalent better than the old?
            String acThis = this.getAircraft();
            if(acThis.equals(calendarEquivalent.getAircraft()))
                return false;
            if(acThis.equals(proposedEquivalent.getAircraft())) {
                this.updateState = newState;
                this.calendarEquivalent = proposedEquivalent;
                return true;
            }
        }
        return false;
    }

    public boolean isNotInCalendar() {
        // Any state below InCalendarSimilar counts as not in the calendar.
        boolean retVal = updateState < InCalendarSimilar;
        return retVal;
    }
    public boolean similarIsInCalendar() {
        return updateState == InCalendarSimilar;
    }
    public boolean equals(Object o) {
        if (!(o instanceof ResiEvent))
            return false;
        ResiEvent otherResiEvent = (ResiEvent)o;
        // If either event has a calendar ID, the comparison is left to AndroidEvent.equals. Only
        // two events without IDs are compared by reservation ID string.
        if (this.id != null || otherResiEvent.id != null)
            return super.equals(o);
        String myId = getReservationIdString();
        String otherId = otherResiEvent.getReservationIdString();
        if(myId.equals(otherId))
            return true;
        else
            return false;

    }
    /**
     * Builds a summary from the parsed ID fields rather than returning the stored description. It
     * gives the name, the date, for FI also the aircraft, and for timed events the start and end
     * time. Example for a timed aircraft reservation: aircraft, date, start - end, with the first
     * parts joined by ", ".
     */
    public String getDescription(){
        StringBuilder retVal = new StringBuilder();
        if(isFi())
            retVal.append(getStudent());
        else
            retVal.append(getAircraft());
        retVal.append(", ");
        // The date comes from getDate, the truncated start, not from the raw start time.
        CharSequence formattedStartDate = DateFormat.format(DATE_FMT, this.getDate());
        retVal.append(formattedStartDate);
        if(isFi())
            retVal.append(", ").append(getAircraft());
        if(isAllDay() == false) {
            retVal.append(", ");
            CharSequence formattedStartTime = DateFormat.format(TIME_FMT, this.getStart());
            retVal.append(formattedStartTime);
            retVal.append(" - ");
            CharSequence formattedEndTime = DateFormat.format(TIME_FMT, this.getEnd());
            retVal.append(formattedEndTime);
        }
        return retVal.toString();
    }
}
