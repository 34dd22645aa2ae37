/*
 * Walks the settings screen end to end. It opens settings from the main activity's menu and
 * replays that Intent into a new PreferenceActivity. It then picks a new foreground colour through
 * the list dialog and checks it in the summary, the default shared preferences and the text
 * colours of newly built screens. Finally it clicks the next two rows and the home item. Rows are
 * clicked by position 0, 1 and 2, so reordering the settings screen changes which row each step
 * hits.
 */
package com.ixtaza.gpsstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    @Test
    public void settingsScreenChangesColourRatesDonatesAndGoesUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GpsStatusActivity main = Robolectric.buildActivity(GpsStatusActivity.class).setup().get();
        shadowOf(main).clickMenuItem(2);
        // Robolectric records started activities instead of running them, so the settings Intent
        // is taken from the main activity and built by hand.
        Intent settings = shadowOf(main).getNextStartedActivity();
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class, settings).setup().get();

        ListPreference fgColor = (ListPreference) activity.findPreference("fgColor");
        assertEquals("Blue", fgColor.getSummary());
        ListView list = activity.getListView();
        list.performItemClick(null, 0, 0);
        // Idling runs pending main-looper work, so the choice dialog exists before getLatestDialog
        // fetches it.
        shadowOf(app.getMainLooper()).idle();
        // Entry 1 of the colour list is the one whose summary reads Orange.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Orange", fgColor.getSummary());
        assertEquals("Orange", PreferenceManager.getDefaultSharedPreferences(app).getString("fgColor", null));
        // A new main activity is built so the check covers a screen set up after the change.
        GpsStatusActivity recoloured = Robolectric.buildActivity(GpsStatusActivity.class).setup().get();
        assertEquals(app.getColor(R.color.orange),
                ((TextView) recoloured.findViewById(R.id.gps_on)).getCurrentTextColor());

        // Row 1 opens this package's store page through a market URI.
        list.performItemClick(null, 1, 1);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.ixtaza.gpsstatus", rate.getDataString());

        list.performItemClick(null, 2, 2);
        Intent donate = shadowOf(activity).getNextStartedActivity();
        assertEquals(DonateActivity.class.getName(), donate.getComponent().getClassName());
        // The donate screen built from that Intent must also show the chosen colour.
        DonateActivity donateActivity = Robolectric.buildActivity(DonateActivity.class, donate).setup().get();
        assertEquals(app.getColor(R.color.orange),
                ((TextView) donateActivity.findViewById(R.id.donate_premium)).getCurrentTextColor());

        // The up item finishes the settings screen instead of starting another one.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
