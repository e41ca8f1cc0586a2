/*
 * Holds a player's state as parsed by Gson from the getstate JSON, and turns it into notification
 * and media-session data. The JSON constructor parses into a temporary instance and copies it
 * through update. update cleans the strings, defaults a missing status to STOP and loads the
 * album-art bitmap when its URI changes. That download and the one in init open a blocking network
 * connection, so both must run off the main thread.
 */
package belsavo.belsavo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class BelsavoState {

    /**
     * The SerializedName values map the lowercase JSON strings to constants. Gson yields null for
     * any other string, such as "buffering", which update then turns into STOP.
     */
    public enum PlayStatus {
        @SerializedName("play")
        PLAY(PlaybackStateCompat.STATE_PLAYING),
        @SerializedName("pause")
        PAUSE(PlaybackStateCompat.STATE_PAUSED),
        @SerializedName("stop")
        STOP(PlaybackStateCompat.STATE_STOPPED);

        /**
         * The matching PlaybackStateCompat constant, for media-session use.
         */
        public int state = 0;

        PlayStatus(int state) {
            this.state = state;
        }

    }

    public boolean disableUiControls = false;

    private PlayStatus status = null;
    private String title = null;
    private String artist = null;
    private String album = null;
    private int position;
    /**
     * Reads the JSON key albumart as a URI, either absolute or relative to host.
     */
    @SerializedName("albumart") private String albumartUri = null;

    /**
     * Transient, so Gson neither fills nor writes these fields, and the bitmap does not clash with
     * the URI field over the JSON name albumart.
     */
    private transient Bitmap albumart = null;
    private transient String host = null;

    public BelsavoState() { }

    public BelsavoState(String json, String host) {
        Gson gson = new Gson();

        // Set before update runs, because update resolves a relative album-art URI against host.
        this.host = host;

        BelsavoState state = gson.fromJson(json, BelsavoState.class);
        // This object starts with a null URI, so any URI in the JSON triggers a download here.
        update(state);
    }

    public void init() {
        if(albumartUri != null) {
            URL url = null;
            try {
                if(albumartUri.startsWith("http"))
                    url = new URL(albumartUri);
                else
                    url = new URL("http://" + host + albumartUri);
                try (InputStream stream = url.openConnection().getInputStream()) {
                    // decodeStream returns null when the data is not an image, which clears any
                    // earlier bitmap.
                    albumart = BitmapFactory.decodeStream(stream);
                }
            } catch (MalformedURLException e) {
                Log.i("BelsavoState", "Unable to fetch albumart: " + "Invalid address " + "http://" + host + albumartUri);
            } catch (IOException e) {
                Log.i("BelsavoState", "Unable to fetch albumart: " + "Couldn't download");
                e.printStackTrace();
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public PlayStatus getStatus() {
        return status;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getAlbumartUri() {
        return albumartUri;
    }

    public Bitmap getAlbumart() {
        return albumart;
    }

    public MediaMetadataCompat getMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        // The literal "undefined" is treated like an empty value and left out of the metadata.
        if (this.title != null && !this.title.isEmpty() && !this.title.equals("undefined"))
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, this.title);
        if (this.artist != null && !this.artist.isEmpty() && !this.artist.equals("undefined"))
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, this.artist);
        if (this.album != null && !this.album.isEmpty() && !this.album.equals("undefined"))
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, this.album);
        if (this.albumartUri != null)
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, this.albumartUri);
        if (this.albumart != null)
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, this.albumart);

        return builder.build();
    }

    public void update(BelsavoState state) {
        // Copied without any check, unlike every other field below.
        this.disableUiControls = state.disableUiControls;
        if (state.getTitle() != null && !state.getTitle().equals("undefined") && !state.getTitle().isEmpty())
            this.title = state.getTitle();
        else
            this.title = null;

        if (state.getArtist() != null && !state.getArtist().equals("undefined") && !state.getArtist().isEmpty())
            this.artist = state.getArtist();
        else
            this.artist = null;

        if (state.getStatus() != null)
            this.status = state.getStatus();
        else
            this.status = PlayStatus.STOP;

        if (state.getAlbum() != null && !state.getAlbum().equals("undefined") && !state.getAlbum().isEmpty())
            this.album = state.getAlbum();
        else
            this.album = null;

        // The image is fetched only when a non-null URI differs from the current one; a repeated
        // or missing URI keeps the existing URI and bitmap. A bitmap already loaded on the
        // incoming state is reused instead of downloading it again.
        if (state.getAlbumartUri() != null && !state.getAlbumartUri().equals(this.albumartUri)) {
            this.albumartUri = state.getAlbumartUri();
            if(state.getAlbumart() != null)
                this.albumart = state.getAlbumart();
            else {
                URL url = null;
                try {
                    if(albumartUri.startsWith("http"))
                        url = new URL(albumartUri);
                    else
                        url = new URL("http://" + host + albumartUri);
                    try (InputStream stream = url.openConnection().getInputStream()) {
                        albumart = BitmapFactory.decodeStream(stream);
                    }
                } catch (MalformedURLException e) {
                    Log.i("BelsavoState", "Unable to fetch albumart: " + "Invalid address");
                } catch (IOException e) {
                    Log.i("BelsavoState", "Unable to fetch albumart: " + "Couldn't download");
                    e.printStackTrace();
                }
            }
        }

    }

}
