package belsavo.belsavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app in its host, not a test: Wi-Fi active with the address that -Dwifi.address gives
 * (127.0.0.1), LoadingActivity launched, the main looper run in step with real time for
 * -Dlaunch.seconds (60), what the app asks to start started, and what the screen shows printed as it
 * changes. mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        Host.wifi(System.getProperty("wifi.address", "127.0.0.1"));
        Activity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        String last = "";
        long end = System.currentTimeMillis() + 1000 * Long.getLong("launch.seconds", 60);
        while (System.currentTimeMillis() < end) {
            String shown = screen.getClass().getSimpleName() + ": " + text(screen.getWindow().getDecorView());
            if (!shown.equals(last))
                System.out.println(last = shown);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Activity next = Host.startRequestedActivity();
            if (next != null)
                screen = next;
            Host.startRequestedService();
        }
    }

    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText().length() > 0 ? "[" + ((TextView) view).getText() + "] " : "";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(text(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
