/*
 * Finds a reachable device and opens ControlActivity for its host. start() runs from onCreate, or
 * from the Search button when Wi-Fi is the active network. It shows the searching state and calls
 * searchDevice, which tries the manual IP if enabled, then the saved IP, then an MDNSScanner scan,
 * confirming each candidate with testDevice's HTTP probe. The first confirmed host is stored as
 * savedIP and replaces this task with ControlActivity. The scanner and scannerStarted fields are
 * shared with ExitClickListener and the ten-second timeout, and switchUI maps each UI state onto
 * the status text, spinner and Search button.
 */
package belsavo.belsavo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.crashlytics.android.Crashlytics;

public class LoadingActivity extends Activity {

    final String TAG = "Board";
    /**
     * When true, a Search tap skips the Wi-Fi check; the check in onCreate does not consult it.
     */
    boolean EMULATOR = false;
    /**
     * Replaced by each startScanner call; ExitClickListener stops it only while scannerStarted is
     * set.
     */
    MDNSScanner scanner;
    SharedPreferences prefs;
    /**
     * True from scanner.start until the first confirmed device or the timeout; the probe callback
     * checks and clears it, so only one device reaches the DeviceHandler.
     */
    boolean scannerStarted = false;

    protected TextView stateText;

    protected BootstrapButton searchButton;

    protected ProgressBar loading;

    protected FloatingActionButton settingsButton;

    protected FloatingActionButton exitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Breadcrumbs go to Crashlytics only when the application initialised it; the same guard
        // wraps each lifecycle log below.
        if (BelsavoApplication.isBelsavo) {
            Crashlytics.log(Log.DEBUG, "lifecycle", "LoadingActivity.onCreate");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_belsavo_board);

        stateText = findViewById(R.id.searchStateIndicator);
        searchButton = findViewById(R.id.search);
        loading = findViewById(R.id.ctrlActivityIndicator);
        settingsButton = findViewById(R.id.settings_btn);
        exitButton = findViewById(R.id.exit_btn);

        searchButton.setBootstrapBrand(new CustomBootstrapStyle(this));

        // Clear notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                // A null NetworkInfo means no active connection and, like a non-Wi-Fi network,
                // shows the no-Wi-Fi state with Search visible again.
                if (EMULATOR || (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                    start();
                } else {
                    switchUI(UI.NOWIFI);
                }
            }
        });

        Logger.log("Init");

        // Inside the anonymous listener, this refers to the listener, so the activity is captured
        // for the Intent.
        final Activity self = this;
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(self, SettingsActivity.class);
                startActivity(intent);
            }
        });

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // ExitClickListener's finishAndRemoveTask needs API 21.
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP)
            exitButton.setOnClickListener(new ExitClickListener(this));
        else
            exitButton.setVisibility(View.INVISIBLE);

        // Must be assigned before start() below, because searchDevice and trySavedIp read
        // useManualIP, manualIP and savedIP from it.
        prefs = getSharedPreferences("SETTINGS_SHARED_PREFERENCES_FILE_NAME", MODE_PRIVATE);

        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        // Unlike the Search button, this launch-time check has no EMULATOR bypass.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            start();
            Log.d("PINTEA", "WiFi Connected");
        } else {
            switchUI(UI.NOWIFI);
            Log.d("PINTEA", "WiFi Not Connected");
        }
    }

    /**
     * Entry point for each search attempt; a Search tap after NOWIFI or TIMEOUT calls it again and
     * runs a fresh fallback chain.
     */
    public void start () {
        switchUI(UI.SEARCHING);
        searchDevice(new DeviceHandler() {
            @Override
            public void handle(Device device) {
                // commit writes synchronously, so the host is stored before this activity
                // finishes; trySavedIp tries it first on the next search.
                prefs
                    .edit()
                    .putString("savedIP", device.host)
                    .commit();

                final Intent intent = new Intent(LoadingActivity.this, ControlActivity.class);
                intent.putExtra("host", device.host);
                // NEW_TASK with CLEAR_TASK replaces this task, so Back from ControlActivity does
                // not return to the search screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                LoadingActivity.this.startActivity(intent);
                // Zero resources disable the transition animation, here for the start and below
                // for finish.
                LoadingActivity.this.overridePendingTransition(0, 0);
                LoadingActivity.this.finish();
                LoadingActivity.this.overridePendingTransition(0, 0);
            }
        });
    }

    public BelsavoApplication application() {
        return (BelsavoApplication) getApplication();
    }

    /**
     * Called once per scan, before the scanner starts. The Handler is bound to the calling
     * thread's looper; after 10 000 ms it stops the scanner, clears the flag and shows TIMEOUT.
     */
    public void scheduleStopSearch(final MDNSScanner scanner) {
        Handler stopHandler = new Handler();
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stop();
                scannerStarted = false;
                switchUI(UI.TIMEOUT);
            }
        }, 10 * 1000); // 10 seconds
    }

    public void searchDevice(final DeviceHandler handler) {
        final boolean useManualIp = prefs.getBoolean("useManualIP", false);
        final String manualIP = prefs.getString("manualIP", "192.168.1.1");

        if (useManualIp) {
            testDevice(new Device(manualIP), new BooleanHandler() {
                @Override
                public void handle(boolean res) {
                    if (res) handler.handle(new Device(manualIP));
                    else trySavedIp(handler);
                }
            });
        } else {
            trySavedIp(handler);
        }
    }

    void trySavedIp(final DeviceHandler handler) {
        if (prefs.contains("savedIP")) {
            // The default is never used, since contains was checked first.
            final String savedIP = prefs.getString("savedIP", "127.0.0.1");
            testDevice(new Device(savedIP), new BooleanHandler() {
                @Override
                public void handle(boolean res) {
                    if (res) handler.handle(new Device(savedIP));
                    else startScanner(handler);
                }
            });
        } else {
            startScanner(handler);
        }
    }

    void startScanner(final DeviceHandler handler) {
        // The vendor comes from VendorBuilder; each call builds a new scanner and overwrites the
        // field.
        scanner = new MDNSScanner(this, new VendorBuilder().selectedVendor());
        scanner.setDeviceHandler(new DeviceHandler() {
            @Override
            public void handle(final Device device) {
                // Each discovered device gets its own probe, so several may be in flight; the
                // first success while scannerStarted is true wins and later successes are dropped.
                testDevice(device, new BooleanHandler() {
                    @Override
                    public void handle(boolean res) {
                        // Only the first device to answer while the scan runs is handed off.
                        if (res && scannerStarted) {
                            scannerStarted = false;
                            scanner.stop();
                            handler.handle(device);
                        }
                    }
                });
            }
        });
        // The timeout is armed before the scan starts, and scannerStarted is set only after start
        // returns.
        scheduleStopSearch(scanner);
        scanner.start();
        scannerStarted = true;
    }

    /**
     * Any successful HTTP response to GET /api/v1/getstate means reachable, and the body is not
     * read. Errors and timeouts report false. Each call creates its own request queue and stops it
     * once the probe is answered.
     */
    public void testDevice(Device device, final BooleanHandler handler) {
        Log.d("TESTEST", "Testing host: " + device.host);

        final RequestQueue queue = Volley.newRequestQueue(this);
        String url ="http://" + device.host + "/api/v1/getstate";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The queue serves only this one request, so it is stopped before the
                        // result is reported.
                        queue.stop();
                        handler.handle(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                queue.stop();
                handler.handle(false);
            }
        });

        queue.add(stringRequest);
    }

    @Override
    public void onStart() {
        if (BelsavoApplication.isBelsavo) {
            Crashlytics.log(Log.DEBUG, "lifecycle", "LoadingActivity.onStart");
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        if (BelsavoApplication.isBelsavo) {
            Crashlytics.log(Log.DEBUG, "lifecycle", "LoadingActivity.onResume");
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (BelsavoApplication.isBelsavo) {
            Crashlytics.log(Log.DEBUG, "lifecycle", "LoadingActivity.onPause");
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (BelsavoApplication.isBelsavo) {
            Crashlytics.log(Log.DEBUG, "lifecycle", "LoadingActivity.onStop");
        }
        super.onStop();
    }

    @Override public void onDestroy() {
        if (BelsavoApplication.isBelsavo) {
            Crashlytics.log(Log.DEBUG, "lifecycle", "LoadingActivity.onDestroy");
        }
        super.onDestroy();
    }

    /**
     * NOWIFI and TIMEOUT differ only in text: both hide the spinner and show Search so the user
     * can retry, while SEARCHING does the reverse. Every UI constant has a case, so default does
     * nothing.
     */
    void switchUI(UI ui) {
        Log.d("PINTEA", "Switching UI: " + ui.name());
        switch (ui) {
            case SEARCHING:
                stateText.setText(R.string.ui_searching);
                loading.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.INVISIBLE);
                break;
            case NOWIFI:
                stateText.setText(R.string.ui_no_wifi);
                loading.setVisibility(View.INVISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                break;
            case TIMEOUT:
                stateText.setText(R.string.ui_device_not_found);
                loading.setVisibility(View.INVISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
}
