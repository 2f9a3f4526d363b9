package com.mimeno.zensweeper;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The settings screen, opened from the game's menu. The game reads what it writes when its screen
 * resumes, and the field size and difficulty when a new game starts.
 */
public class PrefsGameActivity extends AdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocaleAndTitle(this, R.string.settings);
        setHomeUpEnabled(true);
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
    }

    public static class PrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs);
            findPreference("privacy").setOnPreferenceClickListener(preference -> {
                AdActivity.showPrivacyOptions(getActivity());
                return true;
            });
        }
    }
}
