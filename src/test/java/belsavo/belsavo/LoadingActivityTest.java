package belsavo.belsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.android.volley.NetworkDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.time.Duration;

import player.PlayerDevice;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    /** Nothing listens there. */
    static final String DEAD = "127.0.0.1:1";

    SharedPreferences prefs;
    PlayerDevice device;
    String host;
    LoadingActivity activity;

    @Before
    public void setUp() throws Exception {
        prefs = Host.app().getSharedPreferences("SETTINGS_SHARED_PREFERENCES_FILE_NAME", Context.MODE_PRIVATE);
        // Each test starts with Wi-Fi up; tests that need no network override this before
        // launching.
        Host.wifi("127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        // The scanner holds a multicast lock and may own a JmDNS instance, so it is stopped here
        // even when a test fails midway.
        if (activity != null && activity.scanner != null)
            activity.scanner.stop();
        if (device != null)
            device.close();
    }

    void startDevice() throws Exception {
        // The port chosen for the device is read back through port() to form the host this test
        // expects to be opened.
        device = new PlayerDevice(InetAddress.getByName("127.0.0.1"), 0, "Song|Artist|Album");
        host = "127.0.0.1:" + device.port();
    }

    LoadingActivity launch() {
        activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        return activity;
    }

    String shown() {
        return activity.stateText.getText().toString();
    }

    /** Network threads of the request queues running in this process. */
    static long queueThreads() {
        // NetworkDispatcher threads are the workers of Volley request queues; comparing counts
        // before and after shows whether a queue was stopped.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Runs the search until the start screen hands over, and returns the host that it opened. */
    String openedHost() throws Exception {
        assertTrue("no device was opened", Host.runUntil(10, () -> activity.isFinishing()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
        // Each successful open must store the host as savedIP, which
        // nextStartGoesStraightToSavedAddress relies on.
        assertEquals(intent.getStringExtra("host"), prefs.getString("savedIP", null));
        return intent.getStringExtra("host");
    }

    @Test
    public void appStartsWithCrashlyticsOffAndClearsNotificationsOnTerminate() {
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(7, new Notification());
        assertFalse(BelsavoApplication.isBelsavo);
        ((BelsavoApplication) Host.app()).onTerminate();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void startWithoutWifiShowsNoWifiAndSearchButton() throws Exception {
        Host.wifi(null);
        launch();
        assertEquals(activity.getString(R.string.ui_no_wifi), shown());
        assertEquals(View.VISIBLE, activity.searchButton.getVisibility());

        // Without Wi-Fi, a new search stops at the message and never creates a scanner.
        activity.searchButton.performClick();
        assertEquals(activity.getString(R.string.ui_no_wifi), shown());
        assertNull(activity.scanner);
    }

    @Test
    public void firstStartFindsDeviceByMdnsAndSavesIt() throws Exception {
        startDevice();
        launch();
        assertEquals(activity.getString(R.string.ui_searching), shown());
        assertEquals(host, openedHost());
        // Once a device is chosen the scanner is stopped, which also releases its multicast lock.
        assertTrue(activity.scanner.stopped);
    }

    @Test
    public void nextStartGoesStraightToSavedAddress() throws Exception {
        startDevice();
        prefs.edit().putString("savedIP", host).commit();
        launch();
        assertEquals(host, openedHost());
        // A reachable saved address is opened without a scanner ever being created.
        assertNull(activity.scanner);
    }

    @Test
    public void failedManualAndSavedAddressesFallThroughToScan() throws Exception {
        startDevice();
        // DEAD serves as both the manual and the saved address, so both probes fail before the
        // scan runs.
        prefs.edit().putBoolean("useManualIP", true).putString("manualIP", DEAD).putString("savedIP", DEAD).commit();
        long threads = queueThreads();
        launch();
        assertEquals(host, openedHost());
        assertTrue(activity.scanner.stopped);
        // The failed probes must not leave their network threads behind; the five seconds give
        // their queues time to stop.
        assertTrue("probe queues left running", Host.runUntil(5, () -> queueThreads() <= threads));
    }

    @Test
    public void twoDevicesAnsweringOpenTheControlScreenOnce() throws Exception {
        startDevice();
        PlayerDevice other = new PlayerDevice(InetAddress.getByName("127.0.0.1"), 0, "Other|Artist|Album");
        try {
            long threads = queueThreads();
            launch();
            openedHost();
            Host.runUntil(5, () -> queueThreads() <= threads);
            // A second answer after the hand-over must not start another ControlActivity.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            other.close();
        }
    }

    @Test
    public void noDeviceWithinTenSecondsShowsNotFoundAndSearchesAgain() throws Exception {
        launch();
        // No device exists in this test; advancing the looper clock ten seconds fires the search
        // timeout without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(activity.getString(R.string.ui_device_not_found), shown());
        assertEquals(View.VISIBLE, activity.searchButton.getVisibility());
        // The timeout leaves the old scanner object in place but marked as not started, which lets
        // the next search be told apart from it.
        assertFalse(activity.scannerStarted);

        MDNSScanner first = activity.scanner;
        activity.searchButton.performClick();
        assertEquals(activity.getString(R.string.ui_searching), shown());
        // Searching again builds a new scanner rather than restarting the old one.
        assertTrue(activity.scannerStarted && activity.scanner != first);
    }

    /** Opens the settings screen from the start screen, shown without Wi-Fi so that it waits. */
    ActivityController<SettingsActivity> openSettings() throws Exception {
        Host.wifi(null);
        launch();
        activity.settingsButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the settings screen has already loaded the
        // stored values.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** Leaves the settings screen and searches again with Wi-Fi. */
    void searchAfter(ActivityController<SettingsActivity> settings) throws Exception {
        // Pausing the settings screen is what writes its fields to the preferences.
        settings.pause();
        Host.wifi("127.0.0.1");
        activity.searchButton.performClick();
    }

    @Test
    public void manualAddressFromSettingsIsTriedFirst() throws Exception {
        startDevice();
        ActivityController<SettingsActivity> settings = openSettings();
        settings.get().useManualIP.setChecked(true);
        // The reachable device becomes the manual address while no saved address exists, so only
        // the manual entry can lead to it.
        settings.get().manualIP.setText(host);
        searchAfter(settings);
        assertTrue(prefs.getBoolean("useManualIP", false));
        assertEquals(host, openedHost());
        assertNull(activity.scanner);
    }

    @Test
    public void manualAddressTurnedOffOrEmptyIsSkipped() throws Exception {
        startDevice();
        // The saved address points at the live device, so a skipped manual entry still reaches it.
        prefs.edit().putBoolean("useManualIP", true).putString("manualIP", DEAD).putString("savedIP", host).commit();
        ActivityController<SettingsActivity> settings = openSettings();
        assertTrue(settings.get().useManualIP.isChecked());
        assertEquals(DEAD, settings.get().manualIP.getText().toString());
        settings.get().useManualIP.setChecked(false);
        settings.get().manualIP.setText("");
        searchAfter(settings);
        // The unchecked box and the empty text were both saved when the settings screen paused.
        assertFalse(prefs.getBoolean("useManualIP", true));
        assertEquals("", prefs.getString("manualIP", null));
        assertEquals(host, openedHost());
    }

    @Test
    public void exitStopsScanAndClosesTask() throws Exception {
        launch();
        assertEquals(View.VISIBLE, activity.exitButton.getVisibility());
        activity.exitButton.performClick();
        // No device exists, so the scan is still running when Exit is pressed; Exit must stop the
        // scanner and finish the activity.
        assertTrue(activity.scanner.stopped);
        assertTrue(activity.isFinishing());
    }
}
