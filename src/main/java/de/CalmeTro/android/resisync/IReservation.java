package de.CalmeTro.android.resisync;

import java.util.Date;

/**
 * Comparable so reservations can be sorted; Reservation.compareTo orders by date, then all-day
 * before timed, then start time.
 */
public interface IReservation extends Comparable<IReservation>
{

    public static final String DATE_FMT = "E, dd.MM.yy";
    /**
     * In SimpleDateFormat patterns "kk" is the hour of day from 1 to 24, so midnight prints as 24.
     */
    public static final String TIME_FMT = "kk:mm";
    /**
     * An id string starts with one of these two full prefixes. Both begin with
     * RESI_RESERVATION_PREFIX, and fields are joined by RESI_RESERVATION_SEP.
     */
    public static final String RESI_AC_RESERVATION_ID_PREFIX = "RESI-ac:";
    public static final String RESI_FI_RESERVATION_ID_PREFIX = "RESI-FI:";
    public static final String RESI_RESERVATION_PREFIX = "RESI";
    public static final char RESI_RESERVATION_SEP = ':';
    /**
     * Values returned by getState(). The number is written into the reservation id string.
     */
    public static final int BLOCKED = 0;
    public static final int BOOKED = 1;
    public static final int WAITING = 2;
    public static final int BACK = 3;
    public static final int FLYING = 4;

    public String getAircraft();

    public int getState();

    public String getRemark();

    public String getRemarkFirstLine();

    public String getRemarkButFirstLine();

    public String getStudent();

    public boolean isFi();

    public Date getStart();

    public Date getEnd();

    public boolean isAllDay();
    public Date getDate();

    /**
     * The state of the update to the calendar of this reservation
     */

    public static final int Undef = -1;
    /**
     * These states are ordered: a higher value is a better calendar match.
     * setCalendarEquivalentIfBetter and the isNotInCalendar/similarIsInCalendar queries compare
     * against these numbers.
     */
    public static final int NotInCalendar = 0;
    public static final int InCalendarSimilar = 1;
    public static final int InCalendarEqual = 2;
    /** Get the state of the update to the calendar of this reservation
     *
     * @return this reservation's update state
     */
    public int getUpdateState();
    /** Set/Reset the flag for this reservation's update state
     *
     */
    public void setUpdateState(int reservationUpdateState);
    /**
     * Get the reservation's calendar equivalent
     *
     * @return the current calendar equivalent of this reservation or null if this reservation has no calendar equivalent
     */
    public ResiEvent getCalendarEquivalent();
    /**
     * Set the reservations calendar equivalent
     *
     * @param calendarEquivalent the known calendar equivalent af this reservation
     */
    public void setCalendarEquivalent(ResiEvent calendarEquivalent);

    /** Set the calendarEquivalent of this reservation if the new state is better then the current one.
     * If the new state equals the current one, we look additionaly at the aircraft and
     * check that the new calendar equivalent describes the same aircraft as has the reservation.
     *
     * @param reservationUpdateState the update state of the candidate
     * @param calendarEquivalent the candidate calendar equivalent
     *
     * @return true if the candidate was taken over
     */
    public boolean setCalendarEquivalentIfBetter(int reservationUpdateState, ResiEvent calendarEquivalent);

    public boolean isCalendarEvent();

    public boolean hasAlarm();

    public String getReservationIdString();


    /** Query if calendar equivalent is known and similar
     *
     * @return true if this reservation has an equivalent in the calendar, but its not equal
     */
    public boolean similarIsInCalendar();

    /** Query if not in Calendar
     *
     * @return true if neither an equal nor a similar counterpart is already known
     */
    public boolean isNotInCalendar();


}
