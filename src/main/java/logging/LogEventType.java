package logging;

/**
 * An event that a log entry names: the SDK's own {@link Log2.LogEvent} or the vehicle
 * interface's {@link events.StatusMessageKeys}.
 */
public interface LogEventType {
    String name();
}
