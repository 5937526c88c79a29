// Stand-in for the Flutter engine's messenger, which no registry serves. It keeps the handlers
// registered on it by channel name, and lets a caller in the Dart side's place send a method call
// or start and cancel listening on an event channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A class holding handler maps, whereas Flutter's BinaryMessenger is an interface that sends
 * encoded byte buffers and has no invokeMethod, listen or cancel.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** Sends a call on a channel; a channel with no handler answers notImplemented, as Flutter does. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
