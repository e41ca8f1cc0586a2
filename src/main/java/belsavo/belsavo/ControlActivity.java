package belsavo.belsavo;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Control screen for the host it was opened with. It shows the device's state, polled through
 * BelsavoRest.getState, sends the playback commands and keeps the media notification current.
 */
public class ControlActivity extends Activity implements BelsavoRest.StateCallback {

    /**
     * One object for the app's life, updated in place, so BelsavoService can share it.
     */
    public static BelsavoState currentState = new BelsavoState();
    public static ControlActivity instance = null;
    /**
     * Kept across instances, so opening this screen from the notification reaches the same device.
     */
    static String host;

    final Handler handler = new Handler();
    final SleepStateReceiver sleepStateReceiver = new SleepStateReceiver();

    protected TextView title;
    protected TextView artist;
    protected TextView album;
    protected ImageView albumart;
    protected Button playPause;
    protected Button prev;
    protected Button next;

    final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (SleepStateReceiver.wasScreenOn)
                emit("getState");
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);

        title = findViewById(R.id.title);
        artist = findViewById(R.id.artist);
        album = findViewById(R.id.album);
        albumart = findViewById(R.id.albumart);
        playPause = findViewById(R.id.playPause);
        prev = findViewById(R.id.prev);
        next = findViewById(R.id.next);

        if (getIntent().hasExtra("host"))
            host = getIntent().getStringExtra("host");
        instance = this;

        IntentFilter filter = new IntentFilter("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(sleepStateReceiver, filter);

        showState();
        poll.run();
    }

    /**
     * Sends one request to the host: a playback command by its name, then a state request, or
     * "getState" alone.
     */
    public void emit(String command) {
        switch (command) {
            case "play":
                BelsavoRest.play(this, host);
                break;
            case "pause":
                BelsavoRest.pause(this, host);
                break;
            case "stop":
                BelsavoRest.stop(this, host);
                break;
            case "prev":
                BelsavoRest.prev(this, host);
                break;
            case "next":
                BelsavoRest.next(this, host);
                break;
            case "volumeUp":
                BelsavoRest.volumeUp(this, host);
                break;
            case "volumeDown":
                BelsavoRest.volumeDown(this, host);
                break;
        }
        BelsavoRest.getState(this, host, this);
    }

    /**
     * The controls' android:onClick; each control's tag names its command.
     */
    public void onControl(View view) {
        emit((String) view.getTag());
    }

    /**
     * Runs off the main thread, where BelsavoState may download the album art.
     */
    @Override
    public void pushState(String json) {
        currentState.update(new BelsavoState(json, host));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showState();
                if (BelsavoService.instance == null)
                    startService(new Intent(ControlActivity.this, BelsavoService.class));
                else
                    BelsavoService.instance.updateNotification(currentState, host);
            }
        });
    }

    void showState() {
        title.setText(currentState.getTitle());
        artist.setText(currentState.getArtist());
        album.setText(currentState.getAlbum());
        albumart.setImageBitmap(currentState.getAlbumart());
        // As in the notification: anything but PAUSE or STOP offers Pause.
        boolean playing = currentState.getStatus() != BelsavoState.PlayStatus.PAUSE
                && currentState.getStatus() != BelsavoState.PlayStatus.STOP;
        playPause.setText(playing ? R.string.pause : R.string.play);
        playPause.setTag(playing ? "pause" : "play");
        prev.setVisibility(currentState.disableUiControls ? View.GONE : View.VISIBLE);
        next.setVisibility(currentState.disableUiControls ? View.GONE : View.VISIBLE);
    }

    public void quit() {
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(poll);
        unregisterReceiver(sleepStateReceiver);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
