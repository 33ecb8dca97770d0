// Stand-in for Google Analytics' Tracker, which can't be had here: the app only holds one.
package com.google.android.gms.analytics;

public class Tracker {
}
