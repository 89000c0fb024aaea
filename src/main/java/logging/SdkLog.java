/*
 * All methods are static and pass through println, which checks two volatile switches: the enabled
 * flag and the minimum level. Plain calls take a caller's tag. Entry calls take the entry's own
 * level and always log under this class's simple name. Levels map to android.util.Log priorities
 * by ordinal offset from Log.VERBOSE: VERBOSE 2, DEBUG 3, INFO 4, WARNING 5, ERROR 6.
 */
package logging;

import android.util.Log;

import logging.Logger.LogLevel;

/**
 * The SDK's logger. Lines and entries go to android.util.Log when logging is enabled (the
 * default) and their level is at least the one set by {@link #setLogLevel}.
 */
public final class SdkLog {
    private static final String TAG = SdkLog.class.getSimpleName();

    /**
     * Volatile, so a change made on one thread takes effect for logging on every other thread.
     */
    private static volatile boolean enabled = true;
    private static volatile LogLevel threshold = LogLevel.VERBOSE;

    /** The SDK's own events. */
    public enum LogEvent implements LogEventType {
        bluetoothPoweredOFF,
        bluetoothPoweredON,
        bluetoothUnauthorized,
        bluetoothUnsupported,
        connectionCancelledByApp,
        connectionDisconnected,
        connectionEstablished,
        connectionFailed,
        connectionStarted,
        connectionStartedByApp,
        connectionTransferringBLOB,
        discoveryCancelledByApp,
        discoveryFailed,
        discoveryLost,
        discoveryStarted,
        discoveryStartedByApp,
        discoveryStopped,
        discoverySuccessful,
        interfaceClosed,
        interfaceInitialized,
        serviceGrantRequestFailed,
        serviceGrantRequested,
        serviceGrantResponseReceived
    }

    private SdkLog() {
    }

    public static void setLogLevel(LogLevel level) {
        threshold = level;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void verbose(String tag, String msg) {
        println(LogLevel.VERBOSE, tag, msg);
    }

    public static void debug(String tag, String msg) {
        println(LogLevel.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        println(LogLevel.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        println(LogLevel.WARNING, tag, msg);
    }

    public static void error(String tag, String msg) {
        println(LogLevel.ERROR, tag, msg);
    }

    public static void error(String tag, Throwable t) {
        println(LogLevel.ERROR, tag, Log.getStackTraceString(t));
    }

    public static void log(LogEntry entry) {
        println(entry.level, TAG, entry.toString());
    }

    public static void logEvent(LogEventType event, LogLevel level, String msg) {
        // The entry is built without fields, so its line is just "event: message".
        log(new LogEntry(event, level, msg));
    }

    /** A null message is written as "null" rather than thrown on by android.util.Log. */
    private static void println(LogLevel level, String tag, String msg) {
        // With threshold WARNING (ordinal 3), an INFO line (ordinal 2) is dropped and an ERROR
        // line (ordinal 4) is written at priority 6.
        if (enabled && level.ordinal() >= threshold.ordinal()) {
            Log.println(Log.VERBOSE + level.ordinal(), tag, String.valueOf(msg));
        }
    }
}
