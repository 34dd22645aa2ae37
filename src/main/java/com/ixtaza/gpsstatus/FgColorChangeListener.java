package com.ixtaza.gpsstatus;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Shows the chosen font colour's label as the summary of the fgColor preference, and lets the
 * new value be stored.
 */
public class FgColorChangeListener implements Preference.OnPreferenceChangeListener {

	private final PreferenceActivity activity;

	public FgColorChangeListener(PreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		activity.updateSummary((ListPreference) preference, (CharSequence) newValue);
		return true;
	}
}
