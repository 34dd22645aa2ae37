/*
 * Shows a live GPS status screen: whether the GPS provider is on, the current fix (position,
 * altitude, accuracy, speed, fix time, time to first fix), satellites used versus seen, and
 * measured versus expected magnetic field strength. onResume registers the sensor, GPS and
 * connectivity listeners through gpsSetup and registerReceiver, and onPause removes them again.
 * Most listeners only store values into the shared m-fields and then call displayTexts, which is
 * the one place that turns that state into view text and visibility. Tapping a value cycles its
 * unit, and the unit choices persist in default shared preferences. Buttons clear or re-inject the
 * GPS provider's assistance data.
 */
package com.ixtaza.gpsstatus;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calldorado.Calldorado;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the SensorEventListener, so magnetometer events arrive directly in
 * onSensorChanged.
 */
public class GpsStatusActivity extends AppCompatActivity implements SensorEventListener {

    private static final String TAG = GpsStatusActivity.class.getName();

    /**
     * Minimum gap between accepted magnetometer samples, in nanoseconds like
     * SensorEvent.timestamp: 50 * 1000 * 1000 ns is 50 ms, so at most about 20 samples per second
     * are summed.
     */
    private static final int SENSOR_INTERVAL = 50 * 1000 * 1000;

    private LocationManager mLocationManager;
    private ConnectivityManager mConnectivityManager;

    private SensorManager mSensorManager;
    private Sensor mMagnet;
    private Sensor mOrientation;

    /**
     * Latest fix from onLocationChanged; expectedMagneticFieldStrength prefers it over any
     * last-known location.
     */
    private Location mLocation;
    private double mLatitude, mLongitude;
    private float mError;
    private float mSpeed;
    /**
     * Fix time in epoch milliseconds from Location.getTime, formatted as a clock time in
     * displayTexts.
     */
    private long mLastFixTime;
    private double mAltitude;
    /**
     * Milliseconds reported by the GPS status listener on first fix, shown as whole seconds.
     */
    private long mTimeToFirstFix;
    /**
     * Geoid separation parsed from NMEA GGA sentences and subtracted from the GPS altitude before
     * display; reset to 0 whenever a sentence can't be parsed.
     */
    private double mGeoidHeight;
    /**
     * Set on each resume; after 60 s with GPS on and no fix, displayTexts shows the problem hint.
     */
    private long mTimeStarted;
    /**
     * Satellites as "used/total", reset to "-/-" on each resume until a satellite status event
     * arrives.
     */
    private String mNumSatellites;

    /**
     * View references are looked up lazily in displayTexts on first use and then reused.
     */
    TextView mLatitudeText;
    TextView mLongitudeText;
    TextView mAltitudeText;
    TextView mErrorText;
    TextView mSpeedText;
    TextView mLastFixText;
    TextView mSatellitesText;
    TextView mTtffText;
    TextView mMagFieldText;
    TextView mProblemText;

    LinearLayout mLatitudeLayout;
    LinearLayout mLongitudeLayout;
    LinearLayout mAltitudeLayout;
    LinearLayout mErrorLayout;
    LinearLayout mSpeedLayout;
    LinearLayout mLastFixLayout;
    LinearLayout mSatellitesLayout;
    LinearLayout mTtffLayout;

    /**
     * Timestamp of the last accepted magnetometer sample; starts at 0, so the first event always
     * passes the interval check.
     */
    private long mLastTimeStamp;

    /**
     * Index into sSpeedNames (0..3), advanced by tapping the speed and saved under UNIT_SPEED in
     * onPause.
     */
    private int mCurrentSpeedUnit = 0;
    /**
     * Index into sLengthNames (0..1), shared by altitude and accuracy.
     */
    private int mCurrentLengthUnit = 0;
    private static final String UNIT_SPEED = "UnitSpeed";
    private static final String UNIT_LENGTH = "UnitLength";

    /**
     * Passed straight to Location.convert as its output format: 0 decimal degrees, 1 degrees and
     * minutes, 2 degrees, minutes and seconds.
     */
    private int mCurrentLocationUnit = 0;

    /**
     * Cleared when requesting GPS updates throws IllegalArgumentException; nothing sets it back,
     * and while false the GPS controls show as not available.
     */
    private boolean mHasGps = true;
    /**
     * True after the first location since the last pause; gates the coordinate rows and the Share
     * menu item.
     */
    private boolean mGotFix = false;

    private static final int MENU_ITEM_SHARE = 0;
    private static final int MENU_ITEM_DONATE = 1;
    private static final int MENU_ITEM_SETTINGS = 2;
    private static final int MENU_GROUP_SECONDARY = 1;

    /**
     * Factors multiply meters per second: 10 m/s shows as 36.0 km/h, 22.4 mph or 19.4 kn. The name
     * array fixes the tap cycle order, and each name must be a key of the map.
     */
    private static final Map<String, Float> sSpeedUnits;
    private static final String[] sSpeedNames;

    static {
        Map<String, Float> aMap = new HashMap<String, Float>();
        aMap.put("m/s", 1f);
        aMap.put("km/h", 3.6f);
        aMap.put("mph", 2.23694f);
        aMap.put("kn", 1.94384f);
        sSpeedUnits = Collections.unmodifiableMap(aMap);
        sSpeedNames = new String[]{"m/s", "km/h", "mph", "kn"};
    }

    /**
     * Factors multiply meters: 100 m shows as 328 ft.
     */
    private static final Map<String, Float> sLengthUnits;
    private static final String[] sLengthNames;

    static {
        Map<String, Float> aMap = new HashMap<String, Float>();
        aMap.put("m", 1f);
        aMap.put("ft", 3.28084f);
        sLengthUnits = Collections.unmodifiableMap(aMap);
        sLengthNames = new String[]{"m", "ft"};
    }

    private static final String UNIT_LOCATION = "UnitLocation";
    /**
     * Number of Location.convert formats the coordinate taps cycle through.
     */
    private static final int sLocationUnitNum = 3;

    /**
     * Preference key holding the epoch milliseconds of the last assistance-data injection that
     * went through.
     */
    private static final String LAST_XTRA_TIME = "LastXtraTime";

    /**
     * Cached field model for the location first used; reset on first fix so it is rebuilt from the
     * new position.
     */
    private GeomagneticField mGeoField;
    /**
     * Expected strength in μT, rounded; 0 means unknown and is shown as "-".
     */
    private long mExpectedMagField;
    /**
     * Mean measured strength in μT over the last batch of sSteps samples.
     */
    private long mMagField;

    /**
     * Holds the unit indices, the last injection time and the "fgColor" choice read by
     * setTextColors.
     */
    SharedPreferences mPreferences;

    private void initializeCalldorado() {
        Calldorado.startCalldorado(this);
    }

    /**
     * Sets up the layout for the current orientation, the system services, the tap handlers and
     * the stored unit choices; location listeners are registered later, in onResume through
     * gpsSetup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        // Before Android M there is no runtime permission request, so the library starts here
        // unconditionally; otherwise starting it waits for the permission checks below and in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initializeCalldorado();
        }

        mPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        // Both layouts must provide every view id looked up in this class, since no lookup depends
        // on the orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.main_landscape);
        } else {
            setContentView(R.layout.main);
        }

        // Keeps the display awake while this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
        }
        // Acquire a reference to the system Location Manager
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Connectivity Manager
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // mMagnet may be null on devices without a magnetometer; registration and display both
        // check it first.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mMagnet = mSensorManager.getDefaultSensor(
                Sensor.TYPE_MAGNETIC_FIELD);
        mOrientation = mSensorManager.getDefaultSensor(
                Sensor.TYPE_ORIENTATION);

        // Opens the system location settings; displayTexts hides this link once GPS is on.
        TextView toggleGps = (TextView) findViewById(R.id.toggleGps);
        toggleGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    Log.i(TAG, "Location Settings not accesible.");
                }
            }
        });

        // Restores the indices saved in onPause; the defaults of 0 mean m/s, meters and decimal
        // degrees.
        mCurrentSpeedUnit = mPreferences.getInt(UNIT_SPEED, 0);
        mCurrentLengthUnit = mPreferences.getInt(UNIT_LENGTH, 0);
        mCurrentLocationUnit = mPreferences.getInt(UNIT_LOCATION, 0);

        TextView speed = (TextView) findViewById(R.id.speed);
        speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap advances and wraps, so from kn (3) the next tap gives (3 + 1) % 4 = 0,
                // m/s.
                mCurrentSpeedUnit = (mCurrentSpeedUnit + 1) % sSpeedNames.length;
                displayTexts();
            }
        });

        TextView error = (TextView) findViewById(R.id.error);
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accuracy and altitude share one length unit, so tapping either switches both.
                mCurrentLengthUnit = (mCurrentLengthUnit + 1) % sLengthNames.length;
                displayTexts();
            }
        });

        TextView altitude = (TextView) findViewById(R.id.altitude);
        altitude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentLengthUnit = (mCurrentLengthUnit + 1) % sLengthNames.length;
                displayTexts();
            }
        });

        TextView latitude = (TextView) findViewById(R.id.latitude);
        latitude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Latitude and longitude share one format; from seconds (2) a tap wraps back to
                // decimal degrees (0).
                mCurrentLocationUnit = (mCurrentLocationUnit + 1) % sLocationUnitNum;
                displayTexts();
            }
        });
        TextView longitude = (TextView) findViewById(R.id.longitude);
        longitude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentLocationUnit = (mCurrentLocationUnit + 1) % sLocationUnitNum;
                displayTexts();
            }
        });

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        boolean hasGpsPermission = false;
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            hasGpsPermission = true;
        }

        // Without fine location the system dialog is shown; a grant comes back through
        // onRequestPermissionsResult, which calls gpsSetup.
        if (!hasGpsPermission) {
            requestPermission();
        } else {
            Calldorado.startCalldorado(this);
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 17;

    private void requestPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    }

    /**
     * Undoes what onResume registered and saves the unit choices. GPS listeners are removed only
     * with permission, matching gpsSetup, which registers them only then.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mMagnet != null) {
            mSensorManager.unregisterListener(this);
        }
        // Pairs with registerReceiver in onResume; unregistering a receiver that isn't registered
        // throws IllegalArgumentException.
        unregisterReceiver(mBroadcastReceiver);

        // Check the Fine Location Permission granted
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        boolean hasGpsPermission = false;
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            hasGpsPermission = true;
        }

        // Remove the listeners you registered
        if (mHasGps && hasGpsPermission) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager.removeGpsStatusListener(mGpsListener);
            mLocationManager.removeNmeaListener(mNmeaListener);
        }
        // Makes the next resume hide the fix rows until a fresh fix arrives.
        mGotFix = false;

        Editor editor = mPreferences.edit();
        editor.putInt(UNIT_SPEED, mCurrentSpeedUnit);
        editor.putInt(UNIT_LENGTH, mCurrentLengthUnit);
        editor.putInt(UNIT_LOCATION, mCurrentLocationUnit);
        // commit writes synchronously, so the choices are stored before the activity can be
        // stopped.
        editor.commit();
    }

    /**
     * Order matters: counters are reset before gpsSetup starts delivering events, and displayTexts
     * runs last so the first redraw sees the reset state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mMagnet != null) {
            mSensorManager.registerListener(this, mMagnet,
                    SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mOrientation,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        mNumSatellites = "-/-";
        mTimeStarted = System.currentTimeMillis();

        // Does nothing without permission; the request below brings it back through
        // onRequestPermissionsResult once granted.
        gpsSetup();
        // Check the Fine Location Permission granted
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        boolean hasGpsPermission = false;
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            hasGpsPermission = true;
        }

        if (!hasGpsPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

        // Connectivity changes redraw the screen so the download button and tip follow the network
        // state.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mBroadcastReceiver, filter);

        displayTexts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays disabled until a fix; displayTexts invalidates the menu on each redraw, so
        // this is rebuilt with the current mGotFix.
        MenuItem mi = menu.add(MENU_GROUP_SECONDARY, MENU_ITEM_SHARE, 0, R.string.options_share)
                .setEnabled(mGotFix);
        MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);

        mi = menu.add(MENU_GROUP_SECONDARY, MENU_ITEM_SETTINGS, 2, R.string.settings);
        MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);

        return true;
    }

    /**
     * Returning false for other ids leaves them to default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ITEM_SHARE) {
            shareLocation();
            return true;
        } else if (item.getItemId() == MENU_ITEM_SETTINGS) {
            startActivity(new Intent(this, PreferenceActivity.class));
            return true;
        }
        return false;
    }

    /**
     * On a grant, starts the library and registers the GPS listeners at once, because the gpsSetup
     * call in onResume ran before permission existed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializeCalldorado();
                    gpsSetup();
                }
                return;
            }
        }
    }

    /**
     * Registers the location, GPS status and NMEA listeners when fine location is granted, then
     * triggers assistance-data injection if the last one was more than two hours ago. Called from
     * onResume and after a permission grant.
     */
    private void gpsSetup() {
        // Check the Fine Location Permission granted
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        boolean hasGpsPermission = false;
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            hasGpsPermission = true;
        }

        if (hasGpsPermission) {
            // Register the listener with the Location Manager to receive location updates
            try {
                // Zero minimum time and distance, so every fix the provider produces is delivered.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                mLocationManager.addGpsStatusListener(mGpsListener);
                mLocationManager.addNmeaListener(mNmeaListener);
            } catch (IllegalArgumentException ex) {
                // requestLocationUpdates throws this when the GPS provider doesn't exist on the
                // device.
                mHasGps = false;
            }
        }

        if (mHasGps && hasGpsPermission) {
            long lastTime = mPreferences.getLong(LAST_XTRA_TIME, 0);
            // 120 * 60 * 1000 is 7,200,000 ms, two hours; the stored time defaults to 0, so the
            // first launch with permission always tries a download.
            if (System.currentTimeMillis() - lastTime > 120 * 60 * 1000) {
                downloadGPSXtra();
            }
        }
    }

    /**
     * Builds share text from the coordinates as shown in the current format, plus a map query
     * built from the raw decimal degrees.
     */
    private void shareLocation() {
        String s = getString(R.string.share_location) + " " + mLatitudeText.getText() + ", " + mLongitudeText.getText();
        // Locale.US forces a dot decimal and six places, e.g. 48.858370,2.294481, so the query
        // stays valid under comma-decimal locales.
        s += "\n" + getString(R.string.share_map) + " https://maps.google.com/?q=" +
                String.format(Locale.US, "%.6f", mLatitude) + "," + String.format(Locale.US, "%.6f", mLongitude);
        s += "\n" + getString(R.string.share_by) + " - https://app.example/get";

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, s);
        sendIntent.setType("text/plain");
        // Lets the user pick the receiving app, with no chooser title.
        startActivity(Intent.createChooser(sendIntent, null));
    }

    /**
     * Rebuilds the whole screen from the fields; called by the location, status and sensor
     * listeners, the tap handlers, the receiver and onResume.
     */
    private void displayTexts() {
        boolean gpsIsOn = false;
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Without a GPS provider, the status reads not available and the toggle and progress bar
        // are removed.
        if (mHasGps) {
            gpsIsOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            ((TextView) findViewById(R.id.gps_on)).setText(gpsIsOn ? R.string.on : R.string.off);
            TextView toggleGps = (TextView) findViewById(R.id.toggleGps);
            toggleGps.setVisibility(gpsIsOn ? View.INVISIBLE : View.VISIBLE);
            progressBar.setVisibility(gpsIsOn ? View.VISIBLE : View.GONE);
        } else {
            ((TextView) findViewById(R.id.gps_on)).setText(R.string.not_available);
            ((TextView) findViewById(R.id.toggleGps)).setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        // Each view is found once and then reused, which holds only while this activity instance
        // keeps its layout.
        if (mLatitudeText == null) {
            mLatitudeText = (TextView) findViewById(R.id.latitude);
        }
        if (mLongitudeText == null) {
            mLongitudeText = (TextView) findViewById(R.id.longitude);
        }
        if (mAltitudeText == null) {
            mAltitudeText = (TextView) findViewById(R.id.altitude);
        }
        if (mErrorText == null) {
            mErrorText = (TextView) findViewById(R.id.error);
        }
        if (mSpeedText == null) {
            mSpeedText = (TextView) findViewById(R.id.speed);
        }
        if (mLastFixText == null) {
            mLastFixText = (TextView) findViewById(R.id.last_fix);
        }
        if (mSatellitesText == null) {
            mSatellitesText = (TextView) findViewById(R.id.satellites);
        }
        if (mTtffText == null) {
            mTtffText = (TextView) findViewById(R.id.ttff);
        }
        if (mProblemText == null) {
            mProblemText = (TextView) findViewById(R.id.problem);
        }

        // Colors are reapplied on every redraw, so a color changed in settings appears when
        // onResume redraws.
        setTextColors(mLatitudeText, mLongitudeText, mAltitudeText, mErrorText, mSpeedText,
                mLastFixText, mSatellitesText, mTtffText,
                (TextView) findViewById(R.id.gps_on), (TextView) findViewById(R.id.magneticField));

        if (mLatitudeLayout == null) {
            mLatitudeLayout = (LinearLayout) findViewById(R.id.latitudeLayout);
        }
        if (mLongitudeLayout == null) {
            mLongitudeLayout = (LinearLayout) findViewById(R.id.longitudeLayout);
        }
        if (mAltitudeLayout == null) {
            mAltitudeLayout = (LinearLayout) findViewById(R.id.altitudeLayout);
        }
        if (mErrorLayout == null) {
            mErrorLayout = (LinearLayout) findViewById(R.id.errorLayout);
        }
        if (mSpeedLayout == null) {
            mSpeedLayout = (LinearLayout) findViewById(R.id.speedLayout);
        }
        if (mLastFixLayout == null) {
            mLastFixLayout = (LinearLayout) findViewById(R.id.lastFixLayout);
        }
        if (mSatellitesLayout == null) {
            mSatellitesLayout = (LinearLayout) findViewById(R.id.satellitesLayout);
        }
        if (mTtffLayout == null) {
            mTtffLayout = (LinearLayout) findViewById(R.id.ttffLayout);
        }

        // The satellite count is shown only while the provider is enabled.
        mSatellitesText.setText(gpsIsOn ? mNumSatellites : "-/-");

        // Rebuilds the menu so Share's enabled state follows mGotFix.
        supportInvalidateOptionsMenu();

        if (mGotFix) {
            String latitude, longitude;
            try {
                // Location.convert throws IllegalArgumentException for an out-of-range coordinate;
                // the catch below falls back to plain Double.toString.
                latitude = Location.convert(mLatitude, mCurrentLocationUnit);
                longitude = Location.convert(mLongitude, mCurrentLocationUnit);

                // Location.convert can emit a locale decimal comma; this turns it into a dot.
                latitude = latitude.replace(",", ".");
                longitude = longitude.replace(",", ".");

                // Format 0 gives "-37.81234", shown as "-37.81234°"; format 1 gives "-37:48.7404",
                // shown as "-37°48.7404'".
                if (mCurrentLocationUnit == 0) {
                    latitude = latitude + "\u00B0";
                    longitude = longitude + "\u00B0";
                } else if (mCurrentLocationUnit == 1) {
                    latitude = latitude.replace(":", "\u00B0") + "'";
                    longitude = longitude.replace(":", "\u00B0") + "'";
                } else if (mCurrentLocationUnit == 2) {
                    // Format 2 turns "-37:48:44.42" into "-37°48:44.42" and then into
                    // "-37°48'44.42"".
                    latitude = latitude.replaceFirst(":", "\u00B0");
                    longitude = longitude.replaceFirst(":", "\u00B0");

                    latitude = latitude.replaceFirst(":", "'") + "\"";
                    longitude = longitude.replaceFirst(":", "'") + "\"";
                }

                // The sign becomes a hemisphere letter: "-37°48'44.42"" becomes "37°48'44.42" S",
                // with the letter taken from resources.
                if (latitude.startsWith("-")) {
                    latitude = latitude.substring(1) + " " + getString(R.string.direction_south);
                } else {
                    latitude = latitude + " " + getString(R.string.direction_north);
                }
                if (longitude.startsWith("-")) {
                    longitude = longitude.substring(1) + " " + getString(R.string.direction_west);
                } else {
                    longitude = longitude + " " + getString(R.string.direction_east);
                }
            } catch (IllegalArgumentException ex) {
                latitude = Double.toString(mLatitude);
                longitude = Double.toString(mLongitude);
            }

            // A US locale gets a 12-hour clock with lowercase am/pm, e.g. "3:07:15 pm"; others get
            // "15:07:15".
            String country = Locale.getDefault().getCountry();
            String format;
            if (country != null && country.equals("US")) {
                format = "h:mm:ss a";
            } else {
                format = "H:mm:ss";
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            String timeOfLastFix = simpleDateFormat.format(mLastFixTime);
            timeOfLastFix = timeOfLastFix.replace("AM", "am");
            timeOfLastFix = timeOfLastFix.replace("PM", "pm");

            // Altitude minus the geoid separation, converted: 120 with a separation of 45 gives 75
            // m, or 75 * 3.28084 = 246.06, shown as "246 ft".
            String altitude = String.format("%.0f", (mAltitude - mGeoidHeight) * sLengthUnits.get(sLengthNames[mCurrentLengthUnit]))
                    + " " + sLengthNames[mCurrentLengthUnit];

            // Accuracy radius, rounded: 4.2 m shows as "4 m", or 4.2 * 3.28084 = 13.78, shown as
            // "14 ft".
            String error = String.format("%.0f", sLengthUnits.get(sLengthNames[mCurrentLengthUnit]) * mError) + " " + sLengthNames[mCurrentLengthUnit];

            mLatitudeText.setVisibility(View.VISIBLE);
            mLongitudeText.setVisibility(View.VISIBLE);
            mAltitudeText.setVisibility(View.VISIBLE);
            mErrorText.setVisibility(View.VISIBLE);
            mSpeedText.setVisibility(View.VISIBLE);
            mLastFixText.setVisibility(View.VISIBLE);
            mTtffText.setVisibility(View.VISIBLE);

            mLatitudeLayout.setVisibility(View.VISIBLE);
            mLongitudeLayout.setVisibility(View.VISIBLE);
            mAltitudeLayout.setVisibility(View.VISIBLE);
            mErrorLayout.setVisibility(View.VISIBLE);
            mSpeedLayout.setVisibility(View.VISIBLE);
            mLastFixLayout.setVisibility(View.VISIBLE);
            mTtffLayout.setVisibility(View.VISIBLE);

            mProblemText.setVisibility(View.GONE);

            mLatitudeText.setText(latitude);
            mLongitudeText.setText(longitude);
            mAltitudeText.setText(altitude);
            mErrorText.setText(error);
            // A null Locale applies no localization, so the decimal separator is always a dot: 10
            // m/s in mph shows as "22.4 mph".
            mSpeedText.setText(String.format((Locale) null, "%.1f", sSpeedUnits.get(sSpeedNames[mCurrentSpeedUnit]) * mSpeed)
                    + " " + sSpeedNames[mCurrentSpeedUnit]);
            mLastFixText.setText(timeOfLastFix);
            // Integer division truncates: 34,560 ms shows as "34 s".
            mTtffText.setText(Integer.toString((int) (mTimeToFirstFix / 1000)) + " s");

            progressBar.setVisibility(View.GONE);
        } else {
            mLatitudeText.setVisibility(View.GONE);
            mLongitudeText.setVisibility(View.GONE);
            mAltitudeText.setVisibility(View.GONE);
            mErrorText.setVisibility(View.GONE);
            mSpeedText.setVisibility(View.GONE);
            mLastFixText.setVisibility(View.GONE);
            mTtffText.setVisibility(View.GONE);

            mLatitudeLayout.setVisibility(View.GONE);
            mLongitudeLayout.setVisibility(View.GONE);
            mAltitudeLayout.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.GONE);
            mSpeedLayout.setVisibility(View.GONE);
            mLastFixLayout.setVisibility(View.GONE);
            mTtffLayout.setVisibility(View.GONE);

            // Without a fix the progress bar shows while GPS is on; the problem hint appears only
            // after 60,000 ms since onResume and is hidden again when a fix arrives.
            if (gpsIsOn) {
                progressBar.setVisibility(View.VISIBLE);
                if (System.currentTimeMillis() - mTimeStarted > 60000) {
                    mProblemText.setVisibility(View.VISIBLE);
                }
            }
        }

        if (mMagFieldText == null) {
            mMagFieldText = (TextView) findViewById(R.id.magneticField);
        }
        if (mMagnet != null) {
            // Shows "measured/expected μT", e.g. "47/48 μT", or "47/- μT" while the expected value
            // is still 0.
            mMagFieldText.setText(mMagField + "/" +
                            (mExpectedMagField != 0.0 ? mExpectedMagField : "-")
                            + " \u03BCT"
            );
        } else {
            mMagFieldText.setText(R.string.not_available);
        }

        // Injecting assistance data needs a network, so the download button follows connectivity
        // and the tip shows when offline. Without GPS, both buttons stay disabled.
        if (mHasGps) {
            boolean networkIsAvailable = isNetworkAvailable();
            Button downloadButton = (Button) findViewById(R.id.buttonDownload);
            downloadButton.setEnabled(networkIsAvailable);
            findViewById(R.id.tip).setVisibility(networkIsAvailable ? View.GONE : View.VISIBLE);
        } else {
            Button resetButton = (Button) findViewById(R.id.buttonReset);
            resetButton.setEnabled(false);
            Button downloadButton = (Button) findViewById(R.id.buttonDownload);
            downloadButton.setEnabled(false);
            findViewById(R.id.tip).setVisibility(View.GONE);
        }

    }

    /**
     * An "fgColor" of "Orange" or "Yellow" selects that color; any other value, including a
     * missing one, gives blue.
     */
    private void setTextColors(TextView... tvs) {

        String fontColor = mPreferences.getString("fgColor", "Blue");
        for (TextView tv : tvs) {
            if ("Orange".equals(fontColor)) {
                tv.setTextColor(ContextCompat.getColor(this, R.color.orange));
            } else if ("Yellow".equals(fontColor)) {
                tv.setTextColor(ContextCompat.getColor(this, R.color.yellow));
            } else {
                tv.setTextColor(ContextCompat.getColor(this, R.color.blue));
            }
        }
    }

    /**
     * Only magnetic field events are used. Accepted samples are summed until sSteps of them have
     * arrived, and then the mean and the expected value are published.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null && event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Drops events arriving less than SENSOR_INTERVAL after the last accepted one.
            if (event.timestamp - mLastTimeStamp >= SENSOR_INTERVAL) {
                mLastTimeStamp = event.timestamp;

                // Magnitude of the magnetic field vector
                float mag = (float) Math
                        .sqrt(event.values[0] * event.values[0] + event.values[1]
                                * event.values[1] + event.values[2] * event.values[2]);

                // With samples of 46, 47, 48, 47 and 47 μT the sum is 235, so the mean after the
                // fifth sample is 47.
                mDeltaMagnetSum += mag;
                mSteps--;
                if (mSteps == 0) {
                    double mean = mDeltaMagnetSum / sSteps;
                    double expected = expectedMagneticFieldStrength();
                    // The count and sum reset before the next batch starts.
                    mSteps = sSteps;
                    mDeltaMagnetSum = 0;
                    Log.i(TAG, "Magnetic field strength: " + Math.round(mean) + "/" + Math.round(expected));

                    mMagField = Math.round(mean);
                    mExpectedMagField = Math.round(expected);

                    displayTexts();
                }
            }
        }
    }

    /**
     * Builds a GeomagneticField once from the best location available and caches it. Returns 0
     * without caching while no location is known, so the next batch tries again.
     */
    private double expectedMagneticFieldStrength() {
        if (mGeoField == null) {
            Location l = null;
            if (mLocation != null) {
                l = mLocation;
            } else {
                // Check the Fine Location Permission granted
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

                boolean hasGpsPermission = false;
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    hasGpsPermission = true;
                }
                if (hasGpsPermission) {
                    if (mHasGps) {
                        l = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    // Falls back to the network provider's last known location when GPS has none.
                    if (l == null) {
                        l = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }
            if (l == null) {
                return 0;
            } else {
                // The model uses the current time and stays cached until the first-fix event
                // clears it.
                mGeoField = new GeomagneticField((float) l.getLatitude(), (float) l.getLongitude(), (float) l.getAltitude(), System.currentTimeMillis());
            }
        }
        // getFieldStrength is in nanoteslas; dividing by 1000 gives μT, so 48,000 nT becomes 48.
        return mGeoField.getFieldStrength() / 1000.0f;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Stores each non-null fix into the fields and redraws; enabling or disabling the provider
     * also redraws, to update the on/off state.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            displayTexts();
        }

        @Override
        public void onProviderDisabled(String provider) {
            displayTexts();
        }

        @Override
        public void onLocationChanged(Location location) {
            // Called when a new location is found by the GPS provider.
            if (location != null) {
                if (!mGotFix) {
                    mGotFix = true;
                }
                mLocation = location;
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                mError = location.getAccuracy();
                mSpeed = location.getSpeed();
                mLastFixTime = location.getTime();
                mAltitude = location.getAltitude();

                displayTexts();
            }
        }
    };

    /**
     * Keeps one GpsStatus object between callbacks and refills it each time instead of allocating
     * a new one.
     */
    private final GpsStatus.Listener mGpsListener = new GpsStatus.Listener() {
        private GpsStatus mGpsStatus;

        @Override
        public void onGpsStatusChanged(int event) {
            // Get current GPS status
            if (mGpsStatus == null) {
                // The first call gets a new status object; if even that is null the event is
                // skipped.
                mGpsStatus = mLocationManager.getGpsStatus(null);
            }
            if (mGpsStatus == null) {
                return;
            }
            mGpsStatus = mLocationManager.getGpsStatus(mGpsStatus);
            // Handle changes based on the event reason
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    Log.i(TAG, "GPS started.");
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    Log.i(TAG, "GPS stopped.");
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    Log.i(TAG, "GPS: Time to first fix " + mGpsStatus.getTimeToFirstFix() + "ms.");
                    mTimeToFirstFix = mGpsStatus.getTimeToFirstFix();
                    displayTexts();
                    // Clearing the cache makes the next expected-strength calculation use the
                    // current position instead of an older last-known one.
                    mGeoField = null;
                    break;

                // Counts satellites used in the fix against all reported: 7 of 12 shows as "7/12".
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    Log.i(TAG, "GPS satellite status changed.");
                    // Use local variables
                    int numInUse = 0;
                    int numSatellites = 0;
                    Iterable<GpsSatellite> satellites = mGpsStatus.getSatellites();
                    if (satellites != null) {
                        // Update our summary data
                        for (GpsSatellite satellite : satellites) {
                            if (satellite.usedInFix()) {
                                numInUse++;
                            }
                            numSatellites++;
                        }
                        Log.i(TAG, "GPS satellites: " + numInUse + "/" + numSatellites + ".");
                        mNumSatellites = numInUse + "/" + numSatellites;
                        // And the nice users' display
                        displayTexts();
                    }
                    break;
            }
        }
    };

    /**
     * Reads only $GPGGA sentences, taking the geoid separation in meters from field 11. In
     * "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47" that field is 46.9.
     */
    private final GpsStatus.NmeaListener mNmeaListener = new GpsStatus.NmeaListener() {
        @Override
        public void onNmeaReceived(long timestamp, String data) {
            Log.i(TAG, "NMEA Data: " + data);
            if (data == null || data.length() == 0) {
                Log.w(TAG, "Could not parse NMEA sentence.");
                mGeoidHeight = 0;
                return;
            }
            // String.split drops trailing empty strings, so a sentence with empty trailing fields
            // can give a short array; the index error is caught below.
            String[] dataArr = data.split("[,]");
            if (dataArr == null || dataArr.length == 0) {
                Log.w(TAG, "Could not parse NMEA sentence.");
                mGeoidHeight = 0;
                return;
            }
            if ("$GPGGA".equals(dataArr[0])) {
                try {
                    // An empty field throws NumberFormatException and resets the separation to 0.
                    mGeoidHeight = Double.parseDouble(dataArr[11]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                    Log.w(TAG, "Could not parse NMEA sentence.");
                    mGeoidHeight = 0;
                }
                Log.i(TAG, "Geoid Height: " + mGeoidHeight);
            }
        }
    };

    /**
     * Batch size for averaging; with the 50 ms throttle a batch spans at least 250 ms. mSteps
     * counts down from it, and mDeltaMagnetSum holds the running sum.
     */
    private static final int sSteps = 5;
    private int mSteps = sSteps;
    private float mDeltaMagnetSum = 0;

    /**
     * True as soon as any reported network is CONNECTED; a null array counts as no network.
     */
    protected boolean isNetworkAvailable() {
        NetworkInfo[] anyNetworkInfo = mConnectivityManager.getAllNetworkInfo();

        if (anyNetworkInfo != null) {
            for (NetworkInfo aNetworkInfo : anyNetworkInfo) {
                if (aNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the delete_aiding_data command to the GPS provider and confirms with a toast; within
     * this class it is called only after resetGPSXtra(View) has checked permission.
     */
    public void resetGPSXtra() {
        Log.i(TAG, "GPS Xtra data deleting...");
        mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);

        Toast.makeText(this, R.string.toast_xtra_data_deleted, Toast.LENGTH_SHORT).show();
        Log.i(TAG, getString(R.string.toast_xtra_data_deleted));
    }

    /**
     * Takes a View to match the click-handler signature; without permission it requests it instead
     * of resetting.
     */
    public void resetGPSXtra(View v) {
        // Check the Fine Location Permission granted
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        boolean hasGpsPermission = false;
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            hasGpsPermission = true;
        }

        if (!hasGpsPermission) {
            requestPermission();
        } else {
            resetGPSXtra();
        }
    }

    /**
     * Needs fine location and a network. It injects assistance data and then time, and records the
     * time only when both were sent, so gpsSetup retries after a failed attempt.
     */
    public void downloadGPSXtra() {
        Log.i(TAG, "GPS Xtra data downloading...");

        // Check the Fine Location Permission granted
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        boolean hasGpsPermission = false;
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            hasGpsPermission = true;
        }

        if (!hasGpsPermission) {
            requestPermission();
        } else {
            if (!isNetworkAvailable()) {
                Log.i(TAG, "Abort. No network connection available.");
                Toast.makeText(this, R.string.toast_network_not_available, Toast.LENGTH_SHORT).show();
                return;
            }

            Bundle bundle = new Bundle();
            // Both commands are sent with the same empty Bundle.
            mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
            mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", bundle);

            Editor editor = mPreferences.edit();
            editor.putLong(LAST_XTRA_TIME, System.currentTimeMillis());
            editor.commit();

            Toast.makeText(this, R.string.toast_gps_xtra_downloaded, Toast.LENGTH_SHORT).show();
            Log.i(TAG, getString(R.string.toast_gps_xtra_downloaded));
        }
    }

    /**
     * Click-handler form of downloadGPSXtra; the View is unused.
     */
    public void downloadGPSXtra(View v) {
        downloadGPSXtra();
    }

    /**
     * Registered in onResume for CONNECTIVITY_ACTION and removed in onPause.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Redraws only when connectivity is present; a broadcast reporting no connectivity
                // causes no redraw.
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    displayTexts();
                }
            }
        }
    };

}
