/*
 * Runs SdkLog under Robolectric and reads what it wrote to android.util.Log through ShadowLog.
 * Structured entries are written under the tag "SdkLog" as "event: message {fields}". Plain
 * debug/info/warn/error lines use the tag they are given. Each kind is dropped below the level set
 * with setLogLevel.
 */
package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import logging.SdkLog;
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
public class SdkLogTest {

    /**
     * The log level is static, so it is reset after each test; otherwise a raised level would
     * silently drop another test's lines.
     */
    @After
    public void resetLevel() {
        SdkLog.setLogLevel(LogLevel.VERBOSE);
    }

    private static List<ShadowLog.LogItem> logs(String tag) {
        return ShadowLog.getLogsForTag(tag);
    }

    @Test
    public void statusEntryCarriesGrantContextEventLevelMessageAndFields() {
        // An empty anonymous subclass is enough to get createLogEntry, which takes the grant
        // context set on this instance.
        EventBase manager = new EventBase() { };
        manager.setGrantContext("grant-1", "key-1");
        SdkLog.log(manager.createLogEntry(StatusMessageKeys.doorsLocked, LogLevel.INFO, "Doors locked")
                .with(LogField.sorcID, "sorc-1").with(DetailKeys.doorStatus, "LOCKED").build());
        manager.setGrantContext(null, null);
        SdkLog.log(new LogEntry(SdkLog.LogEvent.discoveryFailed, LogLevel.ERROR, "Scan failed").build());

        List<ShadowLog.LogItem> items = logs("SdkLog");
        assertEquals(2, items.size());
        assertEquals(Log.INFO, items.get(0).type);
        // The grant id from the context appears as accessGrantID ahead of the fields added with
        // with(), which keep their order. The second value passed to setGrantContext does not
        // appear in the line.
        assertEquals("doorsLocked: Doors locked {accessGrantID=grant-1, sorcID=sorc-1, doorStatus=LOCKED}",
                items.get(0).msg);
        assertEquals(Log.ERROR, items.get(1).type);
        // An entry with no fields has no braces.
        assertEquals("discoveryFailed: Scan failed", items.get(1).msg);
    }

    @Test
    public void linesAndEntriesBelowTheSetLevelAreDropped() {
        SdkLog.setLogLevel(LogLevel.WARNING);
        SdkLog.debug("t", "dropped");
        SdkLog.info("t", "dropped");
        // Entries below the level are dropped too, which the empty "SdkLog" tag confirms at the
        // end.
        SdkLog.logEvent(SdkLog.LogEvent.interfaceInitialized, LogLevel.INFO, "dropped");
        SdkLog.warn("t", "kept");
        SdkLog.error("t", new IllegalStateException("boom"));

        List<ShadowLog.LogItem> items = logs("t");
        assertEquals(2, items.size());
        assertEquals(Log.WARN, items.get(0).type);
        assertEquals(Log.ERROR, items.get(1).type);
        // The throwable overload writes text that includes the exception's class name and message.
        assertTrue(items.get(1).msg.contains("IllegalStateException: boom"));
        assertTrue(logs("SdkLog").isEmpty());
    }

    @Test
    public void nullMessageIsWrittenNotThrown() {
        // The cast picks the String overload; the null is written as the text "null".
        SdkLog.error("t", (String) null);
        assertEquals("null", logs("t").get(0).msg);
    }
}
