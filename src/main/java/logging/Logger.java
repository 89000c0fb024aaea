package logging;

/**
 * The logger role. It holds the levels, ordered by severity, that {@link SdkLog} filters on.
 */
public interface Logger {
    enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    /** Switches all logging on or off. */
    void setLoggingEnabled(boolean enabled);
}
