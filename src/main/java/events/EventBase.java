package events;

import androidx.annotation.Nullable;

import logging.LogEntry;
import logging.Logger;
import logging.LogEventType;

/**
 * Keeps the current access-grant context and stamps its grant id into the status entries it
 * creates. The context is set from the interface and read from timer and BLE threads.
 */
public abstract class EventBase implements StatusListener {
    private volatile String grantId;

    @Override
    public void setGrantContext(@Nullable String grantId, @Nullable String keyId) {
        this.grantId = grantId;
    }

    @Override
    public void onStatus(@Nullable String key, @Nullable String value) {
    }

    protected LogEntry createLogEntry(LogEventType event, Logger.LogLevel level, String message) {
        LogEntry entry = new LogEntry(event, level, message);
        String id = grantId;
        if (id != null) {
            entry.with(DetailKeys.accessGrantID, id);
        }
        return entry;
    }
}
