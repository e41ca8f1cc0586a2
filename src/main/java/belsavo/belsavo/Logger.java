package belsavo.belsavo;

import com.crashlytics.android.Crashlytics;

/**
 * Logs to Crashlytics only when the Belsavo vendor initialised it; otherwise does nothing.
 */
class Logger {
    public static void log(String msg) {
        if (BelsavoApplication.isBelsavo) {
            Crashlytics.log(0, "TAG", msg);
        }
    }
}
