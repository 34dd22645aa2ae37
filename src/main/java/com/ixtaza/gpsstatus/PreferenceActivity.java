/*
 * Builds the settings screen from the preferences XML and turns on the action bar's up navigation.
 * The font color list shows its current label as its summary, and listeners handle font color
 * changes and clicks on the rate and donate entries. updateSummary maps a chosen value back to its
 * label.
 */
package com.ixtaza.gpsstatus;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Activity for managing settings
 * 
 */
public class PreferenceActivity extends SherlockPreferenceActivity {
	/**
	 * Uses GpsStatusActivity's class name, so messages are logged under that activity's tag.
	 */
	private static final String logTag = GpsStatusActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(logTag, "Creating " + logTag + " Activity");
		addPreferencesFromResource(R.xml.preferences);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Update Font Color Preference summary text
		ListPreference prefFgColor = (ListPreference) findPreference("fgColor");
		prefFgColor.setSummary(prefFgColor.getEntry());

		// Set change listener to modify Font Color summary when changed
		prefFgColor.setOnPreferenceChangeListener(new FgColorChangeListener(this));

		Preference ratePreference = findPreference("rate");
		ratePreference.setOnPreferenceClickListener(new RateClickListener(
				this));

		Preference donatePreference = findPreference("donate");
		donatePreference.setOnPreferenceClickListener(new DonateClickListener(
				this));

	}

	/**
	 * Scans the values and sets the summary to the label at the matching index. For example,
	 * values {"1","2"} with labels {"White","Red"} and sequence "2" give "Red". If nothing
	 * matches, the summary stays unchanged.
	 */
	final void updateSummary(ListPreference listPreference, CharSequence sequence) {
		CharSequence[] entries = listPreference.getEntries();
		CharSequence[] entryValues = listPreference.getEntryValues();
		for (int i = 0; i < entries.length; i++) {
			if (entryValues[i].equals(sequence)) {
				listPreference.setSummary(entries[i]);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up button acts like back. Any other item returns false, leaving it unhandled
			// here.
			case android.R.id.home:
				this.onBackPressed();
				return true;
			default:
				return false;
		}		
	}

}
