/*
 * Hosts the settings screens in one pane or two, depending on the inflated layout, and offers
 * static access to the app's shared preferences file. It starts with a HeaderFragment and swaps in
 * the fragment named by a tapped preference. It also keeps the activity title in step: set on each
 * swap, saved across recreation, and reset when the back stack empties.
 */
package de.CalmeTro.android.resisync.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import de.CalmeTro.android.resisync.R;

import java.util.Objects;

public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {


    private static final String TITLE_TAG = "settingsActivityTitle";

    /**
     * True when the layout has a headers container, meaning headers and details show side by side.
     */
    private boolean haveMasterDetail;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        haveMasterDetail = findViewById(R.id.headers) != null;


        // On recreation the fragment manager restores the fragments itself, so only the title
        // needs restoring.
        if (savedInstanceState == null) {
            int containerView = haveMasterDetail ?  R.id.headers : R.id.settings;

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(containerView, new HeaderFragment())
                    .commit();
        } else {
            setTitle(savedInstanceState.getCharSequence(TITLE_TAG));
        }

        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                setTitle(R.string.title_activity_settings);
            }
        });

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save current activity title so we can set it again after a configuration change
        outState.putCharSequence(TITLE_TAG, getTitle());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up first pops a pushed settings screen; only with an empty back stack does it fall
        // through to normal up navigation.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }

        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onPreferenceStartFragment(final PreferenceFragmentCompat caller, final Preference pref) {
        // Instantiate the new Fragment
        final Bundle args = pref.getExtras();
        // Throws if the tapped preference names no fragment class.
        final String fragmentClassName = Objects.requireNonNull(pref.getFragment());
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                fragmentClassName);
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);

        int containerView = haveMasterDetail ?  R.id.settings : R.id.settings;

        // Replace the existing Fragment with the new Fragment
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerView, fragment);

        // Only in single-pane mode does a detail screen go on the back stack, so Back and Up
        // return to the headers.
        if (!haveMasterDetail) {
            transaction.addToBackStack(null);
        }

        transaction.commit();


        setTitle(pref.getTitle());

        return true;
    }

    public  static SharedPreferences GetPreferences(final Context context) {

        // Same file name as the library's default preferences: the package name plus _preferences.
        final String name = context.getPackageName() + "_preferences";

        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);

    }

    public static void setDefaultValues(final Context context) {

        final String sharedPreferencesName = context.getApplicationContext().getPackageName()  +"_preferences";

        // With readAgain false, the defaults from prefs_cal are written only the first time, so
        // later calls leave user changes alone.
        PreferenceManager.setDefaultValues(context.getApplicationContext(), sharedPreferencesName, Context.MODE_MULTI_PROCESS, R.xml.prefs_cal, false );
    }
}
