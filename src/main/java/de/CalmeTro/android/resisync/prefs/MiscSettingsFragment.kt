package de.CalmeTro.android.resisync.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import de.CalmeTro.android.resisync.R

class MiscSettingsFragment : AbstractSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
  companion object { const val PREFS_MISC_DELETE_OLD_LOGS = "delete_old_logfiles" }

  private var deleteOldLogs: ListPreference? = null

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    addPreferencesFromResource(R.xml.prefs_misc)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // This runs after super.onCreate, which has already called onCreatePreferences, so the screen
    // is populated.
    deleteOldLogs = preferenceScreen.findPreference(PREFS_MISC_DELETE_OLD_LOGS)
  }

  override fun onStart() {
    super.onStart()

    val p = SettingsActivity.GetPreferences(requireActivity())

    // Changes made while the fragment was stopped reach no listener, so the summary is rebuilt
    // from stored values on every start.
    setSummaryForDeleteOldLogs(p)

    preferenceScreen.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
  }

  override fun onStop() {
    super.onStop()
    // Unregistering here pairs with the registration in onStart, so updates arrive only while the
    // fragment is visible.
    preferenceScreen.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
  }

  /**
   * Called when a shared preference is changed, added, or removed. This
   * may be called even if a preference is set to its existing value.
   * @param prefs The [SharedPreferences] that received the change.
   * @param key   The key of the preference that was changed, added, or removed.
   */
  override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
    // Other keys are ignored.
    when (key) {
      PREFS_MISC_DELETE_OLD_LOGS -> setSummaryForDeleteOldLogs(prefs)
    }
  }

  private fun setSummaryForDeleteOldLogs(prefs: SharedPreferences) {
    setSummaryForList(
      prefs,
      PREFS_MISC_DELETE_OLD_LOGS,
      R.string.prefs_misc_delete_old_logs_sum,
      deleteOldLogs,
      R.array.delete_old_logs,
      R.array.delete_old_logs_values
    )
  }
}
