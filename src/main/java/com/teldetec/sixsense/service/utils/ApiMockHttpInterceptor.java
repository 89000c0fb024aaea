/*
 * Mocks REST responses inside the OkHttp chain. intercept reads an HTTP override code and sub-code
 * from storage; a code of 0 sends the request on unchanged. For 200 or 204 the request is matched
 * to a route by regex, and the matching CommissioningApiMock method supplies the body and code.
 * For any other code a small JSON error body is returned with that code. HttpCallData collects the
 * request, its body text, the route and its captured id, and then the response fields that
 * buildHttpResponse turns into the final Response.
 */
package com.teldetec.sixsense.service.utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public class ApiMockHttpInterceptor implements Interceptor {
    static final String TAG = "ApiMockHttpInterceptor";

    /**
     * HTTP URI routes for the REST API endpoints
     */
    private enum RequestedResource {
        /**
         * Each constant except UNKNOWN_HTTP_ROUTE is keyed to one pattern in getPatterns, and
         * patterns with a capture group supply the id returned by getId.
         */
        POST_LOGIN_REQUEST,
        POST_VERIFY_DEVICE,
        GET_DEVICE_STATUS,
        GET_COMMISSIONINGS_FOR_ONE_VEHICLE,
        GET_VEHICLES,
        GET_LEASE_FOR_VEHICLE,
        GET_DEVICE_CONFIGURATION,
        GET_DEFAULT_DEVICE_CONFIGURATION,
        PUT_CAM_COMMISSIONING,
        PUT_KEYHOLDER_COMMISSIONING,
        PUT_UPDATE_CONFIG_STATUS,
        DELETE_CAM_COMMISSIONING,
        DELETE_KEYHOLDER_COMMISSIONING,
        /**
         * Has no pattern, so it is returned only when nothing matches or matching throws.
         */
        UNKNOWN_HTTP_ROUTE;

        /** RegEx pattern map used to match the specific HTTP requests with the supported routes */
        private static Map<RequestedResource, Pattern> patternMap = getPatterns();

        /** Used to store specific REST resource ID's */
        private String id = "";

        @NonNull
        /**
         * Gets the ID string for this requested resource if applicable
         */
        public String getId() { return this.id; }

        /** Returns the REST route specified by the HTTP <code>request</code> */
        public static RequestedResource fromRequest(@NonNull Request request) {
            try {
                // Example: a GET to "/service/vehicles/0a1b-2c/commissionings" becomes "GET
                // /service/vehicles/0a1b-2c/commissionings", which matches
                // GET_COMMISSIONINGS_FOR_ONE_VEHICLE with id "0a1b-2c".
                String representation = request.method().toUpperCase(Locale.getDefault()) + " " + request.url().encodedPath();

                // matches() needs the whole string to fit, and the first hit in the HashMap's
                // unspecified iteration order wins.
                for (Map.Entry<RequestedResource, Pattern> entry : patternMap.entrySet()) {
                    Matcher match = entry.getValue().matcher(representation);
                    if (match.matches()) {
                        RequestedResource resource = entry.getKey();
                        // The first capture group is stored on the enum constant itself, so the
                        // constant holds the most recently matched id for that route: a caller
                        // that wants its own id reads it at once. Routes without a group keep
                        // their initial empty id.
                        if (match.groupCount() >= 1) {
                            resource.id = match.group(1);
                        }
                        return resource;
                    }
                }

            } catch (IndexOutOfBoundsException | IllegalStateException e) {
                // A failed group lookup is logged and treated as an unknown route.
                Log.e(TAG, "Exception = " + e.getMessage());
            }

            return RequestedResource.UNKNOWN_HTTP_ROUTE;
        }

        private static Map<RequestedResource, Pattern> getPatterns() {
            var result = new HashMap<RequestedResource, Pattern>();

            // The leading "/?" accepts the path with or without its slash, and a trailing "/?"
            // allows one trailing slash.
            result.put(POST_LOGIN_REQUEST,
                    Pattern.compile("POST /?service/auth/login/?"));

            result.put(POST_VERIFY_DEVICE,
                    Pattern.compile("POST /?service/verifydevice/?"));

            result.put(GET_DEVICE_STATUS,
                    Pattern.compile("GET /?service/device/([0-9a-fA-F-]+)/?$"));

            result.put(GET_COMMISSIONINGS_FOR_ONE_VEHICLE,
                    Pattern.compile("GET /?service/vehicles/([0-9a-fA-F-]+)/commissionings/?$"));

            result.put(GET_VEHICLES,
                    Pattern.compile("GET /?service/vehicles/?$"));

            result.put(GET_LEASE_FOR_VEHICLE,
                    Pattern.compile("GET /?service/vehicles/([0-9a-fA-F-]+)/leasetoken/?"));

            result.put(GET_DEVICE_CONFIGURATION,
                    Pattern.compile("GET /?service/configupdate/configuration/([0-9a-fA-F-]+)/?"));

            // "default" contains letters outside hex (u, l, t), so it can only match this route
            // and never the id route above.
            result.put(GET_DEFAULT_DEVICE_CONFIGURATION,
                    Pattern.compile("GET /?service/configupdate/configuration/default/?"));

            result.put(PUT_CAM_COMMISSIONING,
                    Pattern.compile("PUT /?service/vehicles/([0-9a-fA-F-]+)/commissionings/cam/?"));

            result.put(PUT_KEYHOLDER_COMMISSIONING,
                    Pattern.compile("PUT /?service/vehicles/([0-9a-fA-F-]+)/commissionings/keyholder/?"));

            // Unlike most routes this one has no optional trailing slash, so a path ending in
            // "/status/" is unknown.
            result.put(PUT_UPDATE_CONFIG_STATUS,
                    Pattern.compile("PUT /?service/configupdate/device/([0-9a-fA-F-]+)/configuration/status"));

            result.put(DELETE_CAM_COMMISSIONING,
                    Pattern.compile("DELETE /?service/vehicles/([0-9a-fA-F-]+)/commissionings/cam/?"));

            result.put(DELETE_KEYHOLDER_COMMISSIONING,
                    Pattern.compile("DELETE /?service/vehicles/([0-9a-fA-F-]+)/commissionings/keyholder/?"));

            return result;
        }
    }

    /** HTTP MIME type used in mocking response to a request */
    static final String DEFAULT_MIME_TYPE = "application/json";

    /**
     * Supplies the mocked body and status code for each known route.
     */
    CommissioningApiMock apiMock;

    public ApiMockHttpInterceptor(@NonNull CommissioningApiMock apiMock) {
        this.apiMock = apiMock;
    }

    /** Returns a generated HTTP <code>Response</code> object from the supplied <code>data</code> */
    @NonNull
    private Response buildHttpResponse(@NonNull HttpCallData data, @NonNull Chain chain) throws IOException {
        // The response is built here alone: the real request is not sent on through the chain.
        return new Response.Builder()
            .code(data.responseCode)
            .message("Mocked response")
            .request(data.request)
            .protocol(Protocol.HTTP_1_1)
            .body(ResponseBody.create(MediaType.parse(data.mediaType), data.responseBody))
            .addHeader("Content-Type", data.contentType)
            .removeHeader("Pragma")
            .removeHeader("Cache-Control")
            .header("Cache-Control", "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 28)
            .build();
    }

    /**
     * Generates and returns an HTTP <code>Response</code> object describing a mocked response
     * JSON body for the given <code>httpStatusCode</code>
     */
    @NonNull
    private Response getMockedResponse(
            @NonNull Chain chain,
            int httpStatusCode,
            String errorSubCode) throws IOException {
        // Only these two override codes use the mock's data, and the mock's own code then replaces
        // the override; any other code, such as 500, is answered with an error body carrying that
        // code.
        if (HttpURLConnection.HTTP_OK == httpStatusCode || HttpURLConnection.HTTP_NO_CONTENT == httpStatusCode) {
            return buildHttpResponse(getResponseDataFromMock(chain), chain);
        }

        // Both paths end in buildHttpResponse, which labels the body as application/json and sets
        // max-stale to 60*60*24*28 = 2419200 seconds, 28 days.
        return buildHttpResponse(new HttpCallData(chain, httpStatusCode, errorSubCode), chain);
    }

    /** Generates and returns an encapsulated data object <code>HttpCallData</code> with fetched mocked JSON responses */
    @NonNull
    private HttpCallData getResponseDataFromMock(@NonNull Chain chain) {
        HttpCallData data = new HttpCallData(chain);

        Log.d(TAG, String.format("Getting mocked response for REST resource %s with ID=%s",
                data.requestedResource.name(), data.getRefId()));

        CommissioningApiMock.MockResponseData response;
        switch (data.requestedResource) {
            case POST_LOGIN_REQUEST:
                response = apiMock.postLoginRequest();
                break;

            case POST_VERIFY_DEVICE:
                response = apiMock.postVerifyDevice(data.requestBody);
                break;

            case GET_DEVICE_STATUS:
                response = apiMock.getDeviceStatus(data.getRefId());
                break;

            case GET_COMMISSIONINGS_FOR_ONE_VEHICLE:
                response = apiMock.getCommissioningsForOneVehicle(data.getRefId());
                break;

            case GET_VEHICLES:
                response = apiMock.getVehicles();
                break;

            case GET_LEASE_FOR_VEHICLE:
                // This mock call takes no id, although the route captures one.
                response = apiMock.getLeaseForVehicle();
                break;

            case GET_DEVICE_CONFIGURATION:
                response = apiMock.getDeviceConfiguration(data.getRefId());
                break;

            case GET_DEFAULT_DEVICE_CONFIGURATION:
                response = apiMock.getDefaultDeviceConfiguration();
                break;

            case PUT_CAM_COMMISSIONING:
                response = apiMock.putCamCommissioning(data.getRefId(), data.requestBody);
                break;

            case PUT_KEYHOLDER_COMMISSIONING:
                response = apiMock.putKeyholderCommissioning(data.getRefId(), data.requestBody);
                break;

            case PUT_UPDATE_CONFIG_STATUS:
                response = apiMock.putUpdateConfigStatus(data.getRefId());
                break;

            case DELETE_CAM_COMMISSIONING:
                response = apiMock.deleteCamCommissioning(data.getRefId());
                break;

            case DELETE_KEYHOLDER_COMMISSIONING:
                response = apiMock.deleteKeyholderCommissioning(data.getRefId());
                break;

            default:
                // UNKNOWN_HTTP_ROUTE lands here: the mock is not called and the answer is a 404
                // with the generic info body.
                String message = "Mock interceptor cannot handle unknown REST route: " + chain.request().url().encodedPath();
                Log.e(TAG, message);
                data.setResponseFromErrorCodes(HttpURLConnection.HTTP_NOT_FOUND, null);
                return data;
        }

        // Copies only the mock's body and code; the content types keep their JSON defaults.
        data.setResponseFromMockData(response);

        return data;
    }

    @Override
    @NonNull
    public Response intercept(@NonNull Chain chain) throws IOException {
        // An override code of 0 means pass-through; any other value turns on mocking.
        Integer statusCode = ServiceApp.getRepository().getStorageInterface().getHttpOverrideCode();
        String errSubCode = ServiceApp.getRepository().getStorageInterface().getErrorSubCode();
        // Locale.US keeps the %d formatting independent of the device locale.
        Log.d(
            TAG,
            String.format(
                Locale.US,
                "Mock interceptor processing request on route '%s' with override code %d (%s)...",
                chain.request().url().encodedPath(),
                statusCode,
                errSubCode.isEmpty() ? "no sub-code" : errSubCode
            )
        );

        // The Integer is unboxed for this comparison.
        if (0 == statusCode) {
            // No override code set: pass the request on unchanged
            return chain.proceed(chain.request());
        }

        return getMockedResponse(chain, statusCode, errSubCode);
    }

    /** Data helper class for mashing together HTTP response properties */
    private class HttpCallData {
        /**
         * Stays null until one of the setters runs; defaults are 200 and JSON.
         */
        byte[] responseBody = null;
        int responseCode = HttpURLConnection.HTTP_OK;
        String contentType = DEFAULT_MIME_TYPE;
        String mediaType = DEFAULT_MIME_TYPE;
        Request request;
        RequestedResource requestedResource;
        String requestBody = "";
        /**
         * Copied from the enum constant while the lock is held, so later matches cannot change it.
         */
        String refId;

        /** Collects the request, its body and the matched route from the interceptor's <code>Interceptor.Chain</code> */
        HttpCallData(@NonNull Chain chain) {
            this.request = chain.request();

            this.requestBody = stringifyRequestBody(chain.request());

            // The matched id is read at once, before another request's match overwrites it.
            synchronized (RequestedResource.class) {
                // Matching and reading the id both happen under the class lock, so another thread
                // in this constructor cannot overwrite the id between the two steps.
                this.requestedResource = RequestedResource.fromRequest(this.request);
                this.refId = this.requestedResource.getId();
            }
        }

        /**
         * Matches the route as usual, then replaces the response with an error body for the given
         * code.
         */
        HttpCallData(@NonNull Chain chain, int statusCode, @Nullable String errorCode) {
            this(chain);
            this.setResponseFromErrorCodes(statusCode, errorCode);
        }

        @NonNull
        private String stringifyRequestBody(@NonNull Request request) {
            String result = "";
            if (null != request.body()) {
                final Request copy;
                try {
                    // A rebuilt copy of the request is used for reading; its body is written into
                    // an okio Buffer.
                    copy = request.newBuilder().build();
                    final Buffer buffer = new Buffer();
                    copy.body().writeTo(buffer);
                    // Any IOException or NullPointerException is logged and leaves the result as
                    // "".
                    result = buffer.readUtf8();

                } catch (IOException | NullPointerException e) {
                    Log.e(TAG, "Exception = " + e.getMessage());
                }
            }

            return result;
        }

        /** Gets the resource ID from the current HTTP request route */
        @NonNull
        String getRefId() {
            return this.refId;
        }

        void setResponseFromErrorCodes(int statusCode, @Nullable String error) {
            this.responseCode = statusCode;
            if (null != error && !error.isEmpty()) {
                // Example: sub-code "E42" gives {"subCode": "E42", "info": "lorem ipsum"}; a null
                // or empty sub-code gives only the info field.
                this.responseBody = String.format(
                        Locale.getDefault(),
                        "{\"subCode\": \"%s\", \"info\": \"lorem ipsum\"}",
                        error).getBytes(AppConstants.UTF_8_CHARSET);
            } else {
                this.responseBody = "{\"info\": \"lorem ipsum\"}".getBytes(AppConstants.UTF_8_CHARSET);
            }
        }

        void setResponseFromMockData(@NonNull CommissioningApiMock.MockResponseData response) {
            // Takes over the mock's body and status code, for example 204.
            this.responseBody = response.body;
            this.responseCode = response.code;
        }
    }

}
