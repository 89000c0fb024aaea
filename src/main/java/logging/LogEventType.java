package logging;

/**
 * An event that a log entry names: the SDK's own {@link SdkLog.LogEvent} or the vehicle
 * interface's {@link events.StatusMessageKeys}.
 */
public interface LogEventType {
    String name();
}
