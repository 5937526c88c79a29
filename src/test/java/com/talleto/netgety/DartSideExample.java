/*
 * Runs a script of calls against the app, skipping blank and # lines. A traffic line sets the
 * shadow mobile counters. A tick advances the main looper one second and prints the service's
 * notification, new stream events and any limit alert. Any other line is a method call, printed
 * with its answer. Arguments are key=value words, converted to the types Flutter's codec delivers.
 */
package com.talleto.netgety;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Starts the app as its users do: Android (Robolectric) launches MainActivity, and this example
 * plays the Dart side with the calls read from the file named by -Dcalls (example/calls.txt by
 * default). Not a test: the default test run leaves it out; the README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSideExample {
    @Test
    public void run() throws Exception {
        // The mobile counters start at zero, so traffic values in the script are absolute totals.
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        DartSide dart = new DartSide();
        dart.listen();
        NotificationManager notifications = dart.activity.getSystemService(NotificationManager.class);
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls", "example/calls.txt")))) {
            // A blank line splits into one empty word, which the next check skips the same way as
            // a comment.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            List<Object> arguments = new ArrayList<>();
            for (int i = 1; i < words.length; i++) {
                // Limit 2 keeps any further = inside the value; a word without = fails at pair[1].
                String[] pair = words[i].split("=", 2);
                arguments.add(pair[0]);
                arguments.add(value(pair[1]));
            }
            if (words[0].equals("traffic")) {
                // traffic takes rx then tx by position in the flat list, so the key names are
                // ignored. Both values have to fit in an int, e.g. "traffic rx=2048 tx=512".
                ShadowTrafficStats.setMobileRxBytes((Integer) arguments.get(1));
                ShadowTrafficStats.setMobileTxBytes((Integer) arguments.get(3));
            } else if (words[0].equals("tick")) {
                // Counts the events already seen so only the ones this tick produced are printed.
                int seen = dart.events.size();
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
                // dart.service has to exist here, so a tick before any start call fails with a
                // NullPointerException.
                System.out.println("notification: " + DartSide.describe(shadowOf(dart.service.get()).getLastForegroundNotification()));
                dart.events.subList(seen, dart.events.size()).forEach(event -> System.out.println("event: " + event));
                // 2 is the limit alert's id; cancelling it after printing means a later tick shows
                // only a new alert.
                Notification alert = shadowOf(notifications).getNotification(2);
                if (alert != null) {
                    System.out.println("alert: " + DartSide.describe(alert));
                    notifications.cancel(2);
                }
            } else {
                System.out.println(dart.call(words[0], arguments.toArray()));
            }
        }
    }

    /** As Flutter's codec hands them on: booleans, whole numbers as Integer or else Long, and strings. */
    private static Object value(String text) {
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        try {
            long number = Long.parseLong(text);
            // Narrows to Integer when the value fits, e.g. 5 gives Integer 5 and 3000000000 gives
            // Long.
            return number == (int) number ? (Object) (int) number : (Object) number;
        } catch (NumberFormatException notANumber) {
            return text;
        }
    }
}
