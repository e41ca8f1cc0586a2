/*
 * Broadcast receiver that tracks screen state and refreshes control state after idle mode. When
 * the device leaves idle mode and a ControlActivity instance exists, it calls emit("getState") on
 * that instance. SCREEN_ON and SCREEN_OFF set the static wasScreenOn flag, which starts true.
 */
package belsavo.belsavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.util.Log;

public class SleepStateReceiver extends BroadcastReceiver {
    public static boolean wasScreenOn = true;

    /**
     * isDeviceIdleMode needs API 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("android.os.action.DEVICE_IDLE_MODE_CHANGED")) {
            Log.d("lifecycle", "Idle Mode CHanged");
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isDeviceIdleMode() && ControlActivity.instance != null) {
                ControlActivity.instance.emit("getState");
            }
        } else if(intent.getAction().equals("android.intent.action.SCREEN_ON")) {
            wasScreenOn = true;
        } else if(intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
            wasScreenOn = false;
        }
    }
}
