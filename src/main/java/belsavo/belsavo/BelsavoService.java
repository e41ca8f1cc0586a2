/*
 * Keeps a foreground media-style notification whose buttons control a remote player. Each button
 * is a PendingIntent that restarts this service with "command" and "host" extras. onStartCommand
 * re-posts the foreground notification and routes the command through handleIntent to the matching
 * BelsavoRest call. Initial state and host are copied from ControlActivity's static fields in
 * onCreate, and other code reaches the running service through the static instance to redraw the
 * notification with updateNotification.
 */
package belsavo.belsavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class BelsavoService extends Service {

    /**
     * Set while the service lives, so the control screen can refresh the notification.
     */
    static BelsavoService instance = null;

    /**
     * The state drawn into the notification by onStartCommand; onCreate replaces it with
     * ControlActivity.currentState when that is set.
     */
    BelsavoState lastState = new BelsavoState();
    /**
     * The host used by the notification's buttons; set in onCreate and overwritten by each handled
     * command's "host" extra.
     */
    String lastHost = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        lastState = new BelsavoState();
        if(ControlActivity.currentState != null)
            lastState = ControlActivity.currentState;
        // The notification's buttons carry the connected host from the start.
        lastHost = ControlActivity.host;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A sticky restart delivers a null intent
        if(intent != null && intent.hasExtra("stop")){
            // A "stop" extra ends the service without posting a notification, and START_NOT_STICKY
            // keeps the system from recreating it.
            this.stopSelf();
            return START_NOT_STICKY;
        }

        // Runs on every start, not only the first, and uses id 1, the same id updateNotification
        // uses, so the one notification is replaced rather than duplicated.
        startForeground(1, getDefaultNotificationBuilder(lastState, lastHost).build());
        if(intent != null && intent.hasExtra("command"))
            handleIntent(intent);

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void handleIntent(Intent intent) {
        // Precondition: the caller has checked that the "command" extra exists, because switching
        // on a null string throws NullPointerException.
        String command = intent.getStringExtra("command");
        // Overwritten on every command, so each button's intent carries its own target host.
        lastHost = intent.getStringExtra("host");
        Log.d("PINTEA", "Handling intent: " + command + ", Host: " + lastHost);

        if(lastState == null)
            lastState = new BelsavoState();

        switch (command) {
            case "play":
                BelsavoRest.play(this, lastHost);
                break;
            case "pause":
                BelsavoRest.pause(this, lastHost);
                break;
            case "prev":
                BelsavoRest.prev(this, lastHost);
                break;
            case "next":
                BelsavoRest.next(this, lastHost);
                break;
            case "quit":
                // Quit arrives from three sources: the Close button, the MediaStyle cancel button
                // and swiping the notification away. It clears every notification of this app,
                // closes the control screen if it is open, drops foreground status and ends the
                // process.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                if(ControlActivity.instance != null)
                    ControlActivity.instance.quit();
                this.stopForeground(true);
                System.exit(0);
                this.stopSelf();
                break;

        }
    }

    /**
     * Posts a newly built notification under id 1 to redraw the foreground one in place. state and
     * host are not stored, so the next onStartCommand draws from lastState and lastHost.
     */
    public void updateNotification(BelsavoState state, String host) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = getDefaultNotificationBuilder(state, host);
        builder.setOngoing(true);
        Notification notification = builder.build();
        notificationManager.notify(1, notification);
    }

    public NotificationCompat.Builder getDefaultNotificationBuilder(BelsavoState state, String host) {
        // Channels exist only from Android O; on older versions the compat builder ignores the
        // channel id given below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel("belsavo_1");
            if (channel == null) {
                CharSequence name = getString(R.string.notification_channel_name);
                String description = getString(R.string.notification_channel_description);
                channel = new NotificationChannel("belsavo_1", name, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(description);
                notificationManager.createNotificationChannel(channel);
            } else {
                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            }
        }

        // Content text joins artist and album with " - " only when both are set. Artist "A" with
        // album "B" gives "A - B", artist "A" alone gives "A", and neither gives an empty string.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "belsavo_1")
                .setContentTitle(state.getTitle())
                .setContentText(
                        (state.getArtist() != null ? state.getArtist() : "") +
                                ((state.getArtist() != null && state.getAlbum() != null) ? " - " : "") +
                                (state.getAlbum() != null ? state.getAlbum() : "")
                )
                .setContentIntent(PendingIntent.getActivity(
                        this,
                        1,
                        new Intent(this, ControlActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT
                ))
                .setDeleteIntent(PendingIntent.getService(
                        this,
                        2,
                        new Intent(this, BelsavoService.class)
                                .putExtra("command", "quit"),
                        PendingIntent.FLAG_UPDATE_CURRENT)
                )
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(state.getAlbumart())
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.bootstrap_gray_dark));

        if (!state.disableUiControls) {
            // The system treats PendingIntents whose Intents differ only in extras as the same
            // one, so each button gets its own request code: 3 previous, 4 play/pause, 6 next, 5
            // close, 2 delete. FLAG_UPDATE_CURRENT rewrites the extras, so an existing button's
            // host follows the latest build.
            builder.addAction(new NotificationCompat.Action(
                    R.drawable.ic_skip_previous_white_24dp,
                    "Previous",
                    PendingIntent.getService(
                            this,
                            3,
                            new Intent(this, BelsavoService.class)
                                    .putExtra("command", "prev")
                                    .putExtra("host", host),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )
            ));
        }

        // A null status, as in a new BelsavoState, counts as playing here and shows Pause; Play
        // appears only for PAUSE and STOP. The two share request code 4 because only one of them
        // is ever added.
        if (state.getStatus() != BelsavoState.PlayStatus.PAUSE
                && state.getStatus() != BelsavoState.PlayStatus.STOP) {
            builder.addAction(new NotificationCompat.Action(
                    R.drawable.ic_pause_circle_outline_white_24dp,
                    "Pause",
                    PendingIntent.getService(
                            this,
                            4,
                            new Intent(this, BelsavoService.class)
                                    .putExtra("command", "pause")
                                    .putExtra("host", host),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )
            ));
        } else {
            builder.addAction(new NotificationCompat.Action(
                    R.drawable.ic_play_circle_outline_white_24dp,
                    "Play",
                    PendingIntent.getService(
                            this,
                            4,
                            new Intent(this, BelsavoService.class)
                                    .putExtra("command", "play")
                                    .putExtra("host", host),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )
            ));
        }

        if(BelsavoApplication.isBelsavo) {
            Crashlytics.log(1, "DEBUG", "getNotificationBuilder: disableUiControls flag: " + state.disableUiControls);
        }
        if (!state.disableUiControls) {
            builder.addAction(new NotificationCompat.Action(
                    R.drawable.ic_skip_next_white_24dp,
                    "Next",
                    PendingIntent.getService(
                            this,
                            6,
                            new Intent(this, BelsavoService.class)
                                    .putExtra("command", "next")
                                    .putExtra("host", host),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )
            ));
        }

        // Close is always added, so the action list holds four entries with controls enabled and
        // two without.
        builder.addAction(new NotificationCompat.Action(
                R.drawable.ic_close_white_24dp,
                "Close",
                PendingIntent.getService(
                        this,
                        5,
                        new Intent(this, BelsavoService.class)
                                .putExtra("command", "quit"),
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
        ));

        // The compact view shows action index 1. That is Play/Pause when Previous is present, but
        // Close when disableUiControls drops Previous and Next, since Play/Pause then sits at
        // index 0.
        builder.setStyle(new MediaStyle()
                .setShowActionsInCompactView(1)
                .setShowCancelButton(true)
                .setCancelButtonIntent(PendingIntent.getService(
                        this,
                        5,
                        new Intent(this, BelsavoService.class)
                                .putExtra("command", "quit"),
                        PendingIntent.FLAG_UPDATE_CURRENT
                ))
        );

        return builder;
    }

    @Override
    public void onDestroy() {
        // Cleared before teardown, so code that checks the static reference for null stops calling
        // into a destroyed service.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
