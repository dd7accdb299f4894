/*
 * Collects the outcome of a reservation fetch: a list of reservations and a list of error
 * messages, each created only when something is first added to it. Package code fills both through
 * the add methods. The public getters return an empty list for one that was never set. filter
 * prunes the reservation list in place by state flags and by aircraft substrings.
 */
package de.CalmeTro.android.resisync.resi;

import de.CalmeTro.android.resisync.IReservation;
import de.CalmeTro.android.resisync.Reservation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class Reservations {
	
	private static final String	TAG = Reservations.class.getSimpleName();
	private static final boolean DEBUG = false;

	List<String> errors;
	public List<Reservation> reservations;
	
	Reservations() {}
	
	// ---------------------------------------------------------------------------------------------
	// Mutators
	// ---------------------------------------------------------------------------------------------

	void addError(String errMsg) {
		// The error list is created lazily, so a result with no errors keeps the field null and
		// hasErrors stays false.
		if (errors == null) errors = new ArrayList<>();
		errors.add(errMsg);
	}

	// ---------------------------------------------------------------------------------------------
	// Getters
	// ---------------------------------------------------------------------------------------------
	
	public boolean hasErrors() {
		return errors != null && !errors.isEmpty();
	}
	
	public List<String> getErrors() {
		// Returns the live list when present, so callers see and can change the stored errors;
		// otherwise returns an immutable empty list.
		return errors == null ? Collections.emptyList() : errors;
	}
	
	public List<Reservation> getReservations() {
		return reservations == null ? Collections.emptyList() : reservations;
	}
	
	boolean hasReservations() {
		return reservations != null && !reservations.isEmpty();
	}
	
	void addReservations(List<Reservation> resis) {
		// The first list passed in becomes the field itself rather than a copy, and later batches
		// are appended into that same list.
		if (reservations == null) reservations = resis; else reservations.addAll(resis);
	}
	
	void addErrors(List<String> errs) {
		if (errors == null) errors = errs; else errors.addAll(errs);
	}

	public int noOfAcReservations() {
		if (reservations == null) return 0;
		int n = 0;
		// Counts rows whose isFi() is false; together with noOfFiReservations the two counts add
		// up to the list size.
		for (Reservation r : reservations)
			if (!r.isFi()) n+= 1;
		return n;
	}

	public int noOfFiReservations() {
		int n = 0;
		if (reservations == null) return 0;
		for (Reservation r : reservations)
			if (r.isFi()) n+= 1;
		return n;
	}

	// ---------------------------------------------------------------------------------------------
	// Others
	// ---------------------------------------------------------------------------------------------

	/**
	 * Removes reservations whose state is filtered out or whose aircraft contains one of the ignored ids.
	 * States: 0 blocked, 1 booked, 2 waiting, 3 back, 4 flying.
	 */
	public void filter(boolean blocked, boolean back, boolean flying, boolean notAcknowledged, boolean booked, String[] ignoredList) {
		// Precondition: ignoredList must be non-null. A result without reservations (a failed log-in)
		// has nothing to filter.
		for (Iterator<Reservation> iter = getReservations().iterator(); iter.hasNext();) {
			Reservation reservation = iter.next();
			// Marks a state-based removal so the ignored-aircraft check below is skipped; calling
			// iter.remove() twice for one element would throw IllegalStateException.
			boolean remove = false;
			
			switch (reservation.getState()) {
			case IReservation.BLOCKED:
				if (blocked) {
					remove = true;
					iter.remove();
				}
				break;
			case IReservation.BACK:
				if (back) {
					remove = true;
					iter.remove();
				}
				break;
			case IReservation.FLYING:
				if (flying) {
					remove = true;
					iter.remove();
				}
				break;
			case IReservation.WAITING:
				if (notAcknowledged) {
					remove = true;
					iter.remove();
				}
				break;
			case IReservation.BOOKED:
				if (booked) {
					remove = true;
					iter.remove();
				}
				break;
			}
			if (!remove) {
				String acId = reservation.getAircraft();
				// Substring match: an ignored entry found anywhere in the aircraft id drops the
				// row, and the break stops after the first match so the row is removed once.
				for (String ignore : ignoredList) {
					if (acId.contains(ignore)) {
						iter.remove();
						break;
					}
				}
			}
		}
	}
}
