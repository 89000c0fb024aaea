/*
 * Checks how StatusErrorCodes reads an HTTP status and a sub-code from a failure. httpError wraps
 * a status and body in a Retrofit HttpException, and each test compares what the two static
 * readers return for it and for a plain IOException.
 */
package com.teldetec.sixsense.service.constants;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatusErrorCodesTest {

    /**
     * The body is always declared as application/json, even when its text is not JSON, as in the
     * 500 case below.
     */
    private static HttpException httpError(int code, String body) {
        return new HttpException(Response.error(code, ResponseBody.create(MediaType.get("application/json"), body)));
    }

    @Test
    public void httpErrorGivesItsCodeAndSubCode() {
        HttpException error = httpError(403, "{\"subCode\":\"CLE-001\"}");
        assertEquals(403, StatusErrorCodes.getHttpErrorCode(error));
        assertEquals("CLE-001", StatusErrorCodes.getErrorSubCode(error));
    }

    @Test
    public void otherFailuresGiveBadRequestAndDefaultSubCode() {
        // A failure that is not an HttpException gives 400 and the sub-code "default". An HTTP
        // error whose body carries no readable subCode also gives "default".
        assertEquals(400, StatusErrorCodes.getHttpErrorCode(new IOException("offline")));
        assertEquals("default", StatusErrorCodes.getErrorSubCode(new IOException("offline")));
        assertEquals("default", StatusErrorCodes.getErrorSubCode(httpError(500, "<html>down</html>")));
    }
}
