/*
 * Simulates BLE beacon scanning for a set of anchor UUIDs. setDeviceIds builds a map of Beacon
 * entries, start marks each one as searching and launches a poll thread, and that thread moves
 * each entry through timed states using thresholds from the BleConfig. Changes to the map and to
 * each entry's state happen while holding the shared SyncLock.LOCK object. The listener gets a
 * fresh snapshot after every setDeviceIds call, after a start or stop that took effect, and after
 * any poll that changed a state. The BleMockController setters write the scenario, disconnect
 * delay and grant results into the config's scan settings, which the next poll reads.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;

import logging.SdkLog;
import logging.SdkLog.LogEvent;
import logging.LogEntry;
import logging.Logger.LogLevel;
import logging.LogField;

import ble2.SorcScanner;
import ble2.SyncLock;

import sorc.BleConfig;
import sorc.BleEvents;
import sorc.BleMockController;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Mock BLE scanner that simulates BLE-based beacon behavior.
 */
public class BeaconScanner implements SorcScanner, BleMockController {
    private static final String TAG = BeaconScanner.class.getSimpleName();
    /**
     * The lock is the shared SyncLock.LOCK instance rather than a private object, so any other
     * code synchronizing on it is serialized with this scanner's updates.
     */
    private final Object lock = SyncLock.LOCK;
    /**
     * setDeviceIds replaces this map as a whole rather than editing it, so dropped ids disappear
     * while kept ids keep their Beacon and its current state.
     */
    private Map<UUID, Beacon> anchors = new HashMap<>();
    private boolean running = false;
    private Listener listener;
    private BleConfig config;
    /**
     * Marks the current poll thread; the loop compares itself to this field, so clearing or
     * replacing it makes an older thread exit on its next check.
     */
    private Thread thread;
    /**
     * Every 50 ms this advances each anchor's state under the lock. It notifies only when at least
     * one anchor changed, and it stops once running is cleared, a newer poll thread has replaced
     * it, or the thread is interrupted.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Example: if stop and then start run within one 50 ms sleep, the old thread wakes,
            // sees that thread now names the new one, and exits, leaving a single poller.
            while (running && thread == Thread.currentThread()) {
                // Check if we need to notify the listener about any changes
                boolean hasChanged = false;
                synchronized (lock) {
                    for (Beacon anchor : anchors.values()) {
                        // The loop keeps going after the first change, so every anchor advances on
                        // the same tick.
                        if (anchor.updateState(config)) {
                            hasChanged = true;
                        }
                    }
                }

                // The listener is called after leaving the lock; snapshotAnchors takes the lock
                // again to copy the anchors.
                if (hasChanged) {
                    notifyListener();
                }

                // Sleep briefly before checking again
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    SdkLog.error(TAG, ex);
                    break;
                }
            }
        }
    };

    public BeaconScanner(Listener listener, BleConfig config) {
        this.listener = listener;
        this.config = config;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onScanResults(snapshotAnchors());
        }
    }

    @Override
    public Result getResult(UUID anchorUuid) {
        // Returns the Beacon object itself, so later reads of its state reflect later poll
        // updates; an id that is not in the map gives null.
        return anchors.get(anchorUuid);
    }


    @Override
    public void start() {
        synchronized (lock) {
            // With no anchors set, start does nothing, so setDeviceIds must come first for the poll
            // thread to run.
            if (running || anchors.isEmpty()) {
                return;
            }

            // Start all anchor beacon discover mode
            running = true;
            // startSearch only acts on UNAVAILABLE anchors, so the first start stamps every
            // anchor's search start time at nearly the same moment.
            for (Beacon anchor : anchors.values()) {
                anchor.startSearch();
            }

            // Each start creates a new thread running the same pollTask; the thread field lets
            // older threads recognise that they have been replaced.
            thread = new Thread(pollTask);
            thread.start();
        }

        notifyListener();
    }

    @Override
    public void setDeviceIds(Set<UUID> anchors) {
        // A null or empty set clears the anchors before stop runs, so stop finds no anchors to
        // reset and only clears running and the thread if a scan was active.
        if (anchors == null || anchors.isEmpty()) {
            synchronized (lock) {
                this.anchors.clear();
            }
            stop();
        } else {
            synchronized (lock) {
                Map<UUID, Beacon> newAnchors = new HashMap<>();

                for (UUID anchorUuid : anchors) {
                    Beacon anchor = null;
                    // Reusing the existing Beacon keeps its state and search start time, so
                    // passing the same id again does not restart its timeout.
                    if (this.anchors.containsKey(anchorUuid)) {
                        anchor = this.anchors.get(anchorUuid);
                    } else {
                        anchor = new Beacon(anchorUuid);
                    }

                    newAnchors.put(anchorUuid, anchor);
                    // While scanning, new ids start searching at once; a reused id restarts only
                    // if it had dropped to UNAVAILABLE, for example after giving up when overdue.
                    if (running) {
                        anchor.startSearch();
                    }
                }

                this.anchors = newAnchors;
            }
        }
        // Notifies even when the id set is unchanged.
        notifyListener();
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (!running) {
                return;
            }

            // Clearing running and thread ends the poll loop at its next check; stopSearch returns
            // each anchor to UNAVAILABLE with rssi 0.
            running = false;
            for (Beacon anchor : anchors.values()) {
                anchor.stopSearch();
            }

            thread = null;
        }
        notifyListener();
    }

    /**
     * The returned set holds the live Beacon objects, so it does not change when the map is later
     * replaced, but the state of each entry can.
     */
    public Collection<Result> snapshotAnchors() {
        synchronized (lock) {
            Set<Result> results = new HashSet<>();
            for (Beacon anchor : anchors.values()) {
                results.add(anchor);
            }
            return results;
        }
    }

    @Override
    public void setMockSettings(BleMockScenario scenario) {
        // The poll thread reads discoveryMode on every tick, so a new scenario also applies to
        // searches already in progress.
        config.getScanConfig().discoveryMode = scenario;
    }

    @Override
    public void setMockDisconnectDelay(int delayMs) {
        config.getScanConfig().disconnectDelay = delayMs;
    }

    @Override
    public void setMockGrantResult(short lifecycleType, BleEvents.GrantResult grantResult) {
        // Overwrites the SUCCESS default that ScanConfig puts in for that lifecycle type.
        config.getScanConfig().resultOverrides.put(lifecycleType, grantResult);
    }

    /**
     * Moves from UNAVAILABLE to SEARCHING through startSearch, from SEARCHING to AVAILABLE or
     * SEARCHING_OVERDUE and from SEARCHING_OVERDUE to AVAILABLE or UNAVAILABLE through
     * updateState, and from any state back to UNAVAILABLE through stopSearch.
     */
    private static class Beacon implements Result {
        private UUID uuid;
        private long searchStartTime = 0;
        private int rssi = 0;
        private byte[] advertisement = null;
        private BleEvents.ConnectionState state = BleEvents.ConnectionState.UNAVAILABLE;

        Beacon(UUID uuid) {
            this.uuid = uuid;
            // The payload places the UUID's 32 hex digits, with dashes removed, between a fixed
            // prefix and suffix, so beacons differ only in those 16 bytes.
            String advertisementHex = "0201061BFF0A07" +
                    uuid.toString().replace("-", "") +
                    "03600000001600000B084B657920486F6C6465720303" +
                    "0A18";
            this.advertisement = hexToBytes(advertisementHex);
        }

        @Override
        public BluetoothDevice getDevice() {
            // A mock beacon has no backing device, so this is always null.
            return null;
        }

        @Override
        public BleEvents.ConnectionState getState() {
            return state;
        }

        @Override
        public UUID getUuid() {
            return uuid;
        }

        @Override
        public byte[] getData() {
            return advertisement;
        }

        @Override
        public int getRssi() {
            return rssi;
        }

        /**
         * Reads pairs of hex digits, and an odd trailing digit is dropped by the halved length;
         * for example "7F80" gives {127, -128}, because the byte cast wraps values above 127.
         */
        byte[] hexToBytes(String s) {
            int len = s.length() / 2;
            byte[] data = new byte[len];

            for (int i = 0; i < len; i++) {
                int index = i * 2;

                int value = Integer.parseInt(
                        s.substring(index, index + 2),
                        16
                );

                data[i] = (byte) value;
            }

            return data;
        }

        void startSearch() {
            // Anchors that are already found or searching keep their search start time, so only an
            // UNAVAILABLE anchor gets a new one.
            if (this.state != BleEvents.ConnectionState.AVAILABLE &&
                    this.state != BleEvents.ConnectionState.SEARCHING &&
                    this.state != BleEvents.ConnectionState.SEARCHING_OVERDUE
            ) {
                // Start tracking how long we've been not seeing this beacon
                SdkLog.log(new LogEntry(LogEvent.discoveryStarted, LogLevel.INFO, "Discovery started")
                        .with(LogField.sorcID, getUuid().toString())
                        .build()
                );
                this.searchStartTime = System.currentTimeMillis();
                this.state = BleEvents.ConnectionState.SEARCHING;
            }
        }

        void stopSearch() {
            SdkLog.log(new LogEntry(LogEvent.discoveryStopped, LogLevel.INFO, "Discovery stopped")
                    .with(LogField.sorcID, getUuid().toString())
                    .build()
            );
            this.searchStartTime = 0;
            this.rssi = 0;
            this.state = BleEvents.ConnectionState.UNAVAILABLE;
        }

        boolean updateState(BleConfig config) {
            // Check if we need to update this anchor's state
            if (this.state != BleEvents.ConnectionState.AVAILABLE) {
                long now = System.currentTimeMillis();
                // Elapsed time always counts from startSearch and is not reset on entering
                // SEARCHING_OVERDUE.
                long elapsed = now - this.searchStartTime;

                // Not searching, so no transitions apply
                if (this.state == BleEvents.ConnectionState.UNAVAILABLE) {
                    return false;
                }
                // Search is overdue: either found late or give up and move to UNAVAILABLE
                else if (this.state == BleEvents.ConnectionState.SEARCHING_OVERDUE) {
                    // Example: min 150 and max 250 give 200. In the overdue scenario an anchor
                    // becomes overdue once elapsed passes 250, and on the next tick elapsed
                    // already exceeds 200, so it is found straight away.
                    long midTimeout = (config.getMinTimeout() + config.getMaxTimeout()) / 2;

                    // Check if we're doing delayed found mode and the anchor is found halfway
                    // between the two timeouts
                    if (config.getScanConfig().discoveryMode == BleMockScenario.BLE_CONNECTS_WITH_SEARCH_OVERDUE &&
                            elapsed > midTimeout
                    ) {
                        SdkLog.log(new LogEntry(LogEvent.discoverySuccessful, LogLevel.INFO, "Discovery successful")
                                .with(LogField.sorcID, getUuid().toString())
                                .build()
                        );
                        this.state = BleEvents.ConnectionState.AVAILABLE;
                        return true;
                    } else if (elapsed > config.getMinTimeout()) {
                        SdkLog.log(new LogEntry(LogEvent.discoveryFailed, LogLevel.INFO,
                                "Failed to find SORC before timeout")
                                .with(LogField.sorcID, getUuid().toString())
                                .build()
                        );
                        this.state = BleEvents.ConnectionState.UNAVAILABLE;
                        return true;
                    }
                }
                // Still searching: move to AVAILABLE when found, or to SEARCHING_OVERDUE after the timeout
                else {
                    // Example: with BLE_CONNECTS_IN_TIME and timeoutMillis 250, the anchor is
                    // found on the first tick after 250 ms; in the two excluded scenarios it can
                    // only become overdue after the max timeout.
                    if (config.getScanConfig().discoveryMode != BleMockScenario.BLE_CONNECTS_WITH_SEARCH_OVERDUE &&
                            config.getScanConfig().discoveryMode != BleMockScenario.BLE_NEVER_FOUND &&
                            elapsed > config.getScanConfig().timeoutMillis
                    ) {
                        SdkLog.log(new LogEntry(LogEvent.discoverySuccessful, LogLevel.INFO, "Discovery successful")
                                .with(LogField.sorcID, getUuid().toString())
                                .build()
                        );
                        this.state = BleEvents.ConnectionState.AVAILABLE;
                        return true;
                    } else if (elapsed > config.getMaxTimeout()) {
                        this.state = BleEvents.ConnectionState.SEARCHING_OVERDUE;
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
