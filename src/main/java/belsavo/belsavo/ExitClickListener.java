/*
 * Exit-button listener that stops the activity's scanner if a scan is running, then finishes the
 * activity and removes its task from recents.
 */
package belsavo.belsavo;

import android.annotation.SuppressLint;
import android.view.View;

class ExitClickListener implements View.OnClickListener {
    final LoadingActivity activity;

    ExitClickListener(LoadingActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        if (activity.scanner != null && activity.scannerStarted) {
            activity.scanner.stop();
        }
        activity.finishAndRemoveTask();
    }
}
