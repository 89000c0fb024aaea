/*
 * Sends requests through HufHttpInterceptor inside a real OkHttpClient, whose last interceptor
 * plays the server. The tests check the headers the interceptor adds, and how it maps response
 * codes to UiCallback calls.
 */
package com.teldetec.sixsense.shared.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HufHttpInterceptorTest {

    /**
     * Callback calls in the order they arrive, so a test can check both which ones fired and their
     * order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The last request as it reached the fake server, after HufHttpInterceptor changed it.
     */
    private Request sent;

    private final HufHttpInterceptor.UiCallback callback = new HufHttpInterceptor.UiCallback() {
        @Override
        public void detectedApiVersionMismatch(String expectedApiVersion) {
            events.add("mismatch " + expectedApiVersion);
        }

        @Override
        public void signalExpiredLogin() {
            events.add("expired");
        }
    };

    /** Runs one request through the interceptor; the server answers with the given code. */
    private void call(HufHttpInterceptor interceptor, int code) throws IOException {
        // The second interceptor never calls chain.proceed, so nothing goes over the network. It
        // records the request and answers with the given code and a Compatibility-Version of
        // 3.0.0, which the 406 case passes to the callback.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).addInterceptor(chain -> {
            sent = chain.request();
            return new Response.Builder().request(sent).protocol(Protocol.HTTP_1_1).code(code).message("")
                    .header("Compatibility-Version", "3.0.0").body(ResponseBody.create(null, "")).build();
        }).build();
        client.newCall(new Request.Builder().url("http://127.0.0.1/api/service/vehicles/").build()).execute().close();
    }

    @Test
    public void requestCarriesAppHeadersAndTokenOnceSet() throws IOException {
        Locale locale = Locale.getDefault();
        // Fixes the default locale so Accept-Language is predictable; the finally block restores
        // it so later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        HufHttpInterceptor interceptor = new HufHttpInterceptor(null, "2.1.0", callback);
        try {
            call(interceptor, 200);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("de-DE, en", sent.header("Accept-Language"));
        assertEquals("2.1.0", sent.header("Accept-Compatibility-Version"));
        // This value comes from the interceptor itself, not from either constructor argument.
        assertEquals("Android - 5.3.0", sent.header("App-Version"));
        // With a null token, no Authorization header is sent until setToken is called.
        assertNull(sent.header("Authorization"));

        interceptor.setToken("t1");
        call(interceptor, 200);
        assertEquals("Bearer t1", sent.header("Authorization"));
    }

    @Test
    public void unauthorizedAndNotAcceptableAnswersAreReported() throws IOException {
        // An empty API version means no Accept-Compatibility-Version header is sent, as checked
        // right after the first call.
        HufHttpInterceptor interceptor = new HufHttpInterceptor("t1", "", callback);
        call(interceptor, 401);
        assertNull(sent.header("Accept-Compatibility-Version"));
        call(interceptor, 406);
        call(interceptor, 500);
        // 401 gives "expired", 406 gives a mismatch carrying the server's version, and 500 adds
        // nothing.
        assertEquals(List.of("expired", "mismatch 3.0.0"), events);
    }
}
