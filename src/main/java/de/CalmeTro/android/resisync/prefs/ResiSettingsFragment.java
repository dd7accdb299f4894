/*
 * Settings screen for the connection data: account, password, user name, a URL template and two
 * further URLs, all edit-text preferences. onCreate looks up each preference, and onStart fills
 * all six summaries and registers for changes, which onStop undoes. Each change refreshes only the
 * summary of the key that changed. Summaries show the stored text or a fallback resource, except
 * the password, which is masked.
 */
package de.CalmeTro.android.resisync.prefs;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceScreen;

import de.CalmeTro.android.resisync.R;

import java.util.Objects;

/**
 * Preference fragment for setting up resi connection infos.
 */
public class ResiSettingsFragment extends AbstractSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/** Identifier for logging and tagging. */
	public static final String TAG = "ResiSettingsFragment";

	// resi settings
	// resi user and pwd
	public static final String PREFS_RESI_ACCOUNT = "resi_account";
	/**
	 * Its value is never shown; only whether it is set affects the summary.
	 */
	public static final String PREFS_RESI_PASSWD = "resi_passwd";
	public static final String PREFS_RESI_USERNAME = "resi_user";

	/**
	 * Key of the URL template preference.
	 */
	public static final String PREFS_RESI_URI_TEMPLATE = "resi_url";

	/**
	 * Key of the URL preference for users; its summary shows the stored text.
	 */
	public static final String PREFS_RESI_URI_BY_USERS = "resi_users";
	public static final String PREFS_RESI_URI_BY_FI = "resi_fi";

	// edittextpreferences for resi
	private EditTextPreference resiAccount;
	/**
	 * Looked up in onCreate and used by the summary helpers, so they must not run before onCreate.
	 */
	private EditTextPreference resiPasswd;
	private EditTextPreference resiUser;
	private EditTextPreference resiUriTemplate;

	private EditTextPreference resiUriUsers;
	private EditTextPreference resiUriFi;

	/**
	 * Fragments need a public no-argument constructor for instantiation.
	 */
	public ResiSettingsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey) {
		addPreferencesFromResource(R.xml.prefs_resi);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		PreferenceScreen screen = getPreferenceScreen();

		// The PREFS_RESI_* keys must equal the keys in prefs_resi, or findPreference returns null
		// and the later setSummary calls fail.
		resiAccount = screen.findPreference(PREFS_RESI_ACCOUNT);
		resiPasswd = screen.findPreference(PREFS_RESI_PASSWD);
		resiUser = screen.findPreference(PREFS_RESI_USERNAME);
		resiUriTemplate = screen.findPreference(PREFS_RESI_URI_TEMPLATE);
		resiUriUsers = screen.findPreference(PREFS_RESI_URI_BY_USERS);
		resiUriFi = screen.findPreference(PREFS_RESI_URI_BY_FI);

	}

	@Override
	public void onStart() {
		super.onStart();

		final SharedPreferences prefs = SettingsActivity.GetPreferences(requireActivity());

		// All six run on each start, so edits made while stopped appear.
		setSummaryForResiAccount(prefs);
		setSummaryForResiPasswd(prefs);
		setSummaryForResiUser(prefs);
		setSummaryForResiUriTemplate(prefs);
		setSummaryForResiUsers(prefs);
		setSummaryForResiFi(prefs);

		SharedPreferences nextPrefs = getPreferenceScreen().getSharedPreferences();
		Objects.requireNonNull(nextPrefs);
		nextPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		SharedPreferences nextPrefs = getPreferenceScreen().getSharedPreferences();
		Objects.requireNonNull(nextPrefs);
		nextPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Listener for handling of changed preferences. Main focus is to set summaries of
	 * all preferences in right way.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// The keys are distinct, so at most one branch runs for a change.
		if(PREFS_RESI_ACCOUNT.equals(key)) {

			setSummaryForResiAccount(sharedPreferences);
		}

		if(PREFS_RESI_PASSWD.equals(key)) {

			setSummaryForResiPasswd(sharedPreferences);
		}

		if(PREFS_RESI_USERNAME.equals(key)) {

			setSummaryForResiUser(sharedPreferences);
		}

		if(PREFS_RESI_URI_TEMPLATE.equals(key)) {

			setSummaryForResiUriTemplate(sharedPreferences);
		}

		if(PREFS_RESI_URI_BY_USERS.equals(key)) {

			setSummaryForResiUsers(sharedPreferences);
		}

		if(PREFS_RESI_URI_BY_FI.equals(key)) {

			setSummaryForResiFi(sharedPreferences);
		}
	}

	private void setSummaryForResiUriTemplate(final SharedPreferences prefs) {

		// Falls back to the template hint while no value is stored.
		setSummary(prefs, PREFS_RESI_URI_TEMPLATE, R.string.prefs_resi_connection_uri_template_sum, resiUriTemplate);
	}

	private void setSummaryForResiAccount(final SharedPreferences prefs) {

		setSummary(prefs, PREFS_RESI_ACCOUNT, R.string.prefs_resi_account_sum, resiAccount);
	}

	private void setSummaryForResiUser(final SharedPreferences prefs) {

		setSummary(prefs, PREFS_RESI_USERNAME, R.string.prefs_resi_user_sum, resiUser);
	}

	private void setSummaryForResiUsers(final SharedPreferences prefs) {

		setSummary(prefs, PREFS_RESI_URI_BY_USERS, R.string.prefs_resi_by_users_uri_sum, resiUriUsers);
	}

	private void setSummaryForResiFi(final SharedPreferences prefs) {

		setSummary(prefs, PREFS_RESI_URI_BY_FI, R.string.prefs_resi_by_fi_uri_sum, resiUriFi);
	}

	private void setSummaryForResiPasswd(final SharedPreferences prefs) {

		// Read only to test for presence.
		String s = prefs.getString(PREFS_RESI_PASSWD, null);

		final Resources res = getResources();

		if(s == null) {
			// Unset password shows the hint text instead of a mask.
			resiPasswd.setSummary(res.getString(R.string.prefs_resi_passwd_sum));
			return;
		}

		// The same six-character mask for any stored value, so neither the text nor its length
		// appears.
		resiPasswd.setSummary("******");
	}

}
