/*
 * Adds the locale, fixed client headers, an optional API compatibility version and an optional
 * bearer token to each request before passing it down the chain. It then checks the response: a
 * 406 passes the server's Compatibility-Version header to the UiCallback, and a 401 calls
 * signalExpiredLogin. The response itself is returned unchanged. setToken replaces the token,
 * which takes effect on requests intercepted after the change.
 */
package com.teldetec.sixsense.shared.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Will alter any requests, to add header info common to all server-bound requests.
 */
public class HufHttpInterceptor implements Interceptor {

    static final String COMPATIBILITY_VERSION = "Compatibility-Version";
    static final int HTTP_CODE_NOT_ACCEPTABLE = 406;
    static final int HTTP_RESPONSE_CODE_UNAUTHORIZED = 401;
    private static final String DEFAULT_LANGUAGE = "en";

    private UiCallback uiCallback;
    private String expectedApiVersion;
    private String token;

    public HufHttpInterceptor(@Nullable String token, @Nullable String expectedApiVersion, @NonNull UiCallback uiCallback) {
        this.token = token;
        this.expectedApiVersion = expectedApiVersion;
        this.uiCallback = uiCallback;
    }

    private String getLocaleTag() {
        String locale = Locale.getDefault().toString();
        // Locale.toString joins parts with underscores, so en_GB becomes en-GB.
        return locale.replaceAll("_", "-");
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        String locale = getLocaleTag();
        // Appends English as a fallback unless the tag is exactly "en"; en_GB gives "en-GB, en",
        // while plain en stays "en".
        if (!DEFAULT_LANGUAGE.equals(locale)) {
            locale = locale + ", " + DEFAULT_LANGUAGE;
        }

        Request.Builder requestBuilder = chain.request().newBuilder();
        requestBuilder.addHeader("Accept-Language", locale)
                .addHeader("App-Version", "Android - 5.3.0")
                .addHeader("Content-Type", "application/json")
                .addHeader("X-hsm-client", "Android - 5.3.0");
        // An empty or null version sends no compatibility header at all.
        if (expectedApiVersion != null && !expectedApiVersion.isEmpty()) {
            requestBuilder.addHeader("Accept-Compatibility-Version", expectedApiVersion);
        }
        if (token != null && !token.isEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer " + token);
        }
        // The callbacks below run on whichever thread runs this call, after the response arrives.
        Response response = chain.proceed(requestBuilder.build());

        if (!response.isSuccessful()) {
            boolean controlExpiredLogin = response.code() == HTTP_RESPONSE_CODE_UNAUTHORIZED;
            if (response.code() == HTTP_CODE_NOT_ACCEPTABLE) {
                // The header may be absent, in which case null is passed.
                uiCallback.detectedApiVersionMismatch(response.header(COMPATIBILITY_VERSION));
            }
            if (controlExpiredLogin) {
                uiCallback.signalExpiredLogin();
            }
        }
        return response;
    }

    /**
     * A null or empty token drops the Authorization header from later requests.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Handles callbacks for specific events worth UI notifications
     */
    public interface UiCallback {

        void detectedApiVersionMismatch(@Nullable String expectedApiVersion);

        void signalExpiredLogin();
    }
}
