package belsavo.belsavo;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class BelsavoApplication extends Application {

    /**
     * Set only in onCreate. It gates the Crashlytics lifecycle and Logger calls.
     */
    public static boolean isBelsavo = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics and analytics start only when this branch runs; otherwise isBelsavo stays
        // false and no crash logging happens.
        if (new VendorBuilder().selectedVendor().getServiceName() == "_Belsavo._tcp.") {
            Fabric.with(this, new Crashlytics());
            isBelsavo = true;

            // Enable analytics collection
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Clear notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears this app's notifications. LoadingActivity.onCreate does the same.
        notificationManager.cancelAll();
    }
}
