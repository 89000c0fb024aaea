package com.teldetec.sixsense.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void appStringResolvesThroughTheResourceApk() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.teldetec.sixsense.service", app.getPackageName());
        assertEquals("SixSense Service", app.getString(R.string.app_name));
    }
}
