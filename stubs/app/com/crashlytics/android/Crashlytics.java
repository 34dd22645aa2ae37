/*
 * Stand-in for the Crashlytics kit of Fabric, which no registry serves. It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
