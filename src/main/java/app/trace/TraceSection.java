package app.trace;

import android.os.Trace;

/**
 * Use with try-with-resources so each beginSection is paired with the endSection in close().
 */
public final class TraceSection implements AutoCloseable {
    private TraceSection(String message) {
        begin(message);
    }

    public static void begin(String message) {
        Trace.beginSection(truncateMessage(message));
    }

    /**
     * The end call must use the same message and cookie; both sides truncate alike, so long labels
     * still match.
     */
    public static void beginAsyncSection(String message, int cookie) {
        Trace.beginAsyncSection(truncateMessage(message), cookie);
    }

    // Labels of 124 characters or more are cut to 124 and followed by an ellipsis.
    private static String truncateMessage(String message) {
        // For example, a 200-character label becomes 127 characters.
        return message.length() >= 124 ? message.substring(0, 124) + "..." : message;
    }

    public static void endSection() {
        Trace.endSection();
    }

    public static void endAsyncSection(String message, int cookie) {
        Trace.endAsyncSection(truncateMessage(message), cookie);
    }

    public static TraceSection beginSection(String message) {
        return new TraceSection(message);
    }

    @Override
    public void close() {
        endSection();
    }
}
