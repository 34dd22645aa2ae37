/*
 * Stand-in for Fabric, the crash-report SDK, which no registry serves. It has the one call the app
 * makes, sends nothing and only logs the kits it was started with.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        }
    }
}
