/*
 * Fetches telematics readings over the BLE controller by asking for service grant 9 and turning
 * the grant's JSON reply into readings. requestData merges types into pendingRequests and asks for
 * the grant once while requestActive is set. consumeServiceGrantResult then parses the reply or
 * maps the failure to a Status, and notifyResults resets the request state, logs each reading and
 * hands the readings to the Callback. pendingRequests and requestActive are shared by these paths
 * and are changed under SyncLock.LOCK.
 */
package app.telematics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ble2.SorcScanner;
import ble2.SyncLock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import handler.TelematicsHandler;
import handler.TelematicsHandlerImpl;

import logging.SdkLog;
import logging.LogEntry;
import logging.Logger;
import logging.LogEventType;
import logging.LogField;

import events.DetailKeys;
import events.EventBase;
import events.StatusMessageKeys;

import sorc.BleEvents;
import sorc.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TelematicsService extends EventBase implements TelematicsProvider {
    private static final String TAG = TelematicsService.class.getSimpleName();

    private Callback listener;
    private BleEvents bleController;
    private TelematicsHandler telematicsHandler;

    /**
     * Holds the types asked for since the last result; being a set, each type gets one reading
     * when the grant result arrives.
     */
    private Set<DataType> pendingRequests = new HashSet<>();
    /**
     * Set from the grant request until results are delivered or the device disconnects. It stops a
     * second grant from being requested and makes consumeServiceGrantResult ignore results nobody
     * asked for.
     */
    private boolean requestActive = false;

    private Gson gson = new GsonBuilder().create();

    public TelematicsService(@NonNull Callback listener, @NonNull BleEvents bleController) {
        this.listener = listener;
        this.bleController = bleController;

        this.telematicsHandler = new TelematicsHandlerImpl(listener, bleController);

        bleController.updateInterceptor(this, Registry.InterceptorAction.REGISTER);

        SdkLog.info(TAG, "Telematics initialized");
    }

    private void sendStatus(LogEventType eventType, Logger.LogLevel level, String message) {
        sendStatusWithMessage(eventType, level, message, null);
    }

    /**
     * The device id is attached only while a device is current, and the telematics status detail
     * only when a value is given.
     */
    private void sendStatusWithMessage(LogEventType eventType, Logger.LogLevel level, String message, @Nullable String telematicStatusValue) {
        BleEvents.ConnectionInfo cinfo = bleController.getCurrentDevice();

        LogEntry entry = createLogEntry(eventType, level, message);
        if (cinfo != null)
            entry.with(LogField.sorcID, cinfo.getId().toString());
        if (telematicStatusValue != null)
            entry.with(DetailKeys.telematicsStatus, telematicStatusValue);

        SdkLog.log(entry.build());
    }

    /**
     * Accepts a reply only when flag_fuel_level is present and in 0..3 and the timestamp is
     * non-empty; a null reply fails here too.
     */
    private boolean isValidResponse(TelematicsResponse response) {
        if (response == null || response.flagFuelLevel == null) {
            return false;
        }

        int flag = response.flagFuelLevel;
        if (flag != 0 &&
                flag != 1 &&
                flag != 2 &&
                flag != 3) {
            return false;
        }

        return response.timestamp != null && !response.timestamp.isEmpty();
    }

    private TelematicsReading buildResult(@NonNull DataType dataType, TelematicsResponse response) {
        String timestamp;
        String value;
        String unit;

        if (!isValidResponse(response)) {
            return new TelematicsReading(dataType, Status.ERROR_REMOTE_FAILED);
        }

        // Odometer ignores the fuel flag and needs only its value. For fuel, flag 0 rules out both
        // levels, 1 rules out the absolute level and 2 the percentage, so only flag 3 allows both.
        // For example, flag 2 with both fields set yields an absolute reading in liters but
        // NOT_SUPPORTED for percentage.
        switch (dataType) {
            case ODOMETER:
                Double v = response.vehicleCanOdometer;
                if (v == null) {
                    return new TelematicsReading(dataType, Status.ERROR_NOT_SUPPORTED);
                }
                timestamp = response.timestamp;
                value = v.toString();
                unit = "meter";
                break;

            case FUEL_LEVEL_ABSOLUTE:
                if (response.fuelLevelAbsolute == null ||
                        response.flagFuelLevel == 0 ||
                        response.flagFuelLevel == 1) {
                    return new TelematicsReading(dataType, Status.ERROR_NOT_SUPPORTED);
                }
                timestamp = response.timestamp;
                value = response.fuelLevelAbsolute.toString();
                unit = "liter";
                break;

            case FUEL_LEVEL_PERCENTAGE:
                if (response.fuelLevelPercentage == null ||
                        response.flagFuelLevel == 0 ||
                        response.flagFuelLevel == 2) {
                    return new TelematicsReading(dataType, Status.ERROR_NOT_SUPPORTED);
                }
                timestamp = response.timestamp;
                value = response.fuelLevelPercentage.toString();
                unit = "percent";
                break;

            // Every current DataType has its own case, so this only answers a type without one.
            default:
                return new TelematicsReading(dataType, Status.ERROR_NOT_SUPPORTED);
        }

        return new TelematicsReading(dataType, timestamp, value, unit);
    }

    /**
     * Request state is reset before logging and before the callback, so a listener that calls
     * requestData from onResults starts a fresh grant rather than joining a finished one.
     */
    private void notifyResults(@NonNull Collection<TelematicsReading> results, String grantResultValue) {
        synchronized (SyncLock.LOCK) {
            pendingRequests.clear();
            requestActive = false;
        }

        // An empty collection means nothing was pending. It gets a single failure entry, and
        // grantResultValue is recorded only in this branch.
        if (results.isEmpty()) {
            sendStatusWithMessage(
                    StatusMessageKeys.telematicsRequestFailed,
                    Logger.LogLevel.ERROR,
                    "CAM did not provide any requested telematics data",
                    grantResultValue);
        } else {
            LogEntry entry;
            BleEvents.ConnectionInfo cinfo = bleController.getCurrentDevice();
            // Each reading gets its own log entry; a failed reading logs "=?" as its value, with
            // its status as the error.
            for (TelematicsReading result : results) {
                if (Status.SUCCESS.equals(result.getStatus())) {
                    entry = createLogEntry(StatusMessageKeys.telematicsReceived, Logger.LogLevel.INFO, "Received new telematics data from CAM");
                    entry.with(DetailKeys.telematicsValues, result.getDataType().name() + "=" + result.getValue() + " " + result.getUnit());
                } else {
                    entry = createLogEntry(StatusMessageKeys.telematicsRequestFailed, Logger.LogLevel.ERROR, "CAM did not provide the requested telematics data");
                    entry.with(DetailKeys.telematicsValues, result.getDataType().name() + "=?");
                    entry.with(DetailKeys.error, result.getStatus().name());
                }
                entry.with(DetailKeys.telematicsStatus, result.getStatus().name());
                if (cinfo != null) {
                    entry.with(LogField.sorcID, cinfo.getId().toString());
                }
                SdkLog.log(entry.build());
            }
        }
        listener.onResults(results);
    }

    /**
     * The pending types are copied under the lock because notifyResults clears the set. Each type
     * gets a reading with the same failure status.
     */
    private void notifyFailure(Status status) {
        Collection<TelematicsReading> results = new ArrayList<>();
        synchronized (SyncLock.LOCK) {
            for (DataType dataType : pendingRequests) {
                results.add(new TelematicsReading(dataType, status));
            }
        }
        notifyResults(results, status.name());
    }

    @Override
    public void onStatus(@Nullable String key, @Nullable String statusValue) {
        super.onStatus(key, statusValue);
        // Status goes both to the base class and to the handler, which was built with the same
        // listener and controller.
        telematicsHandler.onStatus(key, statusValue);
    }

    @Override
    public boolean consumeScanResult(SorcScanner.Result result) {
        // Returning false leaves every scan result unclaimed.
        return false;
    }

    @Override
    public boolean consumeServiceGrantResult(short serviceId, BleEvents.GrantResult result, String info) {
        // 9 is the service grant reserved for telematics
        if (9 != serviceId || !requestActive) {
            return false;
        }

        Status status = Status.ERROR_REMOTE_FAILED;
        switch (result) {
            case SUCCESS:
                Collection<TelematicsReading> results = new ArrayList<>();
                try {
                    TelematicsResponse response = gson.fromJson(info, TelematicsResponse.class);

                    // Every pending type is read from the same reply, so a reply that fails
                    // isValidResponse fails all of them alike.
                    for (DataType dataType : pendingRequests) {
                        results.add(buildResult(dataType, response));
                    }
                } catch (Exception e) {
                    // Handled below when returning status, with status still ERROR_REMOTE_FAILED.
                    break;
                }
                // Outside the try, so an exception from the listener is not taken for a failure.
                notifyResults(results, result.name());
                return true;

            // The grant is still in progress, so state is kept and a later result for this id
            // completes the request.
            case PENDING:
                return true;

            case INVALID_TIME_FRAME:
                status = Status.ERROR_PERMISSION_EXPIRED;
                break;

            case DENIED:
                status = Status.ERROR_DENIED;
                break;

            case FAILED:
                // Only this exact info text marks a lost connection; any other FAILED info falls
                // through to ERROR_REMOTE_FAILED.
                if ("Not connected".equals(info)) {
                    status = Status.ERROR_NOT_CONNECTED;
                    break;
                }
                // falls through

            default:
                status = Status.ERROR_REMOTE_FAILED;
                break;
        }
        notifyFailure(status);
        return true;
    }

    @Override
    public Set<UUID> getConsumedDeviceIds() {
        // Returns a new empty set on each call, so this object claims no device ids.
        return new HashSet<>();
    }

    @Override
    public void handleDisconnect() {
        // Pending types are dropped without any callback, so the listener gets no results for a
        // request cut off by a disconnect.
        synchronized (SyncLock.LOCK) {
            requestActive = false;
            pendingRequests.clear();
        }
    }

    @Override
    public boolean isRequestingServiceGrant(short serviceId) {
        return 9 == serviceId && requestActive;
    }

    @Override
    public boolean isReservedServiceGrant(short serviceId) {
        return 9 == serviceId;
    }

    @Override
    public String name() {
        return TelematicsService.class.getCanonicalName();
    }

    @Override
    public void requestData(Collection<DataType> dataTypes) {
        synchronized (SyncLock.LOCK) {
            // New types are merged even into an active request, so that grant's result answers
            // them too.
            pendingRequests.addAll(dataTypes);

            if (requestActive) {
                sendStatus(StatusMessageKeys.telematicsRequested, Logger.LogLevel.WARNING, "Redundant request for telematics data. Added any new data types to pending request");
            } else {
                sendStatus(StatusMessageKeys.telematicsRequested, Logger.LogLevel.INFO, "Telematics data requested from CAM");
                // The flag is set before the grant is requested, so a result delivered during
                // requestServiceGrant still passes the requestActive check in
                // consumeServiceGrantResult.
                requestActive = true;
                bleController.requestServiceGrant((short) 9);
            }
        }
    }
}
