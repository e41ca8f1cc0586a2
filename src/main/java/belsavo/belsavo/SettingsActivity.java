/*
 * Loads two settings into a checkbox and a text field on creation, and writes both back
 * synchronously each time the screen pauses.
 */
package belsavo.belsavo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Edits the manual address that LoadingActivity.searchDevice tries first when it is in use.
 * Written as the screen is left.
 */
public class SettingsActivity extends Activity {

    SharedPreferences prefs;

    protected CheckBox useManualIP;

    protected EditText manualIP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        useManualIP = findViewById(R.id.useManualIP);
        manualIP = findViewById(R.id.manualIP);

        // LoadingActivityTest reads this same file and these keys for the start screen's search,
        // so the names must stay in step.
        prefs = getSharedPreferences("SETTINGS_SHARED_PREFERENCES_FILE_NAME", MODE_PRIVATE);
        useManualIP.setChecked(prefs.getBoolean("useManualIP", false));
        manualIP.setText(prefs.getString("manualIP", ""));
    }

    @Override
    public void onPause() {
        // commit() writes before onPause returns, so a search started right after leaving this
        // screen sees the new values.
        prefs
            .edit()
            .putBoolean("useManualIP", useManualIP.isChecked())
            .putString("manualIP", manualIP.getText().toString())
            .commit();
        super.onPause();
    }
}
