package app.keyholder;

import androidx.annotation.NonNull;

import app.jalnoro.GrantEntry;
import app.jalnoro.Keyring;
import app.jalnoro.KeyringEntry;
import ble2.SorcScanner;
import ble2.SyncLock;
import logging.SdkLog;
import logging.Logger;
import events.DetailKeys;
import events.EventBase;
import events.StatusMessageKeys;
import sorc.BleEvents;
import sorc.Registry;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Intercepts scan results for devices in consumedDeviceIds. All mutable state is read and written
 * under SyncLock.LOCK.
 */
public class KeyholderDetector extends EventBase implements KeyholderLookup {

    private static final String TAG = KeyholderDetector.class.getSimpleName();
    // Same span as the vehicle search that SorcManager sets.
    private static final long SEARCH_TIMEOUT_MILLIS = 5000;

    /**
     * Returned by reference from getConsumedDeviceIds, so the registry sees every change,
     * including the clear in reset.
     */
    private Set<UUID> consumedDeviceIds = new HashSet<>();

    private UUID keyholderId = null;  // Used to save the keyholder ID from the keyring
    /**
     * Stays in the failed state until a lookup matches a keyring entry.
     */
    private KeyholderState status = KeyholderState.ERROR_KEYRING_LOOKUP_FAILED;
    private KeyholderListener listener;

    private BleEvents registry;  // Used to keeping SORC settings for this class

    // Used for timeouts
    private boolean searching = false;
    private Timer timer;
    private TimerTask timeoutTask;

    private class TimeoutTask extends TimerTask {

        private KeyholderDetector owner;  // Parent class which launched this task

        TimeoutTask(KeyholderDetector owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            SdkLog.warn(TAG, "Timeout searching for keyholder.");
            owner.onTimeout();
        }
    }

    public KeyholderDetector(KeyholderListener listener, BleEvents registry) {
        this.listener = listener;
        this.registry = registry;

        // Register as an interceptor
        registry.updateInterceptor(this, Registry.InterceptorAction.REGISTER);  // Register for interception
    }

    private void reset() {
        synchronized (SyncLock.LOCK) {
            consumedDeviceIds.clear();
            if (searching) {
                try {
                    timeoutTask.cancel();
                    timer.cancel();
                } catch (Exception e) {
                    SdkLog.warn(TAG, "Timer cleanup already done");
                }
                // A cancelled Timer or TimerTask cannot be scheduled again, so both are replaced
                // rather than reused.
                timer = new Timer();  // a timer instance cannot be reused
                timeoutTask = new TimeoutTask(this);
                searching = false;
            }
        }
        // Sent after every reset, outside the lock, so the registry picks up the cleared device
        // set.
        registry.updateInterceptor(this, Registry.InterceptorAction.UPDATE);  // Update the interceptor
    }

    /**
     * Tracks the keyholder ID in the scan results until a reading arrives or the timeout fires.
     */
    private void startSearch() {
        consumedDeviceIds.add(keyholderId);
        searching = true;
        if (timer == null) {
            timer = new Timer();
            timeoutTask = new TimeoutTask(this);
        }
        timer.schedule(timeoutTask, SEARCH_TIMEOUT_MILLIS);
        registry.updateInterceptor(this, Registry.InterceptorAction.UPDATE);
    }

    private void onTimeout() {
        synchronized (SyncLock.LOCK) {
            // A timeout that fires after the search has ended, for example after a reading was
            // delivered, does nothing.
            if (searching) {
                // keyholderId must be set by this point; toString on null throws.
                SdkLog.log(createLogEntry(StatusMessageKeys.keyholderStatusFailed, Logger.LogLevel.INFO, "Keyholder was not found before timeout")
                        .with(DetailKeys.keyholderID, keyholderId.toString())
                        .build());
                listener.onReading(new KeyholderReading(KeyholderState.KEYHOLDER_NOT_DETECTED));
                reset();
                registry.updateInterceptor(this, Registry.InterceptorAction.UPDATE);  // Re-register the interceptor
            }
        }
    }

    /**
     * Returns true for any result from a tracked device, even one that is not AVAILABLE or is too
     * short. Such results are swallowed without a reading. Untracked devices return false.
     */
    @Override
    public boolean consumeScanResult(SorcScanner.Result scanResult) {  // Receives scan results
        synchronized (SyncLock.LOCK) {
            // Check whether scan results correspond to expected devices
            if (consumedDeviceIds.contains(scanResult.getUuid())) {
                // Check whether scan result is a keyholder reading
                if (scanResult.getState().equals(BleEvents.ConnectionState.AVAILABLE)) {
                    // Read scan results
                    if (scanResult.getData() != null && scanResult.getData().length >= 47) {
                        KeyholderReading kr = new KeyholderReading(KeyholderState.KEYHOLDER_DETECTED);
                        byte[] scanResultBytes = scanResult.getData();

                        // Calculate vbatt
                        double vbatt;
                        // Unsigned big-endian 16-bit value from bytes 23 and 24. For example,
                        // 0x0200 = 512 counts gives 3.6 * 512 / 1024 = 1.8 V.
                        double ain1counts = (scanResultBytes[23] & 0xFF) << 8 | (scanResultBytes[24] & 0xFF);
                        vbatt = 3.6 * ain1counts / 1024.0;

                        // Parse rest of scan result data
                        boolean enabled = false;
                        // Big-endian 32-bit value from bytes 25 to 28. Byte 25 is left unmasked,
                        // but its sign bits are shifted out, so the result is the same as masking.
                        // serial is negative when byte 25 is 0x80 or higher.
                        int serial = (scanResultBytes[25] << 24)
                                | ((scanResultBytes[26] & 0xFF) << 16)
                                | ((scanResultBytes[27] & 0xFF) << 8)
                                | (scanResultBytes[28] & 0xFF);
                        // Any nonzero byte counts as enabled.
                        if ((scanResultBytes[29] & 0xFF) != 0) {
                            enabled = true;
                        }
                        // Unsigned byte, range 0 to 255.
                        int level = scanResultBytes[30] & 0xFF;

                        // Update reading
                        kr.update(true, enabled, serial, level, vbatt);
                        SdkLog.log(createLogEntry(StatusMessageKeys.keyholderStatusReceived, Logger.LogLevel.INFO, "Found keyholder")
                                .with(DetailKeys.keyholderID, keyholderId.toString())
                                .build());
                        listener.onReading(kr);  // Passes keyholder scan result to callback
                        // Clears the tracked devices, so later results from this device return
                        // false.
                        reset();  // Prepare for next reading
                    }
                }
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * This detector never claims, requests or reserves service grants.
     */
    @Override
    public boolean consumeServiceGrantResult(short serviceId, BleEvents.GrantResult result, String text) {
        return false;
    }

    @Override
    public boolean isRequestingServiceGrant(short serviceId) {
        return false;
    }

    @Override
    public boolean isReservedServiceGrant(short serviceId) {
        return false;
    }

    @Override
    public Set<UUID> getConsumedDeviceIds() {
        return consumedDeviceIds;
    }

    @Override
    public void handleDisconnect() {

    }

    /**
     * Order matters: clear the stored key ID, reset state and timer, then search. The first
     * matching vehicle returns true.
     */
    @Override
    public boolean lookupAccessGrant(@NonNull String accessGrantId, @NonNull Keyring keyring) {
        synchronized (SyncLock.LOCK) {
            // Start by clearing all previous data
            setGrantContext(accessGrantId, null);

            // Then reset the state and timer (must also be done prior to launching search)
            reset();

            // Attempt to match Access Grants
            String errorReason = "Failed to find access grant ID in keyring. Please check the access grant ID";
            try {
                for (KeyringEntry entry : keyring.entries) {  // For each entry in the keyring,
                    if (accessGrantId.equals(entry.entryId)) {  // Find the entry with a matching entry ID

                        for (GrantEntry grantBlob : keyring.vehicles) {
                            // Match the lease token in the keyring entry to the lease token in a BLOB entity
                            if (entry.lease.getSorcId().equals(grantBlob.lease.getSorcUuid().toString())) {  // We found a match!
                                // An empty keyholder ID means no keyholder is installed
                                String keyholderIDStr = grantBlob.keyholderId;
                                if (keyholderIDStr == null || keyholderIDStr.isEmpty()) {
                                    status = KeyholderState.KEYHOLDER_NOT_INSTALLED;
                                } else {
                                    // UUID.fromString throws on a malformed ID. That exception
                                    // lands in the catch below and the lookup fails.
                                    keyholderId = UUID.fromString(grantBlob.keyholderId);
                                    status = KeyholderState.KEYHOLDER_NOT_DETECTED;
                                    startSearch();
                                }

                                // Save key ID
                                setGrantContext(accessGrantId, grantBlob.keyId);

                                return true;
                            }
                        }
                        // Only set when an entry ID matched but no vehicle did. The search
                        // continues with later entries, and the last reason set is the one
                        // reported.
                        errorReason = "Failed to find matching BLOB for lease token in keyring. Keyring incomplete";
                    }
                }
            } catch (Exception e) {
                SdkLog.error(TAG, e.getMessage());
                errorReason = "Parsing exception during keyring processing. Keyring is malformed";
            }

            // Something is wrong with the keyring. Report status and exit.
            SdkLog.log(createLogEntry(StatusMessageKeys.accessGrantRejected, Logger.LogLevel.ERROR, errorReason)
                    .build());
            // Every false return leaves this state.
            status = KeyholderState.ERROR_KEYRING_LOOKUP_FAILED;
            return false;
        }
    }

    @Override
    public String name() {
        return KeyholderDetector.class.getCanonicalName();
    }

}
