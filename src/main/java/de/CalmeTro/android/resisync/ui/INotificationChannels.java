package de.CalmeTro.android.resisync.ui;

/**
 * Notification channel ids. The user's channel settings are bound to these exact strings.
 */
public interface INotificationChannels {
	/** Id of the notification channel for status messages */
	String STATUS_CHANNEL_ID = "de.example.android.resisync.status";
	/** Id of the notification channel for info messages */
	String INFO_CHANNEL_ID = "de.example.android.resisync.info";
}
