/*
 * Main screen of the app, shown with a status fragment. On creation it writes default settings,
 * creates the notification channels, makes sure the periodic import is queued when enabled, clears
 * the notification that opened it, and prunes old log files. On every resume it checks the
 * essential permissions. If they are missing, a confirm dialog either requests them or closes the
 * activity. Calendar queries from the fragments go through thin package-private wrappers around
 * one CalendarProviderFacade, which exists only after onCreate.
 */
package de.CalmeTro.android.resisync.ui;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import de.CalmeTro.android.dialog.ConfirmDialog;
import de.CalmeTro.android.dialog.ErrorDialog;
import de.CalmeTro.android.resisync.LogFileDeleter;
import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.ResiEvent;
import de.CalmeTro.android.resisync.ResiImportWorker;
import de.CalmeTro.android.resisync.Scheduler;
import de.CalmeTro.android.resisync.calendar.AndroidCalendar;
import de.CalmeTro.android.resisync.calendar.CalendarProviderFacade;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;

import java.util.List;

public class ResiSyncMainActivity extends AppCompatActivity {
	private static final String TAG = ResiSyncMainActivity.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * Intent extra key exposed for callers that start this activity.
	 */
	public static final String START_WITH_EVENTS = "de.CalmeTro.android.resisync.START_WITH_EVENTS";
	
	private static final int RQ_ESSENTIAL_PERMISSIONS = 7601;
	/**
	 * Permissions that must all be granted before the screen stays open; the same array is checked
	 * and requested, so adding one here extends both steps.
	 */
	private static final String[] ESSENTIAL_PERMISSIONS = new String[]{
		Manifest.permission.INTERNET,
		
		// storage and calendar access
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
		
		// for being called upon startup
		Manifest.permission.RECEIVE_BOOT_COMPLETED };
	
	private CalendarProviderFacade calFacade;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and the layout, so fragments inflated by setContentView find
		// the default settings already in place.
		SettingsActivity.setDefaultValues(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		
		createNotificationChannels();
		
		calFacade = new CalendarProviderFacade();
		ensureWorkerEnqueued();
		
		// Without the extra the number defaults to 0, so a plain launcher start cancels
		// notification id 0.
		int notificationNo = getIntent().getIntExtra(ResiImportWorker.NOTIFICATION_NO, 0);
		NotificationManagerCompat.from(this).cancel(notificationNo);
		
		LogFileDeleter.deleteOldLogs(this);
	}
	
	/**
	 * Schedules only when the import is enabled and nothing is queued yet, so repeated onCreate
	 * calls do not stack duplicate periodic requests.
	 */
	private void ensureWorkerEnqueued() {
		boolean isPeriodicImportEnabled = Scheduler.INSTANCE.isPeriodicImportEnabled(this);
		boolean isPeriodicImportRequestScheduled = Scheduler.INSTANCE.isPeriodicImportRequestInQueue(this);
		if (isPeriodicImportEnabled && !isPeriodicImportRequestScheduled) {
			Scheduler.INSTANCE.ensurePeriodicImportRequestScheduled(this);
		}
	}
	
	
	
	private void createNotificationChannels() {
		// Create the NotificationChannels, but only on API 26+ where
		// the NotificationChannel class is available
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			
			String name = getResString(R.string.statusChannelName);
			String description = getString(R.string.statusChannelDesc);
			int importance = NotificationManager.IMPORTANCE_LOW;
			// Low importance, with lights, vibration and full content on the lock screen; the info
			// channel below differs only in turning these off and hiding content.
			NotificationChannel mChannel = new NotificationChannel(INotificationChannels.STATUS_CHANNEL_ID, name, importance);
			mChannel.setDescription(description);
			mChannel.enableLights(true);
			// Sets the notification light color for notifications posted to this
			// channel, if the device supports this feature.
			mChannel.setLightColor(Color.BLUE);
			mChannel.enableVibration(true);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(mChannel);
			
			name = getResString(R.string.infoChannelName);
			description = getString(R.string.infoChannelDesc);
			importance = NotificationManager.IMPORTANCE_LOW;
			
			mChannel = new NotificationChannel(INotificationChannels.INFO_CHANNEL_ID, name, importance);
			mChannel.setDescription(description);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationManager.createNotificationChannel(mChannel);
		}
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent() calls see the newest intent rather
		// than the one that first launched the activity.
		setIntent(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so revoking a permission in system settings is caught when the
		// user returns.
		checkEssentialPermissions();
	}
	
	/**
	 * The View parameter is unused, which lets the fragment menu call this with null.
	 */
	public void doImportNow(View v) {
		Scheduler.INSTANCE.scheduleOneTimeImportRequest(this);
	}
	
	public void startPreferences(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}
	
	
	// SECTION START Permission handling
	private boolean areEssentialPermissionsGranted() {
		// Stops at the first permission that is not granted.
		for (String permission : ESSENTIAL_PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
	
	private void checkEssentialPermissions() {
		if (!areEssentialPermissionsGranted()) {
			new ConfirmDialog().setMsg(getString(R.string.perm_explain_essentials))
				.setConfirmListener((dialog, which) -> ActivityCompat
					.requestPermissions(ResiSyncMainActivity.this, ESSENTIAL_PERMISSIONS, RQ_ESSENTIAL_PERMISSIONS))
				.setNegativeListener((dialog, which) -> finish())
				.show(getSupportFragmentManager(), ConfirmDialog.class.getName());
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case RQ_ESSENTIAL_PERMISSIONS:
				// An empty result array means the request was interrupted, which is treated as a
				// refusal.
				if (grantResults.length == 0) {
					finish();
				}
				boolean granted = true;
				// A single denial is enough to close the screen, for example results [GRANTED,
				// DENIED] give granted = false.
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
				if (!granted) {
					finish();
				}
				break;
		}
	}
	
	// SECTION END Permission handling
	
	public void doOpenCalendar() {
		int errCode = calFacade.openCalendar(this);
		// A nonzero return is used directly as the string resource id of the error message shown
		// in the dialog.
		if (errCode != 0) {
			error(errCode);
		}
	}
	
	@SuppressWarnings("UnusedDeclaration")
	List<ResiEvent> getReservationFromCalendar() {
		return calFacade.getReservationFromCalendar(this);
	}
	
	AndroidCalendar getSelectedCalendar() {
		return calFacade.getSelectedCalendar(this);
	}
	
	int getNoOfEvents(String calId, String prefix) {
		return calFacade.getNoOfEvents(this, calId, prefix);
	}
	
	void deleteEvent(ResiEvent resiEvent) {
		calFacade.deleteEvent(this, resiEvent);
	}
	
	private String getResString(int resId) {
		return getResources().getString(resId);
	}
	
	/**
	 * Display an error message via error dialog with the given message
	 *
	 * @param errId the string id of the error message
	 */
	private void error(int errId) {
		new ErrorDialog().setMsg(errId).show(getSupportFragmentManager(),
			ErrorDialog.class.getName());
	}
	
	
}
