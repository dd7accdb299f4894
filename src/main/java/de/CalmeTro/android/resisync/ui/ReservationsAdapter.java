/*
 * Binds reservations to list rows that show state-colored details, the reminder time and a check
 * box, and tracks checked rows as a set of reservation id strings. The owning list fragment reads
 * the selection through getCheckedIds and isCheckedEmpty. It changes the selection through
 * checkAll, check and clearAll, each of which redraws the list. Clicking a row's check box edits
 * the same set directly. The row count is fixed at construction, so the id lookup and checkAll
 * cover only the rows present then.
 */
package de.CalmeTro.android.resisync.ui;

import android.content.Context;
import android.content.res.Resources;
import android.provider.CalendarContract.Reminders;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import de.CalmeTro.android.resisync.IReservation;
import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.calendar.AndroidEvent;
import de.CalmeTro.android.resisync.calendar.AndroidReminder;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Custom list adapter that allows selecting single rows via check boxes.
 *
 * @param <T> the type of the reservations we are working with
 */
@SuppressWarnings({"unused", "RedundantSuppression", "WeakerAccess", "SameParameterValue"})
public class ReservationsAdapter<T extends IReservation> extends ArrayAdapter<T> {
	private static final String TAG = ReservationsAdapter.class.getSimpleName();
	private static final boolean DEBUG = false;

	/** The Ids of those reservations where the user has checked the check mark */
	private final Set<String> checkedReservations = new HashSet<>();
	
	// Loops use this count instead of getCount(), so they assume no rows are added to or removed
	// from the list after construction.
	private final int size;

	ReservationsAdapter(Context context, int resource, List<T> reservations) {
		super(context, resource, reservations);
		size = reservations.size();
	}

	// ---------------------------------------------------------------------------------------------
	// Getters
	// ---------------------------------------------------------------------------------------------

	Set<String> getCheckedIds() {
		// A read-only view rather than a copy, so it reflects later changes to the selection.
		return Collections.unmodifiableSet(checkedReservations);
	}	
	
	boolean isCheckedEmpty() {
		return checkedReservations.isEmpty();
	}
	
	private boolean isChecked(String reservationId) {
		return checkedReservations.contains(reservationId);
	}
	T getItem(String id) {
		// Linear scan over the rows by id string; returns null when no row matches.
		for (int i = 0; i < size; i++) {
			T r = getItem(i);
			if (r.getReservationIdString().equals(id))
				return r;
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Mutators
	// ---------------------------------------------------------------------------------------------

	void checkAll() {
		for (int i = 0; i < size; i++) {
			IReservation r = getItem(i);
			checkedReservations.add(r.getReservationIdString());
		}
		// Redraws the visible rows so their check boxes pick up the new set.
		notifyDataSetChanged();
	}

	void check(Collection<String> reservationIds) {
		// Replaces the whole selection, so ids not in the collection become unchecked.
		checkedReservations.clear();
		checkedReservations.addAll(reservationIds);
		notifyDataSetChanged();
	}

	void clearAll() {
		checkedReservations.clear();
		notifyDataSetChanged();
	}

	// ---------------------------------------------------------------------------------------------
	// Android interna
	// ---------------------------------------------------------------------------------------------

	/**
	 *  Populates one row
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context ctx = getContext();
		IReservation r = getItem(position);
		LinearLayout linearLayout;
		// Rows are recycled: a new row wraps the inflated layout in a LinearLayout, which is why a
		// recycled convertView can be cast back to LinearLayout.
		if (convertView == null) {
			linearLayout = new LinearLayout(ctx);
			LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(getLayoutId(), linearLayout, true);
		} else {
			linearLayout = (LinearLayout)convertView;
		}
		
		TextView acOrFiTextView = linearLayout.findViewById(R.id.reservation_callsign_or_student);
		TextView dateTextView = linearLayout.findViewById(R.id.reservation_date);
		TextView timeTextView = linearLayout.findViewById(R.id.reservation_time);
		TextView stateTextView = linearLayout.findViewById(R.id.reservation_status);
		TextView aircraftOrRemarkTextView = linearLayout.findViewById(R.id.reservation_remark_or_callsign);
		TextView remarkTextView = linearLayout.findViewById(R.id.reservation_remark);
		CheckBox checkBox = linearLayout.findViewById(R.id.reservation_check);
		TextView reminderTextView = linearLayout.findViewById(R.id.reservation_reminder);

		String reservationId = r.getReservationIdString();
		// The tag carries the id, and the listener is replaced on every bind, so a click updates
		// the reservation the recycled box now shows rather than an earlier one.
		checkBox.setTag(reservationId);
		checkBox.setChecked(isChecked(reservationId));
		// Clicks edit the set without redrawing, since the box already shows its new state.
		checkBox.setOnClickListener(paramView -> {
			CheckBox cb = (CheckBox) paramView;
			String tag = (String) cb.getTag();
			if (cb.isChecked())
				checkedReservations.add(tag);
			else
				checkedReservations.remove(tag);
		});
		
		Resources res = getContext().getResources();
		
		// Update the date item with data from the calendar event
		int state = r.getState();
		// One color, derived from the state, is applied to every text in the row.
		int color = ContextCompat.getColor(getContext(), colorIdFromState(state));

		// Rows for which isFi() is true lead with the student and show the aircraft next, with the
		// full remark below; other rows lead with the aircraft and split the remark into its first
		// line and the rest.
		acOrFiTextView.setText(r.isFi() ? r.getStudent() : r.getAircraft());
		acOrFiTextView.setTextColor(color);
		
		// date
		dateTextView.setText(DateFormat.format(IReservation.DATE_FMT, r.getDate()));
		dateTextView.setTextColor(color);

		if (r.isAllDay()) {
			timeTextView.setText(res.getString(R.string.txt_all_day));
		} else {
			StringBuilder sb = new StringBuilder();
			appendTimePeriod(sb, r);
			timeTextView.setText(sb.toString());
		}
		timeTextView.setTextColor(color);
		
		stateTextView.setText(res.getString(TextFromState(r.getState())));
		stateTextView.setTextColor(color);

		aircraftOrRemarkTextView.setText(r.isFi() ? r.getAircraft() : r.getRemarkFirstLine());
		aircraftOrRemarkTextView.setTextColor(color);

		remarkTextView.setText(r.isFi() ? r.getRemark() : r.getRemarkButFirstLine());
		remarkTextView.setTextColor(color);
		
		StringBuilder reminderText = new StringBuilder();
		// Only an AndroidEvent with a first reminder gets a text: a method marker followed by the
		// start time minus the reminder's minutes in TIME_FMT. For example, a 14:00 start with a
		// 30-minute alert gives the marker "* " then 13:30. Any method other than alert or email
		// is shown as sms.
		if (r.hasAlarm()) {
			if (r instanceof AndroidEvent) {
				AndroidEvent event = (AndroidEvent)r;
				AndroidReminder reminder = event.getFirstReminder();

				if (reminder != null) {
					switch(reminder.getMethod()) {
					case Reminders.METHOD_ALERT:
						reminderText.append("* ");
						break;
					case Reminders.METHOD_EMAIL:
						reminderText.append("mail");
						break;
					default:
						reminderText.append("sms");
						break;
					}
					Calendar c =Calendar.getInstance();
					c.setTime(r.getStart());
					c.add(Calendar.MINUTE, -reminder.getMinutes());
					reminderText.append(DateFormat.format(IReservation.TIME_FMT, c.getTime()));
				}
			}
		}
		// Set even when empty so a recycled row does not keep a previous reservation's reminder.
		reminderTextView.setText(reminderText.toString());

		return linearLayout;
	}
	
	private int getLayoutId() {
		return R.layout.reservation_row;
	}

	private void appendTimePeriod(StringBuilder sb, IReservation r) {
		sb.append(DateFormat.format(IReservation.TIME_FMT, r.getStart()));
		sb.append(" - ");
		sb.append(DateFormat.format(IReservation.TIME_FMT, r.getEnd()));
		
	}

	/**
	 * Get the status of a reservation.
	 *
	 * @param state the code
	 * @return a human readable, localized text out of the strings.xml
	 */
	@StringRes
	public static int TextFromState(int state) {
		@StringRes int txt;
		// Unknown states fall back to the booked text, just as colorIdFromState falls back to the
		// booked color.
		if (state == IReservation.BOOKED)
			txt = R.string.txt_res_state_booked;
		else if (state == IReservation.WAITING)
			txt = R.string.txt_res_state_waiting;
		else if (state == IReservation.FLYING)
			txt = R.string.txt_res_state_flying;
		else if (state == IReservation.BLOCKED)
			txt = R.string.txt_res_state_blocked;
		else if (state == IReservation.BACK)
			txt = R.string.txt_res_state_back;
		else // unknown state
			txt = R.string.txt_res_state_booked;
		return txt;
	}
	
	/**
	 * Get the color ID.
	 *
	 * @param state the status of a reservation
	 * @return the color id.
	 */
	@ColorRes
	public static int colorIdFromState(int state) {
		@ColorRes int colorId;
		if (state == IReservation.BOOKED)
			colorId = R.color.booked;
		else if (state == IReservation.WAITING)
			colorId = R.color.waiting;
		else if (state == IReservation.FLYING)
			colorId = R.color.flying;
		else if (state == IReservation.BLOCKED)
			colorId = R.color.blocked;
		else if (state == IReservation.BACK)
			colorId = R.color.back;
		else // unknown state
			colorId = R.color.booked;
		return colorId;
	}
}
