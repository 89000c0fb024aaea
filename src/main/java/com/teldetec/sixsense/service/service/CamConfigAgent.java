/*
 * Runs two kinds of CAM configuration work over the vehicle's BLE controller: key actuation
 * service grants, and config updates sent as bulks. The constructor registers the agent both as an
 * interceptor for service grant results and as the bulk handler. startCamConfigUpdateProcess
 * enqueues the config bulks and then the apply bulk, records each one in pendingBulks, starts a
 * watchdog and sets TRANSMIT_BULKS. handleBulkResponse then updates those records; once the
 * outcome is SUCCESS or ERROR it reports it and resets to IDLE. A watchdog timeout or
 * cancelConfigUpdates resets through handleConfigUpdateAbort, and grant requests set
 * callInProgress, which consumeServiceGrantResult clears on a non-pending result.
 */
package com.teldetec.sixsense.service.service;

import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkMetadata;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkRequestBuilder;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkResponseCode;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkType;
import com.teldetec.sixsense.configupdate.model.ApplyBulk;
import com.teldetec.sixsense.configupdate.model.ConfigBulk;
import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;
import com.teldetec.sixsense.service.interactor.ConfigStatusReportApiInteractor;
import com.teldetec.sixsense.service.utils.GlobalMutexProvider;

import app.jalnoro.VehicleInterface;
import ble2.SorcScanner;
import ble2.SyncLock;
import sorc.BleEvents;
import sorc.Registry;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
final class CamConfigAgent implements CamConfigInterface, BleEvents.BulkHandler {

    static final String TAG = CamConfigAgent.class.getSimpleName();
    /**
     * Supplies the BLE controller for every grant request, bulk request and registration made
     * here.
     */
    private VehicleInterface tacsInterface;

    /**
     * IDLE when no update runs and TRANSMIT_BULKS once all bulks are enqueued. SUCCESS and ERROR
     * are held only inside handleBulkResponse, which reports them and resets to IDLE before it
     * returns.
     */
    CamConfigStatus camConfigStatus = CamConfigStatus.IDLE;

    /***********************************************
     * Service Grant Passcodes
     **********************************************/
    private static final short SERVICE_GRANT_ID_SWITCH_CONFIG = 0x0007;
    /**
     * isReservedServiceGrant claims both codes; switchKeyActuationConfig sends 0x0007 and
     * getKeyActuationConfig sends 0x0008.
     */
    private static final short SERVICE_GRANT_ID_SWITCH_CONFIG_STATUS = 0x0008;

    /***********************************************
     * Service Payload flags - these will be sent as a payload of the service grant from CAM
     **********************************************/
    private static final String PAYLOAD_CONFIG_GEAR_DEFAULT = "default";
    /**
     * Matched ignoring case against the payload of a SUCCESS result; any other payload, null
     * included, is reported as KEY_ACTUATION_UNKNOWN.
     */
    private static final String PAYLOAD_CONFIG_GEAR_INVERTED = "inverted";
    private static final String PAYLOAD_FLAG_TIMEOUT = "TIMEOUT";

    /**
     * The limit covers the whole update, not each bulk: handleBulkResponse never restarts the
     * timer, so every bulk must settle within 10 s of enqueueing.
     */
    private static final int BULK_TRANSFER_TIMEOUT_MSECS = 10_000;

    // Set while a service grant request of this agent awaits its result
    private boolean callInProgress = false;
    /**
     * Null whenever no timer is running; startBulkWatchdog and cancelBulkWatchdog keep it that
     * way.
     */
    private CountDownTimer bulkWatchdog;
    CamConfigInterface.Callback callback;
    private Gson gson;
    /**
     * Keyed by bulk ID and holds both the config bulks and the apply bulk of the current update; a
     * repeated ID replaces the earlier entry.
     */
    private Map<String, TransferStatus> pendingBulks;
    /**
     * Receives every status update for a known bulk, before this agent acts on it.
     */
    private ConfigStatusReportApiInteractor configStatusReportApiInteractor;

    /**
     * After registration the controller delivers grant results to consumeServiceGrantResult and
     * bulk status to handleBulkResponse.
     */
    CamConfigAgent(@NonNull VehicleInterface intf, @NonNull Callback callback){
        this.gson = new GsonBuilder().create();
        this.pendingBulks = new HashMap<>();
        this.tacsInterface = intf;
        this.callback = callback;
        tacsInterface.getBleController().updateInterceptor(this, Registry.InterceptorAction.REGISTER);
        tacsInterface.getBleController().setBulkHandler(this);
        this.configStatusReportApiInteractor = new ConfigStatusReportApiInteractor();
    }

    /**
     * Returns true only if every CONFIG_BULK entry has recorded CONFIG_UPDATE_OLD_REVISION; apply
     * bulk entries are skipped. With two config bulks at OLD_REVISION and CONFIG_UPDATE_DOWNLOADED
     * it returns false. With no config bulk entries at all it returns true, so an update that
     * carries only an apply bulk counts as redundant on its first known response.
     */
    private boolean allConfigBulksRedundant() {
        for (TransferStatus entry : pendingBulks.values()) {
            if (entry.bulkType == BulkType.CONFIG_BULK && !BulkResponseCode.CONFIG_UPDATE_OLD_REVISION.equals(entry.responseCode)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Can be called repeatedly; clearing the field lets later calls see that no timer is running.
     */
    void cancelBulkWatchdog() {
        if (bulkWatchdog != null) {
            bulkWatchdog.cancel();
            bulkWatchdog = null;
        }
    }

    @Override
    public void cancelConfigUpdates() {
        // Passing false means the callback gets only the IDLE "Process reset." report, with no
        // ERROR report first.
        handleConfigUpdateAbort(false);
    }

    @Override
    public boolean consumeScanResult(SorcScanner.Result scanResult) {
        // This agent never claims scan results.
        return false;
    }

    /***********************************************
     * All SGM status updates are handled through this method
     * @return true if this handler was responsible for this service grant ID and will consume the result
     **********************************************/
    @Override
    public boolean consumeServiceGrantResult(short sgmCode, BleEvents.GrantResult result, String payload) {
        // The code is checked first so results for other agents' grants pass on untouched. The
        // flag is cleared before reporting, so each request yields at most one final callback. A
        // pending result, reported as unknown, keeps it set for the final one.
        if (!isReservedServiceGrant(sgmCode)) { return false; }
        if (!callInProgress) { return false; }
        callInProgress = result == BleEvents.GrantResult.PENDING;
        // On SUCCESS the payload chooses the status, ignoring case: "Inverted" gives
        // KEY_ACTUATION_INVERTED. Each of the other results maps to a fixed status.
        switch (result) {
            case SUCCESS:
                if (PAYLOAD_CONFIG_GEAR_DEFAULT.equalsIgnoreCase(payload)) {
                    callback.reportKeyActuationConfigStatus(KeyActuationStatus.KEY_ACTUATION_DEFAULT);
                } else if (PAYLOAD_CONFIG_GEAR_INVERTED.equalsIgnoreCase(payload)) {
                    callback.reportKeyActuationConfigStatus(KeyActuationStatus.KEY_ACTUATION_INVERTED);
                } else if (PAYLOAD_FLAG_TIMEOUT.equalsIgnoreCase(payload)) {
                    callback.reportKeyActuationConfigStatus(KeyActuationStatus.KEY_ACTUATION_ERROR_TIMEOUT);
                } else {
                    callback.reportKeyActuationConfigStatus(KeyActuationStatus.KEY_ACTUATION_UNKNOWN);
                }
                break;
            case FAILED:
                callback.reportKeyActuationConfigStatus(KeyActuationStatus.KEY_ACTUATION_ERROR_CAM);
                break;
            case INVALID_TIME_FRAME:
                callback.reportKeyActuationConfigStatus(KeyActuationStatus.KEY_ACTUATION_ERROR_LEASE_EXPIRED);
                break;
            case DENIED:
                callback.reportKeyActuationConfigStatus(KeyActuationStatus.KEY_ACTUATION_ERROR_DENIED);
                break;
            case PENDING:
            default:
                callback.reportKeyActuationConfigStatus(KeyActuationStatus.KEY_ACTUATION_UNKNOWN);
                break;
        }
        return true;
    }

    @Override
    public Set<UUID> getConsumedDeviceIds() {
        // A new empty set on each call: the agent claims no devices.
        return new HashSet<>();
    }

    @Override
    public void getKeyActuationConfig() {
        // The flag is set before the request goes out, so a result reported right away is not
        // turned down by consumeServiceGrantResult.
        synchronized (SyncLock.LOCK) {
            callInProgress = true;
            tacsInterface.getBleController().requestServiceGrant(SERVICE_GRANT_ID_SWITCH_CONFIG_STATUS);
        }
    }

    /***********************************************
     * Processes bulk status updates reported by the BLE controller
     * @param bulkStatusUpdate status update of a pending bulk
     **********************************************/
    @Override
    public void handleBulkResponse(BulkMetadata bulkStatusUpdate) {
        // Holds the same mutex as startCamConfigUpdateProcess, so a response cannot be handled
        // while bulks are still being enqueued.
        synchronized (GlobalMutexProvider.MUTEX) {
            final String bulkId = bulkStatusUpdate.getBulkId();
            final TransferStatus entry = pendingBulks.get(bulkId);
            // Responses for IDs not in pendingBulks are dropped without reaching the interactor.
            // This includes responses that arrive after an update has finished or been reset.
            if (entry == null) {
                Log.w(TAG, "Ignoring bulk with unknown ID " + bulkId);
                return;
            }
            configStatusReportApiInteractor.updateConfigStatusForDevice(bulkStatusUpdate);
            BulkResponseCode statusCode = BulkResponseCode.fromInt(bulkStatusUpdate.getResponseCode());
            String logMsg = null;

            if (BulkType.CONFIG_BULK.equals(entry.bulkType)) {
                logMsg = String.format(Locale.getDefault(), "Config bulk '%s' has reported %s", bulkId, statusCode.name());
                // A recorded DOWNLOADED or OLD_REVISION keeps the update running.
                // ALREADY_IN_STORAGE, COLLECTED and DISCARDED change nothing, and any other code
                // ends the update as ERROR.
                switch (statusCode) {
                    case CONFIG_UPDATE_DOWNLOADED:
                    case CONFIG_UPDATE_OLD_REVISION:
                        // allConfigBulksRedundant reads this value, so a later DOWNLOADED
                        // replacing an OLD_REVISION makes the update count as not redundant.
                        entry.responseCode = statusCode;
                        break;
                    case CONFIG_UPDATE_ALREADY_IN_STORAGE:
                    case CONFIG_UPDATE_COLLECTED:
                    case CONFIG_UPDATE_DISCARDED:
                        // Do nothing
                        break;
                    case CONFIG_UPDATE_BLE_TRANSFER_ERROR:
                    case APPLY_UPDATE_FAILURE:
                    case APPLY_UPDATE_SUCCESS:
                    case CONFIG_UPDATE_BLE_VERSION_MISMATCH:
                    default:
                        entry.responseCode = statusCode;
                        camConfigStatus = CamConfigStatus.ERROR;
                        logMsg = String.format(Locale.getDefault(), "Config bulk '%s' download - ERROR", bulkId);
                        break;
                }

            } else if (BulkType.APPLY_BULK.equals(entry.bulkType)) {
                // Only APPLY_UPDATE_SUCCESS finishes the update successfully. The apply entry's
                // responseCode is never set, which is why allConfigBulksRedundant ignores apply
                // bulks.
                switch (BulkResponseCode.fromInt(bulkStatusUpdate.getResponseCode())) {
                    case APPLY_UPDATE_SUCCESS:
                        logMsg = "Applying new config - COMPLETED";
                        camConfigStatus = CamConfigStatus.SUCCESS;
                        break;
                    case CONFIG_UPDATE_BLE_TRANSFER_ERROR:
                    case CONFIG_UPDATE_BLE_VERSION_MISMATCH:
                        logMsg = "Applying new config - ERROR";
                        camConfigStatus = CamConfigStatus.ERROR;
                        break;
                    case APPLY_UPDATE_FAILURE:
                        // We only report the error if any config bulk failed outside of being redundant
                        if (!allConfigBulksRedundant()) {
                            logMsg = "Applying new config - ERROR";
                            camConfigStatus = CamConfigStatus.ERROR;
                        }
                        break;
                    case CONFIG_UPDATE_DOWNLOADED:
                    case CONFIG_UPDATE_COLLECTED:
                    default:
                        break;
                }
            } else {
                logMsg = String.format(Locale.US, "Got unexpected bulkd ID '%s' of type '%s'", bulkStatusUpdate.getBulkId(), (entry.bulkType == null ? "null" : entry.bulkType.name()));
                camConfigStatus = CamConfigStatus.ERROR;
            }

            pendingBulks.put(bulkId, entry);
            // Overrides both the message and the status, including an ERROR set above for the
            // apply bulk. An error on a config bulk stores a different response code in its entry,
            // so the update no longer counts as redundant and the ERROR stands.
            if (allConfigBulksRedundant()) {
                logMsg = "Applying new config - SKIPPED (All parts are already in use on CAM)";
                camConfigStatus = CamConfigStatus.SUCCESS;
            }
            // A final status is reported while the mutex is still held and before the reset. The
            // map is cleared and the watchdog stopped, so any later responses for these IDs are
            // ignored.
            switch (camConfigStatus) {
                case ERROR:
                case SUCCESS:
                    callback.reportConfigUpdateStatus(camConfigStatus, logMsg);
                    camConfigStatus = CamConfigStatus.IDLE;
                    pendingBulks.clear();
                    cancelBulkWatchdog();
                    break;
                case IDLE:
                    // A message is missing only when an apply bulk response set no status.
                    if (logMsg == null) { logMsg = "Unexpected bulk message received, discarding."; }
                    Log.d(TAG, logMsg);
                    break;
                case TRANSMIT_BULKS:
                    if (logMsg == null) { logMsg = "Bulk is processing..."; }
                    Log.d(TAG, logMsg);
                    break;
                default: break;
            }
        }
    }

    /**
     * The watchdog calls this with true, which gives two callbacks: ERROR and then IDLE.
     * cancelConfigUpdates calls it with false. Both paths leave no pending bulks and no timer.
     */
    void handleConfigUpdateAbort(boolean isError) {
        cancelBulkWatchdog();
        pendingBulks.clear();
        if (isError) {
            callback.reportConfigUpdateStatus(CamConfigStatus.ERROR, "Config update aborted due to error.");
        }
        camConfigStatus = CamConfigStatus.IDLE;
        callback.reportConfigUpdateStatus(camConfigStatus, "Process reset.");
    }

    @Override
    public void handleDisconnect() { }

    @Override
    public boolean isRequestingServiceGrant(short sgmCode) {
        // True only for this agent's two codes, and only while a request is outstanding.
        return isReservedServiceGrant(sgmCode) && callInProgress;
    }

    @Override
    public boolean isReservedServiceGrant(short code) {
        return (code == SERVICE_GRANT_ID_SWITCH_CONFIG || code == SERVICE_GRANT_ID_SWITCH_CONFIG_STATUS);
    }

    @Override
    public String name() {
        return CamConfigAgent.class.getCanonicalName();
    }

    /**
     * Any earlier timer is cancelled first, so at most one is tracked. Ticks every second only
     * log; when the timer finishes, the update is aborted as an error.
     */
    void startBulkWatchdog() {
        cancelBulkWatchdog();
        // Safety timeout
        bulkWatchdog = new CountDownTimer(BULK_TRANSFER_TIMEOUT_MSECS, 1000) {
            @Override
            public void onFinish() {
                handleConfigUpdateAbort(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Log.v(TAG, "Watchdog waiting for bulk transfer to complete ...");
            }
        }.start();
    }

    @Override
    public void startCamConfigUpdateProcess(HardwareDeviceConfigResponse hardwareDeviceConfigResponse) {
        synchronized (GlobalMutexProvider.MUTEX) {
            // A second start is refused with an ERROR report but leaves the state unchanged, so
            // the running update carries on.
            if (camConfigStatus != CamConfigStatus.IDLE) {
                callback.reportConfigUpdateStatus(CamConfigStatus.ERROR, "Update already in progress.");
            } else {
                Log.d(TAG, "Starting CAM config update...");
                pendingBulks.clear();
                try {
                    // Sort out the config bulks
                    for (ConfigBulk cfg: hardwareDeviceConfigResponse.configBulks) {
                        final ConfigBulk metadataOnly = new ConfigBulk();
                        metadataOnly.configBulkMetadata = cfg.configBulkMetadata;
                        String metaJson = gson.toJson(metadataOnly);
                        byte[] contentBytes = Base64.decode(cfg.content, Base64.DEFAULT);
                        BulkRequestBuilder request = new BulkRequestBuilder(
                                cfg.bulkId,
                                BulkType.CONFIG_BULK.getTypeId(),
                                metaJson,
                                contentBytes
                        );
                        Log.d(TAG, "Adding CFG bulk of ID = " + cfg.bulkId);
                        // The entry is recorded before the send. When the enqueue fails, the
                        // IOException below sends control to the catch block.
                        pendingBulks.put(cfg.bulkId, new TransferStatus(BulkType.CONFIG_BULK));
                        if (!tacsInterface.getBleController().sendBulkRequest(request)) {
                            throw new IOException("BLE enqueue failed - Config Bulk");
                        }
                    }
                    // If the apply bulk is missing or malformed, we throw and abort
                    final ApplyBulk metadataOnly = new ApplyBulk();
                    metadataOnly.applyBulkMetadata = hardwareDeviceConfigResponse.applyBulk.applyBulkMetadata;
                    String metaJson = gson.toJson(metadataOnly);
                    byte[] contentBytes = Base64.decode(hardwareDeviceConfigResponse.applyBulk.content, Base64.DEFAULT);
                    BulkRequestBuilder request = new BulkRequestBuilder(
                            hardwareDeviceConfigResponse.applyBulk.bulkId,
                            BulkType.APPLY_BULK.getTypeId(),
                            metaJson,
                            contentBytes
                    );
                    Log.d(TAG, "Adding APPLY bulk of ID = " + hardwareDeviceConfigResponse.applyBulk.bulkId);
                    pendingBulks.put(hardwareDeviceConfigResponse.applyBulk.bulkId, new TransferStatus(BulkType.APPLY_BULK));
                    if (!tacsInterface.getBleController().sendBulkRequest(request)) {
                        throw new IOException("BLE enqueue failed - Apply Bulk");
                    }
                    // The timer and TRANSMIT_BULKS are set only after every enqueue succeeds, so a
                    // failure part way leaves the status at IDLE.
                    startBulkWatchdog();
                    camConfigStatus = CamConfigStatus.TRANSMIT_BULKS;
                    callback.reportConfigUpdateStatus(camConfigStatus, "Bulks enqueued, waiting for the CAM.");
                } catch (Exception e) {
                    Log.e(TAG, "Error = " + e.getMessage());
                    pendingBulks.clear();
                    callback.reportConfigUpdateStatus(CamConfigStatus.ERROR, "Malformed bulks detected, aborting transfer.");
                }
            }
        }
    }

    @Override
    public void switchKeyActuationConfig() {
        // As in getKeyActuationConfig, the flag is set before the request so that an early result
        // is accepted.
        synchronized (SyncLock.LOCK) {
            callInProgress = true;
            tacsInterface.getBleController().requestServiceGrant(SERVICE_GRANT_ID_SWITCH_CONFIG);
        }
    }

    /**
     * responseCode stays null until handleBulkResponse records a code, which happens only for
     * config bulks.
     */
    private class TransferStatus {
        BulkType bulkType;
        BulkResponseCode responseCode;
        TransferStatus(BulkType itemType) {
            bulkType = itemType;
        }
    }
}
