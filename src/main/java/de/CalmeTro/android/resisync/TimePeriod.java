package de.CalmeTro.android.resisync;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Times, manipulating Dates + times.
 * <br/><br/>
 * All-day periods are set to whole days (00:00:00) in GMT.
 */
public final class TimePeriod implements Comparable<TimePeriod> {
	/**
	 * Used for all-day events
	 */
	public static final String AllDayUS = "all day";
	/**
	 * True once start and end have been set
	 */
	private boolean timesSet = false;
	private final boolean allDay;
	private Date start;
	private Date end;
	
	TimePeriod(Date start, Date end, boolean allDay) {
		this.start = start;
		this.end = end;
		// timesSet must be true before setTimesAllDay runs, since it does nothing otherwise. For
		// all-day periods the given end is replaced.
		timesSet = true;
		this.allDay = allDay;
		if (allDay)
			setTimesAllDay();
	}
	
	public TimePeriod(Date start, Date end) {
		this(start, end, false);
	}
	
	TimePeriod(TimePeriod period) {
		this(period.getStart(), period.getEnd(), period.isAllDay());
	}
	
	/**
	 * sets allDay
	 */
	public TimePeriod() {
		// start and end stay null until setDate is called.
		allDay = true;
	}
	
	/**
	 * Sets start to the beginning of its day and end to the beginning of the next day, both in GMT.
	 */
	private void setTimesAllDay() {
		if (!timesSet)
			return;
		// The result depends only on start. For example, 14:30 GMT gives a start of 00:00 GMT that
		// day and an end of 00:00 GMT the next day.
		final Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTime(start);
		setTimeZero(cal);
		start = cal.getTime();
		setTimeEndOfDay(cal);
		end = cal.getTime();
	}

	/**
	 * For an all-day period this will set the times to 0:00:00:000 <br/>
	 * For a none all-day period this will set start & end on the day specified by date
	 * @param date
	 */
	public void setDate(Date date) {
		if (allDay) {
			// date gives the day in the default time zone. Both times are set to that day in GMT
			// and then rounded to the whole day.
			final Calendar day = Calendar.getInstance();
			day.setTime(date);
			final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.clear();
			cal.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			start = cal.getTime();
			end = start;
			timesSet = true;
			setTimesAllDay();
		} else {
			// Timed periods keep each time of day and take year, month and day from date in the
			// default time zone. Start and end both land on that one day.
			final Calendar additionalDate = Calendar.getInstance();
			additionalDate.setTime(date);
			final Calendar cal = Calendar.getInstance();
			cal.setTime(this.start);
			cal.set(Calendar.YEAR, additionalDate.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, additionalDate.get(Calendar.MONTH));
			cal.set(Calendar.DAY_OF_MONTH, additionalDate.get(Calendar.DAY_OF_MONTH));
			start = cal.getTime();
			
			cal.setTime(this.end);
			cal.set(Calendar.YEAR, additionalDate.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, additionalDate.get(Calendar.MONTH));
			cal.set(Calendar.DAY_OF_MONTH, additionalDate.get(Calendar.DAY_OF_MONTH));
			end = cal.getTime();
		}
	}
	
	private void setTimeEndOfDay(Calendar cal) {
		// The end is midnight of the following day, not 23:59 of the same day.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		setTimeZero(cal);
	}
	
	private void setTimeZero(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	public Date getStart() {
		return start;
	}
	
	public Date getEnd() {
		return end;
	}
	
	/**
	 * @return this period`s date by getting this.start and set its time component to 0.
	 */
	public Date getDate() {
		// This uses the default time zone. An all-day period keeps its day in GMT, where it is
		// rounded, so that day is taken over into the default time zone.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(start);
		if (allDay) {
			final Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			gmt.setTime(start);
			calendar.set(gmt.get(Calendar.YEAR), gmt.get(Calendar.MONTH), gmt.get(Calendar.DAY_OF_MONTH));
		}
		setTimeZero(calendar);
		return calendar.getTime();
			
	}
	
	boolean isAllDay() {
		return allDay;
	}
	
	/**
	 * For allday use {@link #getDate()} and append "all day"<br/>
	 * else will format according to localized format
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (allDay) {
			sb.append(DateFormat.getDateInstance(DateFormat.SHORT).format(getDate()));
			sb.append(' ');
			sb.append(AllDayUS);
		} else {
			DateFormat df = DateFormat.getDateTimeInstance();
			sb.append(df.format(start))
				.append(" - ")
				.append(df.format(end));
		}
		return sb.toString();
	}

	@Override
	public int compareTo(TimePeriod o) {
		int cmpRes = this.getDate().compareTo(o.getDate());
		// On the same day, an all-day period sorts before a timed one. Two timed periods are
		// ordered by start.
		if (cmpRes == 0) {
			if (this.isAllDay()) {
				if (o.isAllDay())
					cmpRes = 0;
				else
					cmpRes = -1;
			} else if (o.isAllDay())
				cmpRes = 1;
			else // both not allday
				cmpRes = this.getStart().compareTo(o.getStart());
		}
		return cmpRes;
	}
}
