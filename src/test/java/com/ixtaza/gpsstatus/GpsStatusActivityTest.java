/*
 * Robolectric tests of the main GPS screen. The location manager is driven through a shadow that
 * simulates NMEA sentences, locations, satellite status and extra commands, and the clock is moved
 * to reach timed behaviour. Each test builds the activity through create or start, feeds events,
 * then drains the main looper with idle before reading the text, visibility or enabled state of
 * views. The cases cover the permission flow, provider on and off, value formatting and unit
 * cycling kept across restarts, the no-fix hint, magnetic field averaging, aiding-data commands
 * with their two-hour limit and network check, sharing, settings and font colour.
 */
package com.ixtaza.gpsstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtaza.gpsstatus.host.ShadowGpsLocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;

/**
 * The app's classes are instrumented so that their clock is the host's, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixtaza.gpsstatus")
public class GpsStatusActivityTest {

    /**
     * The geoid separation field is 45.0 m, so with the location's altitude of 120 m the screen
     * shows 120 − 45 = 75 m.
     */
    private static final String GGA = "$GPGGA,123519,3352.128,S,15112.558,E,1,08,0.9,120.0,M,45.0,M,,*47";

    private long now;
    private Application app;
    private LocationManager locationManager;
    private ActivityController<GpsStatusActivity> controller;
    private GpsStatusActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        now = Instant.now().toEpochMilli();
        // Pins the device clock to the host's current time, so times the app stores, such as
        // LastXtraTime, can be compared with now.
        SystemClock.setCurrentTimeMillis(now);
    }

    private void start() {
        // With the grant in place before create, the activity starts GPS directly, without going
        // through the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        create();
    }

    private void restart() {
        // Tears the activity down fully and builds a new one, so only what the app persisted
        // carries over.
        controller.pause().stop().destroy();
        create();
    }

    private void create() {
        controller = Robolectric.buildActivity(GpsStatusActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(app.getMainLooper()).idle();
    }

    private ShadowGpsLocationManager device() {
        // The cast works only when the location manager's shadow is ShadowGpsLocationManager,
        // which supplies the simulate and extra-command methods.
        return (ShadowGpsLocationManager) Shadow.extract(locationManager);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view and returns its text. */
    private String tap(int id) {
        activity.findViewById(id).performClick();
        return text(id);
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Location location() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-33.8688);
        location.setLongitude(151.2093);
        location.setAltitude(120);
        location.setAccuracy(5);
        location.setSpeed(10);
        location.setTime(1700000000000L);
        return location;
    }

    private void fix() {
        fix(GGA);
    }

    /** The NMEA sentence, then the location. */
    private void fix(String sentence) {
        // The sentence goes first so its geoid height is known when the location arrives.
        device().simulateNmeaMessage(sentence, 0);
        device().simulateLocation(location());
        idle();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the mobile network's state to connected or disconnected, which the app's
        // connectivity checks then read.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private int orientationOfContent() {
        ScrollView root = (ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((LinearLayout) root.getChildAt(0)).getOrientation();
    }

    @Test
    public void opensAndStartsAdsAndGpsOnceLocationIsGranted() {
        // Plain create without a grant, so the activity must ask for fine location itself.
        create();
        assertEquals(LinearLayout.VERTICAL, orientationOfContent());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The log tags show which startup work ran: one tag has entries before the permission is
        // granted, and the other only after it.
        assertFalse(ShadowLog.getLogsForTag("Fabric").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Calldorado").isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the grant as a permission result, after which the remaining startup runs and a
        // fix is displayed.
        activity.onRequestPermissionsResult(17, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(ShadowLog.getLogsForTag("Calldorado").isEmpty());
        fix();
        assertTrue(visible(R.id.latitude));
    }

    @Test
    @Config(qualifiers = "land")
    public void opensTheLandscapeLayoutInLandscape() {
        start();
        assertEquals(LinearLayout.HORIZONTAL, orientationOfContent());
    }

    @Test
    public void gpsLineShowsOnOffAndOpensLocationSettings() {
        start();
        assertEquals("On", text(R.id.gps_on));
        assertTrue(visible(R.id.progressBar));
        assertFalse(visible(R.id.toggleGps));

        // Disabling the provider must switch the line to Off, hide the searching progress bar and
        // show the toggle that opens location settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals("Off", text(R.id.gps_on));
        assertFalse(visible(R.id.progressBar));
        activity.findViewById(R.id.toggleGps).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutGpsProviderEverythingGpsIsNotAvailable() {
        // The provider is removed before start, so the activity must disable the reset and
        // download buttons.
        shadowOf(locationManager).removeProvider(LocationManager.GPS_PROVIDER);
        start();
        assertEquals("Not available", text(R.id.gps_on));
        assertEquals(View.GONE, activity.findViewById(R.id.toggleGps).getVisibility());
        assertFalse(activity.findViewById(R.id.buttonReset).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonDownload).isEnabled());
    }

    @Test
    public void fixShowsPositionAltitudeAccuracySpeedTimesAndSatellites() {
        start();
        // A time to first fix of 34567 ms is shown in whole seconds, truncated to 34 s.
        device().simulateGnssStatusFirstFix(34567);
        // The sixth argument is usedInFix: satellites 1 and 2 are used and satellite 3 is not,
        // which gives 2 used out of 3 seen.
        device().simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 40, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 35, 30, 180, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 20, 10, 270, true, true, false, false, 0, false, 0)
                .build());
        fix();

        // Decimal degrees to four places with a hemisphere letter: -33.8688 shows as 33.8688° S.
        assertEquals("33.8688\u00B0 S", text(R.id.latitude));
        assertEquals("151.2093\u00B0 E", text(R.id.longitude));
        assertEquals("75 m", text(R.id.altitude));
        assertEquals("5 m", text(R.id.error));
        assertEquals("10.0 m/s", text(R.id.speed));
        // The last fix is the location time in the local zone with a lower-case am/pm.
        assertEquals(new SimpleDateFormat("h:mm:ss a").format(1700000000000L).replace("PM", "pm").replace("AM", "am"),
                text(R.id.last_fix));
        assertEquals("34 s", text(R.id.ttff));
        assertEquals("2/3", text(R.id.satellites));
        assertFalse(visible(R.id.progressBar));

        // A sentence sent while paused must not reach the activity.
        controller.pause();
        // This sentence carries a geoid height of 10 m, which would give 110 m if it were applied.
        device().simulateNmeaMessage("$GPGGA,123519,3352.128,S,15112.558,E,1,08,0.9,120.0,M,10.0,M,,*47", 0);
        idle();
        controller.resume();
        assertFalse(visible(R.id.latitudeLayout));
        assertFalse(visible(R.id.ttff));
        device().simulateLocation(location());
        idle();
        // 75 m shows the earlier 45 m geoid height is still in use and the paused sentence was
        // dropped.
        assertEquals("75 m", text(R.id.altitude));
    }

    @Test
    public void geoidHeightFallsToZeroOnABadOrMissingField() {
        start();
        fix();
        // A non-numeric geoid field counts as 0, so the altitude is the raw 120 m.
        fix("$GPGGA,123519,3352.128,S,15112.558,E,1,08,0.9,120.0,M,x,M,,*47");
        assertEquals("120 m", text(R.id.altitude));

        // A good fix first sets the geoid height back to 45, so the effect of the next sentence is
        // visible.
        fix();
        // A sentence cut short before the geoid field also counts as 0.
        fix("$GPGGA,123519,3352.128,S");
        assertEquals("120 m", text(R.id.altitude));
    }

    @Test
    public void unitTapsCycleAndSurviveARestart() {
        start();
        fix();
        // One tap on latitude switches both coordinates to degrees and decimal minutes: 0.8688 ×
        // 60 = 52.128'.
        assertEquals("33\u00B052.128' S", tap(R.id.latitude));
        assertEquals("151\u00B012.558' E", text(R.id.longitude));
        // Tapping longitude advances both coordinates again, to degrees, minutes and seconds:
        // 0.128' × 60 = 7.68".
        activity.findViewById(R.id.longitude).performClick();
        assertEquals("33\u00B052'7.68\" S", text(R.id.latitude));

        // 10 m/s cycles through 36.0 km/h, then 22.4 mph (10 × 2.23694), then 19.4 kn (10 ×
        // 1.94384).
        assertEquals("36.0 km/h", tap(R.id.speed));
        assertEquals("22.4 mph", tap(R.id.speed));
        assertEquals("19.4 kn", tap(R.id.speed));

        // Altitude and accuracy share one unit: 75 m ≈ 246 ft and 5 m ≈ 16 ft.
        assertEquals("246 ft", tap(R.id.altitude));
        assertEquals("16 ft", text(R.id.error));

        // The chosen units must come back after a restart, so they are persisted.
        restart();
        fix();
        assertEquals("33\u00B052'7.68\" S", text(R.id.latitude));
        assertEquals("19.4 kn", text(R.id.speed));
        assertEquals("246 ft", text(R.id.altitude));

        // One more tap on each value wraps it back to its first unit; tapping accuracy also
        // returns altitude to metres.
        assertEquals("33.8688\u00B0 S", tap(R.id.latitude));
        assertEquals("10.0 m/s", tap(R.id.speed));
        activity.findViewById(R.id.error).performClick();
        assertEquals("75 m", text(R.id.altitude));
    }

    @Test
    public void problemHintShowsAfterAMinuteWithoutFix() {
        start();
        // The connectivity broadcast gives the activity a point at which to check again: at 50 s
        // without a fix the hint stays hidden, and at 61 s it shows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(visible(R.id.problem));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(visible(R.id.problem));

        // A fix must hide the hint again.
        fix();
        assertFalse(visible(R.id.problem));
    }

    @Test
    public void magneticFieldShowsMeanOfFiveSamplesAndExpectedStrength() {
        start();
        assertEquals("Not available", text(R.id.magneticField));

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(magnet);
        restart();
        // The five magnitudes 50, 46, 48, 52 and 54 μT average 250 / 5 = 50; without a fix the
        // expected strength shows as a dash.
        sendFiveSamples(sensors, magnet, 1);
        assertEquals("50/- \u03BCT", text(R.id.magneticField));

        fix();
        // With a fix the position is known, so the expected strength must appear as a two-digit
        // value.
        sendFiveSamples(sensors, magnet, 10);
        assertTrue(text(R.id.magneticField), text(R.id.magneticField).matches("50/[1-9][0-9] \u03BCT"));
    }

    /** Five samples 100 ms apart, of strengths 50, 46, 48, 52 and 54 μT. */
    private void sendFiveSamples(SensorManager sensors, Sensor magnet, int firstTick) {
        // Each vector has a whole-number length: √(30² + 40²) = 50, and the others lie on a single
        // axis.
        float[][] samples = {{30, 40, 0}, {0, 0, 46}, {48, 0, 0}, {0, 52, 0}, {0, 0, 54}};
        for (int i = 0; i < samples.length; i++) {
            // Timestamps are in nanoseconds, so a step of 100 000 000 ns puts the samples 100 ms
            // apart.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet)
                    .setValues(samples[i]).setTimestamp((firstTick + i) * 100_000_000L).build());
        }
    }

    @Test
    public void resetButtonDeletesAidingData() {
        start();
        activity.findViewById(R.id.buttonReset).performClick();
        // Reset must send the delete_aiding_data extra command to the GPS provider and confirm it
        // with a toast.
        assertTrue(device().getExtraCommands().contains("gps:delete_aiding_data"));
        assertEquals("GPS XTRA data deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void xtraDownloadRunsAtStartAndOnTheButtonAtMostEveryTwoHoursByItself() {
        start();
        // Start alone issues two commands, XTRA and time injection, and stores the time of the
        // request.
        assertEquals(2, device().getExtraCommands().size());
        assertTrue(device().getExtraCommands().contains("gps:force_xtra_injection"));
        assertTrue(device().getExtraCommands().contains("gps:force_time_injection"));
        assertEquals("GPS XTRA data download requested.", ShadowToast.getTextOfLatestToast());
        assertEquals(now,
                PreferenceManager.getDefaultSharedPreferences(app).getLong("LastXtraTime", 0));

        restart();
        // A restart within two hours adds no automatic download, but the button still forces one,
        // giving 4 commands.
        assertEquals(2, device().getExtraCommands().size());
        activity.findViewById(R.id.buttonDownload).performClick();
        assertEquals(4, device().getExtraCommands().size());

        // After 121 minutes the two-hour limit has passed, so the next start downloads again and
        // the count reaches 6.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(121));
        restart();
        assertEquals(6, device().getExtraCommands().size());
    }

    @Test
    public void withoutNetworkDownloadIsRefusedUntilConnectivityReturns() {
        setNetwork(false);
        start();
        // Without network, start must send no commands, warn with a toast, disable download and
        // show the tip.
        assertTrue(device().getExtraCommands().isEmpty());
        assertEquals("No network connection available.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.buttonDownload).isEnabled());
        assertTrue(visible(R.id.tip));

        setNetwork(true);
        // The connectivity broadcast brings the recovered network to the activity, which must
        // re-enable download and hide the tip.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(activity.findViewById(R.id.buttonDownload).isEnabled());
        assertFalse(visible(R.id.tip));
    }

    @Test
    public void shareIsEnabledByAFixAndSendsPositionWithMapLink() {
        start();
        // Menu item 0 is share; it stays disabled until a fix arrives, so the menu is built again
        // after the fix.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(0).isEnabled());
        fix();
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(0).isEnabled());

        shadowOf(activity).clickMenuItem(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("33.8688\u00B0 S, 151.2093\u00B0 E"));
        // The map link carries the raw signed coordinates to six decimals.
        assertTrue(shared, shared.contains("https://maps.google.com/?q=-33.868800,151.209300"));
    }

    @Test
    public void settingsMenuOpensTheSettingsScreen() {
        start();
        // Menu item 2 must open the settings activity.
        shadowOf(activity).clickMenuItem(2);
        assertEquals(PreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void valuesTakeTheFontColourFromSettings() {
        // The colour is written before start because the activity reads it when created; it must
        // apply to value fields and to the GPS status line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fgColor", "Yellow").commit();
        start();
        fix();
        int yellow = app.getColor(R.color.yellow);
        assertEquals(yellow, ((TextView) activity.findViewById(R.id.latitude)).getCurrentTextColor());
        assertEquals(yellow, ((TextView) activity.findViewById(R.id.gps_on)).getCurrentTextColor());
    }
}
