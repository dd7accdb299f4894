/*
 * Lists the reservation events of the calendar selected in the host activity, which must be a
 * ResiSyncMainActivity, and lets the user check rows and delete the checked events after
 * confirming. A new ReservationsAdapter is built from the calendar on every resume and on every
 * auto-sync broadcast, so checks last only until the next rebuild. Only the first build after the
 * view is created checks every row. The broadcast receiver is registered with the activity on
 * attach and unregistered on destroy. Menu actions change the adapter's checked set, and the
 * delete item is enabled only while that set is non-empty.
 */
package de.CalmeTro.android.resisync.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import de.CalmeTro.android.dialog.ConfirmDialog;
import de.CalmeTro.android.dialog.ErrorDialog;
import de.CalmeTro.android.dialog.NopOnClickListener;
import de.CalmeTro.android.resisync.IReservation;
import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.ResiEvent;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;
import de.CalmeTro.android.resisync.widget.ReservationsWidgetProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class EventListFragment extends ListFragment {
	private static final String TAG = EventListFragment.class.getSimpleName();
	private static final boolean DEBUG = false;

	public static final String AUTO_SYNC_ACTION = "AUTO_SYNC_INFO";

	private SyncBroadcastReceiver syncReceiver;
	private boolean firstUpdate;

	// ---------------------------------------------------------------------------------------------
	// Android Life Cycle
	// ---------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Reset for each new view so the first adapter built for it starts with all rows checked;
		// later rebuilds start with none checked because each adapter has a fresh set.
		firstUpdate = true;

		TextView emptynessView = new TextView(getActivity());
		emptynessView.setText(R.string.txt_no_resi_calendar_events);
		emptynessView.setVisibility(View.GONE);

		((ViewGroup) getListView().getParent()).addView(emptynessView);
		getListView().setEmptyView(emptynessView);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		IntentFilter intentFilter = new IntentFilter(AUTO_SYNC_ACTION);
		syncReceiver = new SyncBroadcastReceiver();
		// Registered on the activity context; onDestroy unregisters it and clears the field so it
		// is not unregistered twice.
		requireActivity().registerReceiver(syncReceiver, intentFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateEventList();
	}

	@Override
	public void onDestroy() {
		if (syncReceiver != null) {
			requireActivity().unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}

		super.onDestroy();
	}

	// ---------------------------------------------------------------------------------------------
	// Menu
	// ---------------------------------------------------------------------------------------------

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.event_list_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		super.onPrepareOptionsMenu(menu);

		ListAdapter adapter = getListAdapter();
		if (adapter instanceof ReservationsAdapter) {
			ReservationsAdapter<IReservation> reservationsAdapter = (ReservationsAdapter<IReservation>) adapter;
			MenuItem delMenuItem = menu.findItem(R.id.item_delete_selected_calendar_events);
			// Enabled only while at least one row is checked; the adapter is a ReservationsAdapter
			// once updateEventList has run with a calendar selected.
			delMenuItem.setEnabled(!reservationsAdapter.isCheckedEmpty());
		}
	}

	private void checkOld() {
		ListAdapter adapter = getListAdapter();
		if (adapter == null)
			return;

		int count = adapter.getCount();
		Collection<String> checkIds = new ArrayList<>(count);
		// A row counts as old when its end lies before this instant, so an event that ends later
		// today stays unchecked.
		Date now = new Date();

		for (int i = 0; i < count; i++) {
			IReservation reservation = (IReservation) adapter.getItem(i);
			if (reservation.getEnd().before(now))
				checkIds.add(reservation.getReservationIdString());
		}
		// check replaces the current selection instead of adding to it, so previously checked
		// future rows become unchecked.
		getReservationsAdapter().check(checkIds);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.item_open_calendar) {
			getMainActivity().doOpenCalendar();
			return true;
		} else if (itemId == R.id.item_check_all) {
			checkAll();
			return true;
		} else if (itemId == R.id.item_check_old) {
			checkOld();
			return true;
		} else if (itemId == R.id.item_uncheck_all) {
			uncheckAll();
			return true;
		} else if (itemId == R.id.item_delete_selected_calendar_events) {
			askDeleteSelectedCalendarEvents();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---------------------------------------------------------------------------------------------
	// Updating UI
	// ---------------------------------------------------------------------------------------------

	private void updateEventList() {

		// Without a selected calendar only the error dialog is shown, and the previous adapter, if
		// any, stays in place.
		if (getMainActivity().getSelectedCalendar() == null) {
			showCalendarAccessError();
		} else {
			// Copied into a fresh list so the adapter owns its backing list.
			ArrayList<IReservation> reservations = new ArrayList<>(getMainActivity().getReservationFromCalendar());
			ReservationsAdapter<IReservation> a = new ReservationsAdapter<>(getActivity(), R.layout.reservation_row, reservations);
			setListAdapter(a);

			// check all by default
			if (firstUpdate) {
				a.checkAll();
				firstUpdate = false;
			}
		}
	}

	/**
	 * Ask the user to confirm deleting the selected calendar events.
	 */
	private void askDeleteSelectedCalendarEvents() {
		// The selection is captured when the dialog is built, and the confirm listener deletes
		// exactly this list.
		final List<ResiEvent> toDeleteEvents = selectedReservations();
		// The number of selected events fills the template's first MessageFormat argument.
		String msg = getFormattedTemplate(R.string.msg_template_confirm_delete_selected_calendar_events, toDeleteEvents.size());
		confirm(msg, (dialog, which) -> doDeleteCalendarEvents(toDeleteEvents), new NopOnClickListener());
	}

	/**
	 * Perform the actual event deletes.
	 *
	 * @param toDeleteEvents which events to delete
	 */
	private void doDeleteCalendarEvents(final List<ResiEvent> toDeleteEvents) {
		for (ResiEvent androidEvent : toDeleteEvents)
			getMainActivity().deleteEvent(androidEvent);

		// update widget
		ReservationsWidgetProvider.notifyDataSetChanged(getActivity());

		// finally update event list in UI; this must execute in the UI thread
		requireActivity().runOnUiThread(this::updateEventList);
	}

	/**
	 * Receives the auto sync broadcast and refreshes the event list.
	 */
	private class SyncBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, @NonNull Intent intent) {
			if (AUTO_SYNC_ACTION.equals(intent.getAction())) {
				// The broadcast can arrive after the fragment has been detached, when there is no
				// activity to post to.
				if (getActivity() == null) {
					Log.e(TAG, "fragment's activity is null!");
					return;
				}
				getActivity().runOnUiThread(() -> {
					try {
						// Caught and logged so a failed refresh from a sync broadcast does not
						// crash the app; only the stack frames are logged, not the message.
						updateEventList();
					} catch (Exception e) {
						Log.e(TAG, Arrays.toString(e.getStackTrace()));
					}
				});
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Getters
	// ---------------------------------------------------------------------------------------------

	private ResiSyncMainActivity getMainActivity() {
		return (ResiSyncMainActivity) getActivity();
	}

	private void showCalendarAccessError() {
		// A saved calendar name selects the message variant that names it; with none, the generic
		// text is used.
		String name = SettingsActivity.GetPreferences(requireActivity()).getString("cal_name", null);
		error(name == null
				? getResources().getString(R.string.error_calendar_not_accessible)
				: getFormattedTemplate(R.string.error_template_calendar_not_accessible, name));
	}

	private ReservationsAdapter<IReservation> getReservationsAdapter() {
		// Unchecked cast; returns null before the first adapter is set, which checkAll and
		// uncheckAll guard against.
		return (ReservationsAdapter<IReservation>) getListAdapter();
	}

	private <T extends IReservation> List<T> selectedReservations() {
		@SuppressWarnings("unchecked")
		ReservationsAdapter<T> adapter = (ReservationsAdapter<T>) getListAdapter();
		// A null adapter or an empty selection yields an immutable empty list, so the delete
		// prompt then reports zero events.
		if (adapter == null || adapter.isCheckedEmpty())
			return Collections.emptyList();

		Set<String> checkedIds = adapter.getCheckedIds();
		List<T> selectedObjects = new ArrayList<>(checkedIds.size());

		// Checked ids only come from this adapter's rows, so each lookup finds its item; the
		// result follows the HashSet's order, not the list order.
		for (String id : checkedIds)
			selectedObjects.add(adapter.getItem(id));

		return selectedObjects;
	}

	// ---------------------------------------------------------------------------------------------
	// Others
	// ---------------------------------------------------------------------------------------------

	private void checkAll() {
		ReservationsAdapter<IReservation> a = getReservationsAdapter();
		if (a != null)
			a.checkAll();
	}

	private void uncheckAll() {
		ReservationsAdapter<IReservation> a = getReservationsAdapter();
		if (a != null)
			a.clearAll();
	}

	@NonNull
	private String getFormattedTemplate(int templateResId, Object... args) {
		String msgTemplate = getResources().getString(templateResId);
		MessageFormat mf = new MessageFormat(msgTemplate);
		// MessageFormat replaces {0}, {1} and so on with args in order; a single quote in the
		// template starts a quoted section, so it must be doubled to appear as text.
		return mf.format(args);
	}

	private void confirm(String msg, DialogInterface.OnClickListener onConfirmListener, DialogInterface.OnClickListener onNegativeListener) {
		new ConfirmDialog().setMsg(msg).setConfirmListener(onConfirmListener).setNegativeListener(onNegativeListener)
				.show(getParentFragmentManager(), ConfirmDialog.TAG);
	}

	private void error(String msg) {
		new ErrorDialog().setMsg(msg).show(getParentFragmentManager(), ErrorDialog.TAG);
	}
}
