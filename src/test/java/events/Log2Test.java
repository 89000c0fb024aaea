package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import logging.Log2;
import logging.LogEntry;
import logging.Logger.LogLevel;
import logging.LogField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Log2Test {

    @After
    public void resetLevel() {
        Log2.setLogLevel(LogLevel.VERBOSE);
    }

    private static List<ShadowLog.LogItem> logs(String tag) {
        return ShadowLog.getLogsForTag(tag);
    }

    @Test
    public void statusEntryCarriesGrantContextEventLevelMessageAndFields() {
        EventBase manager = new EventBase() { };
        manager.setGrantContext("grant-1", "key-1");
        Log2.log(manager.createLogEntry(StatusMessageKeys.doorsLocked, LogLevel.INFO, "Doors locked")
                .with(LogField.sorcID, "sorc-1").with(DetailKeys.doorStatus, "LOCKED").build());
        manager.setGrantContext(null, null);
        Log2.log(new LogEntry(Log2.LogEvent.discoveryFailed, LogLevel.ERROR, "Scan failed").build());

        List<ShadowLog.LogItem> items = logs("Log2");
        assertEquals(2, items.size());
        assertEquals(Log.INFO, items.get(0).type);
        assertEquals("doorsLocked: Doors locked {accessGrantID=grant-1, sorcID=sorc-1, doorStatus=LOCKED}",
                items.get(0).msg);
        assertEquals(Log.ERROR, items.get(1).type);
        assertEquals("discoveryFailed: Scan failed", items.get(1).msg);
    }

    @Test
    public void linesAndEntriesBelowTheSetLevelAreDropped() {
        Log2.setLogLevel(LogLevel.WARNING);
        Log2.debug("t", "dropped");
        Log2.info("t", "dropped");
        Log2.logEvent(Log2.LogEvent.interfaceInitialized, LogLevel.INFO, "dropped");
        Log2.warn("t", "kept");
        Log2.error("t", new IllegalStateException("boom"));

        List<ShadowLog.LogItem> items = logs("t");
        assertEquals(2, items.size());
        assertEquals(Log.WARN, items.get(0).type);
        assertEquals(Log.ERROR, items.get(1).type);
        assertTrue(items.get(1).msg.contains("IllegalStateException: boom"));
        assertTrue(logs("Log2").isEmpty());
    }

    @Test
    public void nullMessageIsWrittenNotThrown() {
        Log2.error("t", (String) null);
        assertEquals("null", logs("t").get(0).msg);
    }
}
