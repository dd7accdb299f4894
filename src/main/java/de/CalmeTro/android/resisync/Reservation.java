package de.CalmeTro.android.resisync;

import android.content.ContentValues;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import de.CalmeTro.android.resisync.calendar.CalendarProviderFacade;

import java.text.ParseException;
import java.util.Date;

/**
 * A single reservation together with the state of its match to a calendar event. Parcelable so it
 * can be passed between components.
 */
public class Reservation implements IReservation, Parcelable {

    /**
     * Indexes into the array returned by parseReservationIdString, in the same field order that
     * getReservationIdString writes.
     */
    static final int Prefix_idx = 0;
    static final int Student_idx = 1;
    static final int Ac_idx = 2;
    private static final int Date_idx = 3;
    static final int State_idx = 4;
    static final int Rmk_idx = 5;
    private static final String TAG = "Reservation";
    private static final boolean DEBUG = false;

    private TimePeriod period;
    private String aircraft;
    private int state;
    private String remark;
    private boolean fi;
    private String student;

    /**
     * Starts at Undef (-1), below every other update state, so the first candidate with a higher
     * state is always taken over.
     */
    private int updateState = Undef;
    private ResiEvent calendarEquivalent = null;

    public static final Parcelable.Creator<Reservation> CREATOR = new Parcelable.Creator<Reservation>() {
        @Override
        public Reservation createFromParcel(Parcel source) {
            return new Reservation(source);
        }

        @Override
        public Reservation[] newArray(int size) {
            return new Reservation[size];
        }
    };

    /**
     * Only the reservation data is parcelled. A restored reservation starts with no calendar
     * match.
     */
    private Reservation(Parcel in) {
        readFromParcel(in);
        updateState = Undef;
        calendarEquivalent = null;
    }

    public Reservation(TimePeriod period, String aircraft, int state, String remark) {
        super();
        this.period = new TimePeriod(period);
        this.aircraft = aircraft;
        this.state = state;
        this.remark = remark;
        this.fi = false;
    }

   /**
    * Only the two full prefixes including the colon count. A null value gives false.
    */
   public static boolean isResiId(String resivalue) {
        if (resivalue == null) return false;
        return(resivalue.startsWith(RESI_AC_RESERVATION_ID_PREFIX) || resivalue.startsWith(RESI_FI_RESERVATION_ID_PREFIX));
   }

    /**
     * This constructor always marks the reservation as FI. The four-argument one leaves fi false
     * and student null.
     */
    public Reservation(TimePeriod period, String aircraft, int state, String remark, String student) {
        this(period, aircraft, state, remark);
        this.fi = true;
        this.student = student;
    }




    @Override
    public String getAircraft() {
        return aircraft;
    }

    @Override
    public int getState() {
        return state;
    }

    /** get the remark of this reservation
     * @return the remark of this reservation
     */
    @Override
    public String getRemark() {
        return remark;
    }

    /** get the 1st line of this reservations remark
     * @param remark - the remark string
     * @return 1st line of the remark
     */
    static String GetRemarkFirstLine(String remark) {
        // The remark must be non-null. Remarks shorter than 30 characters are returned whole.
        final int maxLen = 30;
        final int len = remark.length();
        // a very short remark completely belongs to the first line
        if (len < maxLen) return remark;
        int idx = remark.indexOf('\n');
        if (idx < 0) {idx = remark.indexOf('\r');}

        if ((idx >= 0) && (idx < maxLen)){
            return remark.substring(0, idx); // without CR
        }
        // otherwise split at the blanks
        idx = -1;
        // Scans blanks while the index found is below 30, remembering the position just after each
        // blank. The last one kept is the first blank at index 30 or later, or the last blank
        // overall. Example: in a 40-character remark with blanks at 10 and 36, sep becomes 11 and
        // then 37, so the first 37 characters are returned.
        int sep = -1;
        do {
            idx = remark.indexOf(' ', idx+1);
            if (idx >= 0) sep = idx + 1;
        } while((idx >= 0) &&  (idx < maxLen) && ((idx + 1) < len));
        // At least two characters must follow the split. With no blank, the first line is empty.
        if ((sep > 0) && ((sep + 1) < len)) return remark.substring(0, sep);
        else return "";
    }

    @SuppressWarnings("unused")
    @Override
    public String getRemarkFirstLine() {
        return GetRemarkFirstLine(remark);
    }
    /** get the 2nd line of this reservations remark
     * @param remark - the remark string
     * @return 2nd line of the remark
     */
    static String GetRemarkButFirstLine(String remark) {
        // The remark must be non-null. Below 30 characters the remark fits entirely in the first
        // line, so nothing is left here.
        final int maxLen = 30;
        final int len = remark.length();
        // a very short remark completely belongs to the first line
        if (len < maxLen) return "";
        String f1 = GetRemarkFirstLine(remark);
        int f1len = f1.length();
         // The rest starts right after the first line and the line break that may end it. If the
         // first line is empty, the whole remark is returned.
         return  f1len < len ? remark.substring(f1len).replaceFirst("^[\r\n]", "") : ""; // without CR
    }
    @SuppressWarnings("unused")
    @Override
    public String getRemarkButFirstLine() {
        return GetRemarkButFirstLine(remark);
    }

    @Override
    public String getStudent() {
            return student;
    }

    @Override
    public boolean isFi() {
        return fi;
    }

    @Override
    public Date getStart() {
        return period.getStart();
    }

    @Override
    public Date getEnd() {
        return period.getEnd();
    }

    @Override
    public boolean isAllDay() {
        return period.isAllDay();
    }

    @Override
    public Date getDate() {
        return period.getDate();
    }

    @Override
    public String toString() {
        StringBuilder sbuffer = new StringBuilder();
        if (fi) {
            sbuffer.append("FI ");
        }
        sbuffer.append("reservation: "); sbuffer.append(this.period); sbuffer.append(" for a/c ");
        sbuffer.append(this.aircraft); sbuffer.append(" status: "); sbuffer.append(this.state);
        if (fi) {
            sbuffer.append(" student "); sbuffer.append(this.student);
        }
        sbuffer.append(". Remark: "); sbuffer.append(this.remark);
        return sbuffer.toString();
    }

    @Override
    public boolean isCalendarEvent() {
        return false;
    }

    @Override
    public boolean hasAlarm() {
        return false;
    }

    @Override
    public String getReservationIdString() {
        StringBuilder sbuffer = new StringBuilder();
        boolean isFi = this.isFi();
        // Layout: prefix, student (empty when not FI), aircraft, start day as yyyyMMdd, state and
        // remark, separated by ':'. Example: "RESI-ac::<ac>:<yyyyMMdd>:1:<remark>". The remark
        // comes last, so it may itself contain ':'.
        sbuffer.append(isFi ? RESI_FI_RESERVATION_ID_PREFIX : RESI_AC_RESERVATION_ID_PREFIX); sbuffer.append(isFi ? this.getStudent() : ""); sbuffer.append(RESI_RESERVATION_SEP);
        sbuffer.append(this.getAircraft()); sbuffer.append(RESI_RESERVATION_SEP);
        // we use full dates as start dates YYYYMMDD
        sbuffer.append(DateFormat.format("yyyyMMdd", this.getStart())); sbuffer.append(RESI_RESERVATION_SEP);
        sbuffer.append(this.getState()); sbuffer.append(RESI_RESERVATION_SEP);
        sbuffer.append(this.getRemark());
        return sbuffer.toString();
    }

    /**
     * Splits an id string into six fields indexed by the *_idx constants. The student field may be
     * empty. Throws ParseException, with the position, when the prefix or a separator is missing.
     * Everything after the fourth separator becomes the remark, colons included.
     */
    static String[] parseReservationIdString(String idString) throws ParseException{
        String[] result = new String[6];
        int indexOfFieldSeparator = 0;
        int fieldStartIndex = 0;
        final int flen = idString.length();
        if (idString.startsWith(RESI_AC_RESERVATION_ID_PREFIX)) {
            result[Prefix_idx] = RESI_AC_RESERVATION_ID_PREFIX;
            fieldStartIndex = RESI_AC_RESERVATION_ID_PREFIX.length();
        }
        if (idString.startsWith(RESI_FI_RESERVATION_ID_PREFIX)) {
            result[Prefix_idx] = RESI_FI_RESERVATION_ID_PREFIX;
            fieldStartIndex = RESI_FI_RESERVATION_ID_PREFIX.length();
        }

        // Both prefixes are non-empty, so a start index of zero means neither matched.
        if (fieldStartIndex == 0) throw new ParseException("RESI reservation prefix not found in " + idString,0);

        // The fields are seperated by colons ':'
        indexOfFieldSeparator = idString.indexOf(RESI_RESERVATION_SEP, fieldStartIndex); // attention we reuse variable
        if (indexOfFieldSeparator < 0) throw  new ParseException("field seperator after student not found", fieldStartIndex);
        result[Student_idx] = idString.substring(fieldStartIndex, indexOfFieldSeparator);
        fieldStartIndex = indexOfFieldSeparator + 1;
        // Every field before the remark must have text after its separator. A string ending in ':'
        // at this point is rejected.
        if (fieldStartIndex >= flen) throw  new ParseException("field after student not found", indexOfFieldSeparator);

        indexOfFieldSeparator = idString.indexOf(RESI_RESERVATION_SEP, fieldStartIndex);
        if (indexOfFieldSeparator < 0) throw  new ParseException("field seperator after a/c not found", fieldStartIndex);
        result[Ac_idx] = idString.substring(fieldStartIndex, indexOfFieldSeparator);
        fieldStartIndex = indexOfFieldSeparator + 1;
        if (fieldStartIndex >= flen) throw  new ParseException("field after a/c not found", indexOfFieldSeparator);

        indexOfFieldSeparator = idString.indexOf(RESI_RESERVATION_SEP, fieldStartIndex);
        if (indexOfFieldSeparator < 0) throw  new ParseException("field seperator after date not found", fieldStartIndex);
        result[Date_idx] = idString.substring(fieldStartIndex, indexOfFieldSeparator);
        fieldStartIndex = indexOfFieldSeparator + 1;
        if (fieldStartIndex >= flen) throw  new ParseException("field after date not found", indexOfFieldSeparator);

        indexOfFieldSeparator = idString.indexOf(RESI_RESERVATION_SEP, fieldStartIndex);
        if (indexOfFieldSeparator < 0) throw  new ParseException("field seperator after state not found", fieldStartIndex);
        result[State_idx] = idString.substring(fieldStartIndex, indexOfFieldSeparator);
        fieldStartIndex = indexOfFieldSeparator + 1;
        if (fieldStartIndex >= flen) result[Rmk_idx] = "";
        result[Rmk_idx] = idString.substring(fieldStartIndex, flen);
        return result;
    }

    @Override
    public int compareTo(IReservation reservation) {
        // Dates are compared first. On the same date, two all-day reservations compare equal, and
        // two timed ones are ordered by start time.
        int rslt = this.getDate().compareTo(reservation.getDate());
        if (rslt != 0) {
            return rslt;
        }
        // same date - all day sorts before any timed reservation
        if (this.isAllDay()) {
            if (reservation.isAllDay()) {
                return 0;
            } else {
                return -1;
            }
        }
        // we are not allday..
        if (reservation.isAllDay()) {
            return 1;
        }
        // timed reservations on the same day: compare start times
        rslt = this.getStart().compareTo(reservation.getStart());
        return rslt;
    }

    /** Get the state of the update to the calendar of this reservation
     *
     * @return this reservation's update state
     */
    @Override
    public int getUpdateState() { return updateState; }

    /** Set/Reset the flag for this reservation's update state
     *
     */
    public void setUpdateState(int reservationUpdateState) {
        updateState =reservationUpdateState;
    }

    /**
     * Get the reservation's calendar equivalent
     *
     * @return the current calendar equivalent of this reservation or null if this reservation has no calendar equivalent
     */
    @Override
    public ResiEvent getCalendarEquivalent() {
        return this.calendarEquivalent;
    }

    /**
     * Set the reservations calendar equivalent
     *
     * @param calendarEquivalent the known calendar equivalent af this reservation
     */
    @Override
    public void setCalendarEquivalent(ResiEvent calendarEquivalent) {
        this.calendarEquivalent = calendarEquivalent;
    }

    /**  Set the calendarEquivalent of this reservation if the new state is better then the current one.
         If the new state equals the current one, we look additionaly at the aircraft and
         check that the new calendar equivalent describes the same aircraft as has the reservation.
     *
     * @param reservationUpdateState the update state of the candidate
     * @param calendarEquivalent the candidate calendar equivalent
     *
     * @return true if the candidate was taken over
     */
    @Override
    public boolean setCalendarEquivalentIfBetter(int reservationUpdateState, ResiEvent calendarEquivalent) {
        // we may change better and only then
        if (reservationUpdateState > updateState) {
            // Only a strictly higher state replaces the current match.
            updateState = reservationUpdateState;
            this.calendarEquivalent = calendarEquivalent;
            return true;
        }
        if (isFi()) return false; // have to care even more when it comes to FI reservations
        // On a tie the current equivalent is kept if its aircraft equals ours. Otherwise the
        // candidate is taken only when its aircraft equals ours.
        if ((reservationUpdateState == this.updateState) ) {
            String myAc = this.getAircraft(); // ***What if the calendar entry does not have parsable aircraft ? The allready known ac could already be wrong ??
            String oldEquivAc = this.calendarEquivalent.getAircraft();
            if (myAc.equals(oldEquivAc)) {
                // leave the old calendar equivalent in place
                return false;
            }
            // may be the found equivalent is a better one, we have to compare
            String reservationAc = calendarEquivalent.getAircraft();
            if (myAc.equals(reservationAc)) {
                this.updateState = reservationUpdateState;
                this.calendarEquivalent = calendarEquivalent;
                return true;
            }
        }
        return false; // not changed
    }

    /** Query if not in Calendar
     *
     * @return true if neither an equal nor a similar counterpart is already known
     */
    @Override
    public boolean isNotInCalendar() {
        // Both Undef (-1) and NotInCalendar (0) count as not in the calendar.
        return updateState < InCalendarSimilar;
    }

    /** Query if calendar equivalent is known and similar
     *
     * @return true if this reservation has an equivalent in the calendar, but its not equal
     */
    @Override
    public boolean similarIsInCalendar() {
        return updateState == InCalendarSimilar;
    }

    /**
     * Builds the column values that overwrite the calendar entry of toUpdate with this
     * reservation's data. Timing and id are always set. Title and description are rewritten only
     * when remark, aircraft or state differ.
     */
    ContentValues computeUpdateSet(IReservation toUpdate, Resources resources)
    {
        ContentValues set = new ContentValues();
        // all day reservations only get the all day flag, timed ones start and end
        if (this.isAllDay()) {
            // For all-day reservations only the flag (always true here) is put; start and end are
            // left out of the set.
            CalendarProviderFacade.PutAllDay(set, this.isAllDay());
        }
        else {
            CalendarProviderFacade.PutStart(set, this.getStart());
            CalendarProviderFacade.PutEnd(set, this.getEnd());
        }
        CalendarProviderFacade.PutId(set, this.getReservationIdString());
        // Requires this reservation's aircraft and remark to be non-null.
        boolean acChanged = !(this.aircraft.equals(toUpdate.getAircraft()));
        boolean stateChanged = this.state != toUpdate.getState();

        boolean remarkChanged = !(this.remark.equals(toUpdate.getRemark()));
        remarkChanged |= acChanged;
        remarkChanged |= stateChanged;
        if (remarkChanged) {
            CalendarProviderFacade.PutDesc(set, ResiEvent.CreateDescription(this, resources));
            CalendarProviderFacade.PutTitle(set, ResiEvent.CreateTitle(this, resources));
        }

        return set;
    }


/*
 * **********************************************************
 * implementation of parcelable
 * **********************************************************
 */

    @Override
    public int describeContents() {
        // we have no filedescriptors - no flags
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel exactly, because a Parcel is read back
        // positionally. Booleans are written as the bytes 1 and 0.
        dest.writeLong(this.period.getStart().getTime());
        dest.writeLong(this.period.getEnd().getTime());
        dest.writeByte(this.period.isAllDay() ? (byte) 1 :(byte) 0);
        dest.writeString(this.aircraft);
        dest.writeInt(this.state);
        dest.writeString(this.remark);
        dest.writeByte(this.fi ? (byte) 1 :(byte) 0);
        dest.writeString(this.student);
    }

    private void readFromParcel(Parcel in) {
        // Reads the fields back in writeToParcel's order. Any byte other than 1 reads as false.
        Date startDate = new Date(in.readLong());
        Date endDate = new Date(in.readLong());
        byte allDay = in.readByte();
        this.period = new TimePeriod(startDate,endDate,allDay == 1 );
        this.aircraft = in.readString();
        this.state = in.readInt();
        this.remark = in.readString();
        this.fi = in.readByte() == 1;
        this.student = in.readString();
    }

}
