/*
 * Device stand-in for the Robolectric host: the GPS engine as a device gives it to an app that
 * targets API 30 or below. At sdk 35 Robolectric's LocationManager refuses the GpsStatus calls,
 * ignores the legacy NMEA listener, keeps no extra command and takes location requests for a
 * provider that does not exist. This shadow refuses those requests as a device does, maps the GpsStatus
 * listener onto the GNSS status callbacks that simulateGnss* reach, answers getGpsStatus from the
 * last of them, hands the NMEA listener on to simulateNmeaMessage until it is removed and keeps the
 * extra commands sent.
 * robolectric.properties puts it in place.
 */
package com.ixtaza.gpsstatus.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

    private final Map<GpsStatus.Listener, GnssStatus.Callback> gpsStatusCallbacks = new HashMap<>();
    private final Map<GpsStatus.NmeaListener, OnNmeaMessageListener> nmeaListeners = new HashMap<>();
    private final List<String> extraCommands = new ArrayList<>();
    private GnssStatus lastStatus = new GnssStatus.Builder().build();
    private int timeToFirstFix;

    @Implementation
    protected void requestLocationUpdates(String provider, long minTimeMs, float minDistanceM,
                                          LocationListener listener) {
        if (!hasProvider(provider)) {
            throw new IllegalArgumentException("provider doesn't exist: " + provider);
        }
        super.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener);
    }

    @Implementation
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
            }

            @Override
            public void onStopped() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                timeToFirstFix = ttffMillis;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                lastStatus = status;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        gpsStatusCallbacks.put(listener, callback);
        return registerGnssStatusCallback(new Handler(Looper.myLooper())::post, callback);
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        GnssStatus.Callback callback = gpsStatusCallbacks.remove(listener);
        if (callback != null) {
            unregisterGnssStatusCallback(callback);
        }
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(lastStatus, timeToFirstFix);
    }

    @Implementation
    protected boolean addNmeaListener(final GpsStatus.NmeaListener listener) {
        OnNmeaMessageListener messageListener = new OnNmeaMessageListener() {
            @Override
            public void onNmeaMessage(String message, long timestamp) {
                listener.onNmeaReceived(timestamp, message);
            }
        };
        nmeaListeners.put(listener, messageListener);
        return addNmeaListener(messageListener, new Handler(Looper.myLooper()));
    }

    @Implementation
    protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
        OnNmeaMessageListener messageListener = nmeaListeners.remove(listener);
        if (messageListener != null) {
            removeNmeaListener(messageListener);
        }
    }

    @Implementation
    protected boolean sendExtraCommand(String provider, String command, Bundle extras) {
        extraCommands.add(provider + ":" + command);
        return true;
    }

    /** The extra commands sent so far, each as provider:command. */
    public List<String> getExtraCommands() {
        return extraCommands;
    }
}
