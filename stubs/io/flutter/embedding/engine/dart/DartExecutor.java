// Stand-in for the Flutter engine's Dart executor, which no registry serves: it owns the messenger
// between the Dart side and the platform channels.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    /**
     * A plain class here, whereas Flutter's BinaryMessenger is an interface.
     */
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
