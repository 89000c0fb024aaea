/*
 * Holds HTTP status numbers and helpers that read details from failed Retrofit calls.
 * getHttpErrorCode returns the status of an HttpException and 400 for any other throwable.
 * getErrorSubCode parses the error body as JSON and returns its subCode field, or "default" when
 * the throwable is of another type or the body can't be read or parsed.
 */
package com.teldetec.sixsense.service.constants;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

public final class StatusErrorCodes {
    // List of HTTP error codes
    public static final int HTTP_CODE_OK = 200;
    public static final int HTTP_CODE_NO_CONTENT = 204;
    public static final int HTTP_CODE_BAD_REQUEST = 400;
    public static final int HTTP_CODE_UNAUTHORIZED = 401;
    public static final int HTTP_CODE_FORBIDDEN = 403;
    public static final int HTTP_CODE_NOT_FOUND = 404;
    public static final int HTTP_CODE_UNPROCESSABLE_ENTITY = 422;
    public static final int HTTP_INTERNAL_SERVER_ERROR = 500;
    public static final int HTTP_SERVICE_UNAVAILABLE = 503;

    public static final String BERTI_CLE_001 = "CLE-001";

    static final String DEFAULT_SUB_CODE = "default";

    static final String TAG = StatusErrorCodes.class.getSimpleName();

    static final String SUB_CODE = "subCode";

    private StatusErrorCodes() {}

    public static int getHttpErrorCode(Throwable exception) {
        if (exception instanceof HttpException) {
            return ((HttpException) exception).response().code();
        }
        // Throwables that are not HttpException, including null, are reported as 400, so callers
        // always get a status.
        return StatusErrorCodes.HTTP_CODE_BAD_REQUEST;
    }

    public enum NetworkErrorType {
        GET_COMMISSIONING_INPUT_INVALID,
        GET_COMMISSIONING_GENERAL_ERROR,
        VERIFY_DEVICE_TYPE_NOT_EXPECTED,
        VERIFY_DEVICE_ALREADY_INSTALLED,
        VERIFY_DEVICE_INPUT_INVALID,
        VERIFY_DEVICE_NOT_VERIFIED_BY_API,
        NO_INTERNET_CONNECTION,
        LOGIN_EXPIRED
    }

    public static String getErrorSubCode(Throwable exception) {
        if (exception instanceof HttpException) {
            try {
                // Decodes the error body as UTF-8. A null body ends in the NullPointerException
                // branch and a missing subCode key ends in JSONException; both return the default
                // sub code.
                String json = new String(((HttpException) exception).response().errorBody().bytes(), AppConstants.UTF_8_CHARSET);
                return new JSONObject(json).getString(SUB_CODE);
            } catch (JSONException | IOException | NullPointerException ex) {
                Log.e(TAG, "Error in sub code = " + ex.getMessage());
            }
        }
        return DEFAULT_SUB_CODE;
    }
}
