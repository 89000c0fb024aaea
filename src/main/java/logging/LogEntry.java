package logging;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One structured log entry: an event, its level, a message and key=value fields in the order
 * they were added. Keys are {@link LogField} or {@link events.DetailKeys} constants.
 */
public class LogEntry {
    final LogEventType event;
    final Logger.LogLevel level;
    private final String message;
    private final Map<Enum<?>, String> fields = new LinkedHashMap<>();

    public LogEntry(LogEventType event, Logger.LogLevel level, String message) {
        this.event = event;
        this.level = level;
        this.message = message;
    }

    public LogEntry with(Enum<?> key, String value) {
        fields.put(key, value);
        return this;
    }

    public LogEntry build() {
        return this;
    }

    /** The logcat line: "event: message {key=value, ...}". */
    @Override
    public String toString() {
        return event.name() + ": " + message + (fields.isEmpty() ? "" : " " + fields);
    }
}
