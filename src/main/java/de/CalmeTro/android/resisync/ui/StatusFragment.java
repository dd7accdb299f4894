/*
 * Status panel of the main screen: it reads the stored settings and shows calendar, account, event
 * counts and import times, colored as ok, warning or error. The texts are rebuilt on each resume
 * and whenever an INFO_ACTION broadcast arrives. The receiver for that broadcast is registered in
 * onAttach and unregistered in onDestroy. It must be hosted by ResiSyncMainActivity, because event
 * counting and the menu actions are delegated to it through a cast. The menu covers settings,
 * immediate import, stopping all imports, opening the calendar and the info screen.
 */
package de.CalmeTro.android.resisync.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.CalmeTro.android.resisync.IReservation;
import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.Scheduler;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;

import java.text.MessageFormat;
import java.util.Arrays;

public class StatusFragment extends Fragment {
	private static final String TAG = StatusFragment.class.getSimpleName();
	private static final boolean DEBUG = false;

	private ResiSyncMainActivity getMainActivity() {
		return (ResiSyncMainActivity) getActivity();
	}

	
	/**
	 * Broadcast action that triggers a refresh; senders must use exactly this string for the
	 * filter in onAttach to match.
	 */
	final static public String INFO_ACTION = "IMPORT_INFO";

	private TextView calName;
	private TextView resiAccount;
	private TextView resiConnectionStatus;
	private TextView noOfAcReservations;
	private TextView noOfFiReservations;
	private TextView lastSync;
	private TextView serviceLastImport;
	private TextView serviceNextImport;

	private BroadcastReceiver infoReceiver;
	
	public StatusFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main, container, false);
		calName = view.findViewById(R.id.cal_name);
		resiAccount = view.findViewById(R.id.resi_account);
		resiConnectionStatus = view.findViewById(R.id.resi_config_status);
		noOfAcReservations = view.findViewById(R.id.ac_events);
		noOfFiReservations = view.findViewById(R.id.fi_events);
		lastSync = view.findViewById(R.id.last_sync);
		serviceLastImport = view.findViewById(R.id.service_last_import);
		serviceNextImport = view.findViewById(R.id.service_next_import);
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Registered at attach time, so a broadcast can arrive before onCreateView has bound the
		// views, which setInfoTexts guards against.
		IntentFilter filter = new IntentFilter(INFO_ACTION);
		infoReceiver = new InfoBroadcastReceiver();
		requireActivity().registerReceiver(infoReceiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		setInfoTexts();
	}

	@Override
	public void onDestroy() {
		if (infoReceiver != null) {
			requireActivity().unregisterReceiver(infoReceiver);
			infoReceiver = null;
		}
		super.onDestroy();
	}

	private void setInfoTexts() {
		// The views are bound together in onCreateView, so a null calName means none exist yet and
		// nothing can be updated.
		if (calName == null) {
			return;
		}

		SharedPreferences prefs = SettingsActivity.GetPreferences(requireActivity());
		String calNameText = prefs.getString("cal_name", null);
		int calNameTextColor = R.color.text_warn;
		if (calNameText == null) {
			calNameText = getResString(R.string.txt_calendar_not_selected);
		} else {
			calNameTextColor = R.color.text_ok;
		}
		calName.setText(calNameText);
		calName.setTextColor(ContextCompat.getColor(requireContext(), calNameTextColor));

		String resiAccountText = prefs.getString("resi_account", null);
		resiAccount.setText(resiAccountText);
		// All three of account, URL and password must be non-empty; with the account and URL set
		// but no password, the empty-string default makes the result false and the status shows in
		// the error color.
		boolean accountIsConfigured = resiAccountText != null && resiAccountText.length() > 0;
        accountIsConfigured &= prefs.getString("resi_url", "").length() > 0;
        accountIsConfigured &= prefs.getString("resi_passwd", "").length() > 0;

		int configured = accountIsConfigured ? R.string.txt_resi_configured : R.string.txt_resi_not_configured;
		int connection_text_color = accountIsConfigured ? R.color.text_ok : R.color.text_err;

		resiConnectionStatus.setText(getResString(configured));
		resiConnectionStatus.setTextColor(ContextCompat.getColor(requireContext(), connection_text_color));

		String selectedCalId = prefs.getString("cal_id", null);
		// Counts need a selected calendar; without one both fields show the not-applicable text
		// instead of querying.
		if (selectedCalId == null) {
			noOfAcReservations.setText(R.string.txt_not_applicable);
			noOfFiReservations.setText(R.string.txt_not_applicable);
		} else {
			int noOfAcInCal = getMainActivity().getNoOfEvents(selectedCalId, IReservation.RESI_AC_RESERVATION_ID_PREFIX);
			noOfAcReservations.setText(Integer.toString(noOfAcInCal));
			
			int noOfFiInCal = getMainActivity().getNoOfEvents(selectedCalId, IReservation.RESI_FI_RESERVATION_ID_PREFIX);
			noOfFiReservations.setText(Integer.toString(noOfFiInCal));
		}
		// Zero is the "never synced" marker; "kk" gives the hour of day from 1 to 24.
		long lastSyncMillis = prefs.getLong("last_sync", 0);
		if (lastSyncMillis == 0) {
			lastSync.setText(getResString(R.string.txt_no_sync));
		} else {
			lastSync.setText(DateFormat.format("dd.MM.yy kk:mm", lastSyncMillis));
		}
		
		String lastImportText = getResString(R.string.txt_last_import_unknown);
		// The next-import text falls back to the same "unknown" string as the last import; only a
		// stored positive time replaces it.
		String nextImportText = lastImportText;
		long nextImportMillis = prefs.getLong("nextimport", -1);
		boolean nextImportPresent = nextImportMillis > 0;
		if (nextImportPresent) {
			nextImportText = getFormattedTemplate(R.string.txt_template_next_import, DateFormat.format("dd.MM.yy kk:mm", nextImportMillis));
		}
		
		long lastImportMillis = prefs.getLong("lastimport", -1);
		if (lastImportMillis > 0) {
			lastImportText = getFormattedTemplate(R.string.txt_template_last_import, DateFormat.format("dd.MM.yy kk:mm", lastImportMillis));
		}
		serviceLastImport.setText(lastImportText);
		serviceNextImport.setText(nextImportText);
		
		// Only the next-import line is colored, as a warning when no future import time is stored.
		int colorId = nextImportPresent ? R.color.text_ok : R.color.text_warn;
		serviceNextImport.setTextColor(ContextCompat.getColor(requireContext(), colorId));


	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_menu,menu);
		
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		int itemId = aItem.getItemId();
		if (itemId == R.id.item_preferences) {
			// A null View is passed because the activity methods ignore it.
			getMainActivity().startPreferences(null);
			return true;
		} else if (itemId == R.id.item_sync) {
			getMainActivity().doImportNow(null);
			return true;
		} else if (itemId == R.id.item_stop) {
			doCancelImports();
			return true;
		} else if (itemId == R.id.item_open_calendar) {
			getMainActivity().doOpenCalendar();
			return true;
		} else if (itemId == R.id.item_open_info) {
			startActivity(new Intent(getActivity(), InfoActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(aItem);
	}


	private void doCancelImports() {
		// Clears every schedule in Scheduler, then confirms with a long toast.
		Scheduler.INSTANCE.cancelAllSchedules(getMainActivity());
		Toast.makeText(requireActivity().getApplicationContext(), 
				getResString(R.string.msg_import_service_stopped),
				Toast.LENGTH_LONG).show();
	}
	
	private class InfoBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String action = aIntent.getAction();
			if (INFO_ACTION.equals(action)) {
				if (DEBUG) Log.d(TAG, "got a broadcast");
				// The fragment may already be detached when the broadcast is delivered, and then
				// there is no activity to post the refresh to.
				if (getActivity() == null) {
					Log.e(TAG, "fragment's activity is null!");
					return;
				}
				getActivity().runOnUiThread(() -> {
					// Exceptions from the refresh are logged as a stack trace instead of
					// propagating out of the posted runnable.
					try {
						setInfoTexts();
					} catch (Exception e) {
						Log.e(TAG, Arrays.toString(e.getStackTrace()));
					}
				});
			}
		}

	}
	
	/**
	 * Fills {0}, {1} and so on in the resource template with params by position; MessageFormat
	 * treats a single quote as escaping, so literal apostrophes in the template must be doubled.
	 */
	private String getFormattedTemplate(int templateId, Object... params) {
		String template = getResources().getString(templateId);
		MessageFormat mf = new MessageFormat(template);
		return mf.format(params);
	}

	
	private String getResString(int resId) {
		return getResources().getString(resId);
	}

	
}
