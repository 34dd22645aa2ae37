/*
 * Stand-in for the Calldorado ad SDK, which no registry serves. It has the one call the app makes,
 * shows no ads and only logs that the SDK was started.
 */
package com.calldorado;

import android.content.Context;
import android.util.Log;

public class Calldorado {

    public static void startCalldorado(Context context) {
        Log.i("Calldorado", "started for " + context.getPackageName());
    }
}
