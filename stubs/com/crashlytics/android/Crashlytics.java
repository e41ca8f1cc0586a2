// Stand-in for the Crashlytics crash-reporting kit, which no registry here serves: the members that
// the app calls, reporting nothing.
package com.crashlytics.android;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) { }
}
