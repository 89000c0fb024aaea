package com.microsoft.appcenter.crashes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.utils.ErrorLogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {

    @Test
    public void crashGoesToCrashesThenToTheReplacedHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AppCenter.setNetworkRequestsAllowed(false);
        AppCenter.start(RuntimeEnvironment.getApplication(), "00000000-0000-0000-0000-000000000000", Crashes.class);
        assertTrue(Crashes.isEnabled().get());

        List<Throwable> seen = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = (thread, e) -> {
            // Crashes has saved the crash before this handler runs.
            assertEquals(1, ErrorLogHelper.getStoredErrorLogFiles().length);
            seen.add(e);
        };
        Thread.setDefaultUncaughtExceptionHandler(previous);
        UncaughtExceptionHandler handler = new UncaughtExceptionHandler();
        handler.register();
        try {
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
            RuntimeException crash = new IllegalStateException("boom in test");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertEquals(1, seen.size());
            assertSame(crash, seen.get(0));
            File saved = ErrorLogHelper.getStoredErrorLogFiles()[0];
            assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("boom in test"));
            handler.unregister();
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
