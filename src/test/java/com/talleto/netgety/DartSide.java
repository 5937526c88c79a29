/*
 * Test driver that launches MainActivity and sends method calls over its binary messenger on the
 * service channel, as the Dart side would. It idles the main looper until an answer arrives. After
 * each call it takes the service intents the activity sent from ShadowApplication and drives
 * SpeedService's lifecycle with them, keeping one ServiceController between calls. It can also
 * subscribe to the speed stream, collect events, and render a notification as one readable line.
 */
package com.talleto.netgety;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the Dart side through the Flutter stand-in, and Android's part in delivering the service
 * intents that MainActivity sends: started ones reach SpeedService, created once, and stopped ones
 * destroy it.
 */
public final class DartSide {
    /**
     * Method channel name that call uses; STREAM is the event channel that listen and cancel use.
     */
    static final String SERVICE = "com.talleto.netgety/service";
    static final String STREAM = "com.talleto.netgety/speedStream";

    /**
     * setup() takes the activity through create, start and resume, so its Flutter engine exists
     * before the messenger field below is read.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final List<Object> events = new ArrayList<>();
    private final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    private final ShadowApplication android = shadowOf((Application) RuntimeEnvironment.getApplication());
    /**
     * Null until the first started intent arrives, and null again after a stop intent destroys the
     * service.
     */
    public ServiceController<SpeedService> service;

    /** What the channel answered: "success" with its value, "error" with its code, or "notImplemented". */
    public static final class Answer implements MethodChannel.Result {
        public String kind;
        public Object value;
        /**
         * Set only on success, so tests can check that the result reached the main looper's
         * thread.
         */
        public boolean onMainThread;

        @Override public void success(Object result) { kind = "success"; value = result; onMainThread = Looper.getMainLooper().isCurrentThread(); }
        /**
         * Only the error code is kept, so toString shows e.g. "error ERROR".
         */
        @Override public void error(String code, String message, Object details) { kind = "error"; value = code; }
        @Override public void notImplemented() { kind = "notImplemented"; }

        @Override public String toString() { return kind + (value == null ? "" : " " + value); }
    }

    /** Sends a call with its arguments given as key, value, …, waits for its answer and delivers the service intents. */
    public Answer call(String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        // Arguments pair up, e.g. ("packageName", "x") gives {packageName=x}; an odd count throws
        // on the last key's missing value.
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        Answer answer = new Answer();
        messenger.invokeMethod(SERVICE, new MethodCall(method, map), answer);
        // Idles the main looper until some Result method sets kind. After ten seconds it gives up
        // and returns an Answer whose kind is still null.
        for (long end = System.currentTimeMillis() + 10_000; answer.kind == null && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idle();
        }
        deliverServiceIntents();
        return answer;
    }

    public void deliverServiceIntents() {
        // Each started intent becomes an onStartCommand with start id 1, and the service is
        // created only for the first one.
        for (Intent intent; (intent = android.getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(SpeedService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        // At most one stop is taken per call, after all starts are delivered, so a start and a
        // stop in the same call leave no service.
        if (android.getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }

    /** What a user sees of a notification: its title, its text and the name of its small icon. */
    public static String describe(Notification notification) {
        // The small icon appears by its resource entry name, so the output does not depend on
        // numeric resource ids.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | icon "
                + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(notification.getSmallIcon().getResId());
    }

    public void listen() {
        // Events are appended in arrival order, and the example prints only those added since its
        // last look.
        messenger.listen(STREAM, null, events::add);
    }

    public void cancel() {
        messenger.cancel(STREAM, null);
    }
}
