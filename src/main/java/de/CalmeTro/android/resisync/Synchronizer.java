package de.CalmeTro.android.resisync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import de.CalmeTro.android.resisync.calendar.AndroidCalendar;
import de.CalmeTro.android.resisync.calendar.AndroidCalendarAlert;
import de.CalmeTro.android.resisync.calendar.AndroidReminder;
import de.CalmeTro.android.resisync.calendar.CalendarProviderFacade;
import de.CalmeTro.android.resisync.prefs.CalendarSettingsFragment;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;
import de.CalmeTro.android.resisync.widget.ReservationsWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** 
 * A Synchronizer object compares a list of {@link Reservation}s to the {@link ResiEvent}s of the calendar.
 * It finds the calendar events that match the reservations and decides which reservations are new to the calendar. <br/> 
 * Call {@link #filterAndModifyKnown(List)} and {@link #filterAndModifyNew(List)} to get the according lists.
 * To write new reservations use {@link #syncNewEvents(AndroidCalendar, List, Context, CalendarProviderFacade)},
 * to update or delete already entered events use {@link #syncKnownEvents(List, Context, CalendarProviderFacade)}.
 */
class Synchronizer {
	@SuppressWarnings("unused")
	private static final String TAG = Synchronizer.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	@SuppressWarnings("unused")
	private static final boolean DEBUG2 = false;
	
	/**
	 * Filled with all sync messages during the sync methods, one line per message.
	 */
	private final StringBuilder notificationMessage = new StringBuilder();

	/**
	 * Every public step below reads the calendar through sctx. findCalendarEquivalents runs on
	 * each filter call, so each result reflects the calendar at that moment.
	 */
	private final SyncContext sctx;
	
	Synchronizer(SyncContext sctx) {
        this.sctx = sctx;
    }

    /**
   	 * Looks up the calendar equivalent of every {@link Reservation}. <br/>
   	 * Afterwards only one reservation keeps a given calendar event as its equivalent.
   	 * @param reservations
   	 */
    private void findCalendarEquivalents(List<Reservation> reservations) {
	    	// filtering
			List<ResiEvent> calendarEvents = sctx.getReservationFromCalendar();
	    	// Events are split by isFi, so a reservation is only ever compared with calendar
	    	// events of its own kind.
	    	List<ResiEvent> fiCalendarEvents = filterReservations(calendarEvents, true);
	    	List<ResiEvent> acCalendarEvents = filterReservations(calendarEvents, false);
	    	// actual finder-call
	    	for (Reservation reservation : reservations) {
	    		if (reservation.isFi())
					isInCalendarFi(reservation, fiCalendarEvents); 
				else 
					isInCalendarAc(reservation, acCalendarEvents); 
	    	}
	    	// check for doubles: a calendar event may be the equivalent of one reservation only
	    	for (Reservation mainres : reservations) {
	    		if (mainres.similarIsInCalendar()) { // need some calendar equivalent
	    			final ResiEvent calendarEquivalent = mainres.getCalendarEquivalent();
	    			for (Reservation other : reservations) {
	    				if (mainres == other)
	    					continue;
						// Only one of the two reservations keeps the shared event. The loser is
						// reset to NotInCalendar with no equivalent, so it no longer counts as a
						// double.
						if (calendarEquivalent.equals(other.getCalendarEquivalent())) {
							// double !
							final boolean delMainres;
							final Reservation delRes;
							// An other reservation in update state InCalendarEqual always keeps the
							// event, whatever the similarity.
							if (other.getUpdateState() == IReservation.InCalendarEqual) { // the other one keeps the calendar event
								delMainres = true;
								delRes = mainres;
							} else if (isMoreSimilar(mainres, other, calendarEquivalent)) {
								delMainres = false;
								delRes = other;
							} else {
								delMainres = true;
								delRes = mainres;
							}
							delRes.setUpdateState(IReservation.NotInCalendar);
							delRes.setCalendarEquivalent(null);
							// Once mainres has lost its equivalent there is nothing left to
							// compare. If other lost instead, scanning goes on for further doubles
							// of the same event.
							if (delMainres)
								break; // inner for
						}
	    			}
				}
			}
	}
	
	/**
	 * 
	 * @param iterable
	 * @param fi
	 * @return the elements of iterable whose isFi() equals fi
	 */
	private <T extends IReservation> List<T> filterReservations(List<T> iterable, boolean fi) {
		// Counting first lets the list be allocated at its exact size. The input order is kept.
		int sum = 0;
		for (T t : iterable)
			if (t.isFi() == fi)
				++sum;
		List<T> filteredList = new ArrayList<T>(sum);
		for (T t : iterable)
			if (t.isFi() == fi)
				filteredList.add(t);
		return filteredList;
	}

	/**
	 * Looks for a matching event on the same date within the candidates <br/>
	 * and calls {@link Reservation#setCalendarEquivalentIfBetter(int, ResiEvent)} for each of them.<br/>
	 * 
	 * @param reservation a non-FI reservation
	 * @param candidates events of the type reservation to look for similarity.
	 * @return the match state of the last compared candidate, NotInCalendar if none was compared
	 */
	private int isInCalendarAc(Reservation reservation,
			List<ResiEvent> candidates) {
		// Non-FI reservations are matched on date alone.
		if (reservation.isFi())
			throw new IllegalArgumentException();
		int matchState = IReservation.NotInCalendar;

		final Date date = reservation.getDate();
		int cmpState;
		// matchState is overwritten for every same-date candidate, so it reports the last one
		// rather than the best. The best is kept by setCalendarEquivalentIfBetter.
		for (ResiEvent candidate : candidates) {
			if (date.equals(candidate.getDate())) {
				cmpState = similarOrEqual(reservation, candidate);
				reservation.setCalendarEquivalentIfBetter(cmpState, candidate);
				matchState = cmpState;
			}
		} // for all in calendar
		
		return matchState;
	}
	
	/**
	 * Looks for a matching event on the same date and with the same student within the candidates <br/>
	 * and calls {@link Reservation#setCalendarEquivalentIfBetter(int, ResiEvent)} for each of them.<br/>
	 * 
	 * @param reservation an FI reservation
	 * @param candidates
	 * @return the match state of the last compared candidate, NotInCalendar if none was compared
	 */
	private int isInCalendarFi(Reservation reservation,
			List<ResiEvent> candidates) {
		if (!reservation.isFi())
			throw new IllegalArgumentException();
		int matchState = IReservation.NotInCalendar;

		final Date date = reservation.getDate();
		
		int cmpState; 
		final String student = reservation.getStudent();
		
		for (ResiEvent candidate : candidates) {
			// FI matches also need the same student, and the reservation's student is dereferenced
			// here.
			if (date.equals(candidate.getDate()) && student.equals(candidate.getStudent())) {
				cmpState = similarOrEqual(reservation, candidate);
				reservation.setCalendarEquivalentIfBetter(cmpState, candidate);
				matchState = cmpState;
			}
		} // for all in calendar

		return matchState;
	}

	/**
	 * Compares to a given {@link ResiEvent}<br/>
	 * Note: Compares different for all-day events and normal times
	 * @param resi
	 * @param candidate
	 * @return InCalendarEqual if times, aircraft, remark and state are equal, else InCalendarSimilar
	 */
	private int similarOrEqual(Reservation resi, ResiEvent candidate) {
		boolean equal = false;
		final Date start = resi.getStart();
		final Date end = resi.getEnd();
		final String ac = resi.getAircraft();
		final String remark = resi.getRemark();
		final int state = resi.getState();
		
		// An all-day reservation only needs an all-day candidate. A timed one needs a timed
		// candidate with exactly equal start and end. Only then are aircraft, remark and state
		// compared.
		if ((resi.isAllDay()) ? (candidate.isAllDay())
			: ((!candidate.isAllDay())
				&& start.equals(candidate.getStart())
				&& end.equals(candidate.getEnd()))) {
			equal = ac.equals(candidate.getAircraft())
				&& remark.equals(candidate.getRemark())
				&& state == candidate.getState();
		}
		
		// Callers only pass same-date candidates, so any mismatch still counts as similar and
		// never as NotInCalendar.
		return equal ? IReservation.InCalendarEqual : IReservation.InCalendarSimilar;
	}

	/**
	 * Decides which of two reservations matches the given event better.
	 * The criteria (in order): aircraft (non-FI) // times // aircraft (FI) // state // remark<br/>
	 * If no criterion decides, resiA is preferred.
	 *  
	 * @param resiA reference
	 * @param resiB reservation compared to the reference
	 * @param event the calendar event both reservations point to
	 * @return true if resiA matches at least as well as resiB
	 */
	private boolean isMoreSimilar(Reservation resiA, Reservation resiB, ResiEvent event) {
		boolean reservationMoreSimilar = false;
		// 1st criteria for non-FI: prefer the one with the same aircraft
		if (!resiA.isFi()) {
			// Each of these flags is true when that reservation's aircraft differs from the
			// event's. Returning false means resiB is the better match.
			final boolean overtakingDiffers = !resiB.getAircraft().equals(event.getAircraft());
			final boolean differs = !resiA.getAircraft().equals(event.getAircraft());
			if (differs && !overtakingDiffers)
				return false;
			if (overtakingDiffers && !differs)
				return true;
		}
		
		boolean overtakingDiffers = false;
		boolean differs = false;
		// then allday and times
		if (event.isAllDay()) {
			// For an all-day event, a timed reservation is a mismatch. For a timed event, an
			// all-day reservation or a differing start or end is a mismatch.
			overtakingDiffers = !resiB.isAllDay();
			differs = !resiA.isAllDay();
		} else {
			overtakingDiffers = resiB.isAllDay() ?
				true : !(resiB.getStart().equals(event.getStart()) && resiB.getEnd().equals(event.getEnd()));
			differs = resiA.isAllDay() ?
				true : !(resiA.getStart().equals(event.getStart()) && resiA.getEnd().equals(event.getEnd()));
		}
		if (differs && !overtakingDiffers)
			return false;
		if (overtakingDiffers && !differs)
			return true;
		
		// for FI prefer the one with the same aircraft
		if (resiA.isFi()) {
			// For FI reservations the aircraft is checked only after the times.
			boolean differsName = !resiA.getAircraft().equals(event.getAircraft());
			boolean overtakingDiffersName = !resiB.getAircraft().equals(event.getAircraft());
			if (differsName && !overtakingDiffersName)
				return false;
			if (overtakingDiffersName && !differsName)
				return true;
		}
		
		// prefer the one with the same state
		final boolean stateDiffers = resiA.getState() != event.getState();
		final boolean stateOvertakingDiffers = resiB.getState() != event.getState();
		if (stateDiffers && !stateOvertakingDiffers)
			return false;
		if (stateOvertakingDiffers && !stateDiffers)
			return true;
		
		// and now the same remark
		overtakingDiffers = !resiB.getRemark().equals(event.getRemark());
		differs = !resiA.getRemark().equals(event.getRemark());
		if (differs && !overtakingDiffers) {
			reservationMoreSimilar = false;
		} else {
			reservationMoreSimilar = true;
		}
		return reservationMoreSimilar;
	}

	/**
	 * Returns all reservations that have a calendar equivalent,
	 * followed by all calendar events that have no related reservation.
	 * @param reservations
	 * @return
	 */
	List<IReservation> filterAndModifyKnown(List<Reservation> reservations) {
		findCalendarEquivalents(reservations); // set new information on each resi
		
		int sum = 0;
		for (Reservation reservation : reservations)
			if (reservation.similarIsInCalendar())
				++sum; 
		List<IReservation> filteredList = new ArrayList<IReservation>(sum);
		for (Reservation reservation : reservations)
			if (reservation.similarIsInCalendar())
				filteredList.add(reservation);
		// Calendar events that no reservation claims are appended after the reservations.
		// syncKnownEvents deletes these entries.
		filteredList.addAll(findCalendarEventsWithoutReservation(reservations));
		return filteredList;
	}
	
	/**
	 *  A calendar event is not related to a reservation if no reservation returns it
	 *  by {@link Reservation#getCalendarEquivalent()}.
	 * @param reservations
	 * @return
	 */
	private List<ResiEvent> findCalendarEventsWithoutReservation(List<Reservation> reservations) {
		// The calendar is read again here. With no reservations, every event counts as unrelated.
		final List<ResiEvent> totalCalendarReservations = sctx.getReservationFromCalendar();
		int sum = 0;
		for (ResiEvent event : totalCalendarReservations) {
			boolean related = false;
			// related holds the result of the last comparison. It is true only when the loop broke
			// on a match.
			for (Reservation reservation : reservations)
				if (related = event.equals(reservation.getCalendarEquivalent()))
					break;
			if (!related)
				++sum;
		}
		List<ResiEvent> filteredList = new ArrayList<>(sum);
		for (ResiEvent event : totalCalendarReservations) {
			boolean related = false;
			for (Reservation reservation : reservations)
				if(related = event.equals(reservation.getCalendarEquivalent()))
					break;
			if (!related)
				filteredList.add(event);
		}
		return filteredList;
	}
	/**
	 * Returns the reservations that are not in the calendar.
	 * @param reservations
	 * @return
	 */
	List<Reservation> filterAndModifyNew(List<Reservation> reservations) {
		findCalendarEquivalents(reservations);
		int sum = 0;
		for (Reservation reservation : reservations)
			if (reservation.isNotInCalendar())
				++sum;
		List<Reservation> filteredList = new ArrayList<>(sum);
		for (Reservation reservation : reservations)
			if (reservation.isNotInCalendar())
				filteredList.add(reservation);
		return filteredList;
	}
	
	
	/**
	 * Deletes the calendar events of the list and updates the calendar equivalents of the reservations of the list.
	 * @return the number of processed entries
	 */
	int syncKnownEvents(List<IReservation> filtteredKnownEvents, Context context, CalendarProviderFacade facade) {
		Resources r = context.getResources();
		ResiEvent innerEvent;
		// Entries that are calendar events are deleted. Every other entry is cast to Reservation
		// and updated against its equivalent.
		for (IReservation event : filtteredKnownEvents) { // all at this time should be either update or delete
			if (event.isCalendarEvent()) {
				final ResiEvent calendarEvent = (ResiEvent) event;
				facade.deleteEvent(context, calendarEvent);
				this.appendNotificationMessage(sctx.getFormattedTemplate(R.string.msg_sync_reservation_deleted, calendarEvent.getDescription()));
			} else {
				innerEvent = event.getCalendarEquivalent();
				facade.updateResiEvent(
					context, 
					innerEvent, 
					((Reservation) event).computeUpdateSet(innerEvent, r)
				);
				this.appendNotificationMessage(sctx.getFormattedTemplate(R.string.msg_sync_reservation_updated, innerEvent.getDescription()));
			}
		}	
		// The sync time and widget refresh happen even for an empty list. The return value is the
		// list size, not a count of confirmed writes.
		notifySyncTime(context);
		ReservationsWidgetProvider.notifyDataSetChanged(sctx.getContext());
		return filtteredKnownEvents.size();
	}
	
	/**
	 * Inserts the new reservations into the given calendar, with reminder and alert if an alarm is configured.
	 * @return the number of inserted events
	 */
	int syncNewEvents(AndroidCalendar dstCal,
			List<IReservation> filteredNewEvents,
			Context context, 
			CalendarProviderFacade facade) {
		SharedPreferences prefs = SettingsActivity.GetPreferences(context);
		Resources r = context.getResources();
		ResiEvent event;
		AndroidReminder reminder;
		AndroidCalendarAlert alert;
		for (IReservation res : filteredNewEvents) {
			event = new ResiEvent(dstCal, res, r);
			boolean hasAlarm = false;
			// All-day events never get an alarm, whatever the preferences say.
			if (!res.isAllDay()) {
				hasAlarm = event.isFi() ? prefs.getBoolean("reservation_fi_has_alarm", false) : prefs.getBoolean("reservation_ac_has_alarm", false);
			}
			event.setHasAlarm(hasAlarm);
			// The event must be inserted first, because the reminder and alert are keyed by the id
			// returned here.
			event.setId(facade.getId(facade.insert(context, event)));
			if (hasAlarm) {
				reminder = createReminderForEvent(event);
				facade.insert(sctx.getContext(), reminder);
				alert = createAlertForEvent(event);
				facade.insert(context, alert);
			}
			
			this.appendNotificationMessage(sctx.getFormattedTemplate(R.string.msg_sync_reservation_inserted, event.getDescription()));
		}
		
		notifySyncTime(context);		
		ReservationsWidgetProvider.notifyDataSetChanged(sctx.getContext());
		return filteredNewEvents.size();
	}

	private AndroidReminder createReminderForEvent(ResiEvent ev) {
		int alarmTime =
			CalendarSettingsFragment.getTimePref(sctx.getContext(),
					ev.isFi() ? "reservation_fi_alarm_time" : "reservation_ac_alarm_time", 0);
		return new AndroidReminder(ev.getId(), alarmTime);
	}

	

	private AndroidCalendarAlert createAlertForEvent(ResiEvent ev) {
		int alarmTime =
			CalendarSettingsFragment.getTimePref(sctx.getContext(),
					ev.isFi() ? "reservation_fi_alarm_time" : "reservation_ac_alarm_time", 0);
		final Calendar cal = Calendar.getInstance();
		cal.setTime(ev.getStart());
		// The alert fires alarmTime minutes before start. For example, a start of 10:00 with 30
		// gives 09:30, and the default of 0 puts it at the start itself.
		cal.add(Calendar.MINUTE, -alarmTime);
		return new AndroidCalendarAlert(ev.getId(), ev.getStart(), ev.getEnd(), cal.getTime(), alarmTime);
	}

	private void notifySyncTime(Context context) {
		// commit() writes synchronously, so last_sync is stored before this returns. The value is
		// in epoch milliseconds.
		SettingsActivity.GetPreferences(context)
		.edit()
		.putLong("last_sync", System.currentTimeMillis())
		.commit();
	}

	/**
	 * Appends the message as one line.
	 * @param message
	 */
	private void appendNotificationMessage(String message) {
		// Each message ends with a newline, including the last one.
		notificationMessage.append(message).append('\n');
	}
	
	String getNotificationMessage() {
		return notificationMessage.toString();
	}
}
