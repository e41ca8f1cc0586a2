/*
 * Drives ControlActivity against a PlayerDevice listening on 127.0.0.1. Host.runUntil turns the
 * main looper in real time until the screen or the device reaches the expected state. Each test
 * begins with a cleared request queue and an empty shared state. It then builds the activity with
 * the device's host and waits for the first title. The notification tests start the service the
 * activity asked for, read notification 1 through Robolectric shadows, and replay its action
 * intents into BelsavoService.
 */
package belsavo.belsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import player.PlayerDevice;

/**
 * The control screen and the media notification of BelsavoService, against the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    PlayerDevice device;
    String host;
    ActivityController<ControlActivity> controller;
    ControlActivity activity;
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        BelsavoRest.queue = null;
        // The request queue and currentState are both static and outlive each test, so they are
        // reset before a new activity is built; otherwise an earlier title could satisfy the wait
        // below.
        ControlActivity.currentState.update(new BelsavoState());
        // Tracks are given as title|artist|album. The port chosen for the device is read back
        // through port() to form the host.
        device = new PlayerDevice(InetAddress.getByName("127.0.0.1"), 0, "First|Artist One|Album One", "Second||undefined");
        host = "127.0.0.1:" + device.port();
        controller = Robolectric.buildActivity(ControlActivity.class,
                new Intent(Host.app(), ControlActivity.class).putExtra("host", host)).setup();
        activity = controller.get();
        // setup() already ran the first poll, so seeing "First" proves the state round trip works
        // before any test body runs.
        assertTrue(Host.runUntil(10, () -> shows("First")));
        notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        if (BelsavoService.instance != null)
            BelsavoService.instance.onDestroy();
        // ControlActivity.onDestroy clears instance, so the controller is destroyed only while the
        // activity is still live.
        if (ControlActivity.instance != null)
            controller.destroy();
        device.close();
    }

    boolean shows(String title) {
        return title.equals(activity.title.getText().toString());
    }

    @Test
    public void showsStateAndSendsCommands() throws Exception {
        assertEquals("Artist One", activity.artist.getText().toString());
        assertEquals("Album One", activity.album.getText().toString());
        assertNotNull(activity.albumart.getDrawable());
        assertEquals("Pause", activity.playPause.getText().toString());

        activity.next.performClick();
        assertTrue(Host.runUntil(10, () -> shows("Second")));
        // The second track's empty artist and its "undefined" album both display as empty text.
        assertEquals("", activity.artist.getText().toString());
        assertEquals("", activity.album.getText().toString());

        // The toggle's tag is now "pause", so this click pauses the device, and the refreshed
        // state flips the label to Play.
        activity.playPause.performClick();
        assertTrue(Host.runUntil(10, () -> activity.playPause.getText().toString().equals("Play")));
        assertEquals("pause", device.status);

        // Five clicks go out without waiting in between. Each becomes its own request, and the
        // final wait checks their combined effect.
        activity.findViewById(R.id.stop).performClick();
        activity.prev.performClick();
        activity.findViewById(R.id.volumeUp).performClick();
        activity.findViewById(R.id.volumeUp).performClick();
        activity.findViewById(R.id.volumeDown).performClick();
        // prev must return from the second track to the first, two ups and one down must leave the
        // volume at 60, and stop must leave the status at "stop".
        assertTrue(Host.runUntil(10, () -> shows("First") && device.volume == 60 && device.status.equals("stop")));
    }

    @Test
    public void stateDropsEmptyAndUndefinedTextAndUnknownStatusIsStop() {
        BelsavoState state = new BelsavoState("{\"status\":\"buffering\",\"title\":\"undefined\",\"artist\":\"\",\"album\":\"A\"}", host);
        assertNull(state.getTitle());
        assertNull(state.getArtist());
        assertEquals("A", state.getAlbum());
        assertEquals(BelsavoState.PlayStatus.STOP, state.getStatus());
    }

    @Test
    public void idleEndAsksForStateAndScreenIsTracked() throws Exception {
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(Host.runUntil(5, () -> !SleepStateReceiver.wasScreenOn));
        // With the screen off the screen stops polling, so only the idle change can ask for state.
        device.track = 1;
        // The device moves to track 1 only after polling has stopped, so showing "Second" proves
        // that the idle broadcast itself fetched the state.
        Host.app().sendBroadcast(new Intent("android.os.action.DEVICE_IDLE_MODE_CHANGED"));
        assertTrue(Host.runUntil(10, () -> shows("Second")));

        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(Host.runUntil(5, () -> SleepStateReceiver.wasScreenOn));
    }

    /** Starts the service that the control screen asked for once it had the state. */
    Notification startNotification() {
        // pushState asks for the service when none exists, so a start request is expected once
        // setUp has shown the first state.
        assertNotNull(Host.startRequestedService());
        // The first action's intent must carry the activity's host, so the service can reach the
        // device without the screen.
        assertEquals(host, hostOfFirstAction());
        return notification();
    }

    Notification notification() {
        // The service's notification is read by its id, 1.
        return shadowOf(notifications).getNotification(1);
    }

    List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions)
            titles.add(action.title.toString());
        return titles;
    }

    String hostOfFirstAction() {
        return intent(notification().actions[0].actionIntent).getStringExtra("host");
    }

    static Intent intent(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /** Sends the service a copy, as the system does, of the intent of the action with this title. */
    void press(String title) {
        for (Notification.Action action : notification().actions)
            if (action.title.toString().equals(title))
                BelsavoService.instance.onStartCommand(new Intent(intent(action.actionIntent)), 0, 1);
    }

    @Test
    public void notificationShowsStateAndItsButtonsReachDevice() throws Exception {
        Notification notification = startNotification();
        assertEquals("First", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist One - Album One", notification.extras.getString(Notification.EXTRA_TEXT));
        // With controls enabled, Previous and Next sit on either side of the play toggle, and
        // Close comes last.
        assertEquals(List.of("Previous", "Pause", "Next", "Close"), actions());
        assertEquals(ControlActivity.class.getName(), intent(notification.contentIntent).getComponent().getClassName());

        press("Next");
        assertTrue(Host.runUntil(10, () -> device.track == 1));
        press("Previous");
        assertTrue(Host.runUntil(10, () -> device.track == 0));
        press("Pause");
        assertTrue(Host.runUntil(10, () -> device.status.equals("pause")));
        // Pressing Pause changes only the device; emitting getState brings the new status into the
        // notification, so its toggle reads Play.
        activity.emit("getState");
        assertTrue(Host.runUntil(10, () -> actions().contains("Play")));
        press("Play");
        assertTrue(Host.runUntil(10, () -> device.status.equals("play")));
    }

    @Test
    public void disabledControlsDropPrevAndNext() throws Exception {
        // The flag is set after setUp fetched the first state, so a fresh getState is needed
        // before the screen and the notification see it.
        device.disableUiControls = true;
        startNotification();
        activity.emit("getState");
        assertTrue(Host.runUntil(10, () -> actions().equals(List.of("Pause", "Close"))));
        assertEquals(View.GONE, activity.prev.getVisibility());
        assertEquals(View.GONE, activity.next.getVisibility());
    }

    @Test
    public void closeAndDismissQuitTheApp() throws Exception {
        Notification notification = startNotification();
        assertEquals("quit", intent(notification.deleteIntent).getStringExtra("command"));
        // checkExit turns System.exit into an exception, and the empty checkPermission lets this
        // manager be installed and later removed in finally.
        SecurityManager exit = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) { }
        };
        System.setSecurityManager(exit);
        try {
            // Close must end the process with status 0; the exception halts the test at the exit
            // call instead.
            press("Close");
            fail("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(activity.isFinishing());
    }
}
