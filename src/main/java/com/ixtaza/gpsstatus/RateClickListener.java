package com.ixtaza.gpsstatus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.Log;

/**
 * Opens the app's own page in the store, where it can be rated.
 */
public class RateClickListener implements Preference.OnPreferenceClickListener {

	/**
	 * Log lines appear under the main activity's class name, not this class's.
	 */
	private static final String TAG = GpsStatusActivity.class.getName();

	private final Context context;

	public RateClickListener(Context context) {
		this.context = context;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + context.getPackageName())));
		} catch (ActivityNotFoundException e) {
			Log.i(TAG, "Store not accessible.");
		}
		return true;
	}
}
