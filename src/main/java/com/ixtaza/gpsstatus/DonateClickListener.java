/*
 * Handles a click on a settings entry by starting DonateActivity from the stored context, and
 * returns true so the click counts as handled.
 */
package com.ixtaza.gpsstatus;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the donation screen.
 */
public class DonateClickListener implements Preference.OnPreferenceClickListener {

	private final Context context;

	public DonateClickListener(Context context) {
		this.context = context;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		context.startActivity(new Intent(context, DonateActivity.class));
		return true;
	}
}
