package app.jalnoro;

import android.content.Context;

import androidx.annotation.NonNull;

import app.keyholder.KeyholderListener;
import app.keyholder.KeyholderReading;
import app.telematics.TelematicsProvider;
import logging.Logger;
import sorc.BleEvents;
import sorc.BleMockController;
import vehicleinfo.VehicleInfo.VehicleDetails;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

/**
 * <p>
 * Public interface API for accessing the SORC control and access setup.
 * Instances are created with {@link Builder}.
 * </p>
 * <p>
 * An access grant is selected with {@link #loadAccessGrant(String, Keyring)}, after which
 * {@link #searchAndConnect()} starts the connection to the vehicle.
 * </p>
 * <p>
 * To stop the interface and close all access, use: {@link #close()}
 * </p>
 */
public interface VehicleInterface extends
        BleEvents.SorcListener,
        TelematicsProvider.Callback,
        KeyholderListener,
        JalnoRo.StateListener,
        Logger {

    /**
     * Closes the interface and the SORC controller and drops all loaded access grants.
     */
    void close();

    /**
     * Status of the BLE controller.
     *
     * @return Mock information
     */
    BleMockController getBleStatus();

    /**
     * Selects an access grant from the given keyring.
     *
     * @param accessGrantId The ID of the access grant to select.
     * @param accessKeyring The keyring holding the access grant.
     * @return true if successfully loaded, false if loading had some error
     */
    boolean loadAccessGrant(@NonNull String accessGrantId, @NonNull Keyring accessKeyring);

    /**
     * Cancels discovery and any active connection.
     */
    void cancelAll();

    /**
     * Retrieves a public reference to the Vehicle control interface.
     */
    @NonNull
    JalnoRo getVehicleControl();

    /**
     * Retrieves a public reference to the SORC controller.
     *
     * @deprecated This controls internal functionality and controlling directly
     * is not recommended. Use the interface provided by {@link #getVehicleControl}
     */
    @Deprecated
    @NonNull
    BleEvents getBleController();

    /**
     * Starts search and connect for the selected access grant.
     */
    void searchAndConnect();

    /**
     * Retrieves the access manager for the telematics data.
     */
    @NonNull
    TelematicsProvider getAccessManager();

    /**
     * The listener that receives every state update.
     */
    interface Listener {

        /**
         * Updates the status of the overall device behind the interface.
         *
         * @param status The new device status.
         * @param text   The additional text that can give more details.
         */
        void updateDeviceStatus(DeviceState status, String text);

        /**
         * Updates the status of a vehicle.
         *
         * @param status The new vehicle status.
         */
        void updateVehicleStatus(VehicleStatus status);
    }

    /**
     * Defines the connection state for the BLE connection.
     */
    enum ConnectionState {

        UNAVAILABLE,
        SEARCHING,
        SEARCHING_OVERDUE,
        AVAILABLE,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        REMOVED,
        /**
         * The keyring entries for the access grant are malformed.
         */
        LEASE_DATA_ERROR,
        LINK_LAYER_ERROR,
        BT_INTERFACE_GONE,
        SECURITY_ERROR,
        LEASE_EXPIRED,
        REMOTE_CLOSE,
        REMOTE_ERROR,
        REMOTE_GONE,
        AUTO_RECONNECT_FAIL,
        CONNECT_FINAL_FAIL,;


        public boolean isConnected() {
            return CONNECTED.equals(this);
        }

        /**
         * Gives the error for when the status indicates some problem
         */
        public boolean isError() {
            // The default is true, so every constant not listed, including LEASE_DATA_ERROR and
            // any added later, counts as an error. UNAVAILABLE and REMOVED do not.
            boolean retVal;
            switch (this) {
                default:
                    retVal = true;
                    break;

                case CONNECTED:
                case SEARCHING:
                case SEARCHING_OVERDUE:
                case CONNECTING:
                case DISCONNECTING:
                case AVAILABLE:
                case REMOVED:
                case UNAVAILABLE:
                    retVal = false;
                    break;
            }
            return retVal;
        }
    }

    /**
     * Access status. This is providing access to and the state of the vehicle status.
     */
    class VehicleStatus {
        /**
         * Mutable status with package-private setters. In the event callbacks the stored instance
         * itself is handed to the listener, so a kept reference sees later changes.
         */
        private String accessGrantId;
        private String vehicleName;

        /**
         * A new status starts UNAVAILABLE with UNAVAILABLE as previous state, so a first search
         * reads as UNAVAILABLE to SEARCHING.
         */
        private ConnectionState state = ConnectionState.UNAVAILABLE;
        private ConnectionState previousState = ConnectionState.UNAVAILABLE;
        private int rssi = 0;
        private String errorMessage = "";

        private KeyholderReading keyholderReading = null;
        private JalnoRo.DoorsState doorsState = JalnoRo.DoorsState.DOORS_UNKNOWN;
        private JalnoRo.EngineStartState vehicleStartState = JalnoRo.EngineStartState.VEHICLE_START_UNKNOWN;
        /**
         * setPermissions refills this set in place; setState swaps in a new empty set, so a set
         * obtained before that no longer follows updates.
         */
        private Collection<TelematicsProvider.TelematicsReading> permissions = new HashSet<>();
        private VehicleDetails vehicleDetails = null;

        VehicleStatus(@NonNull String accessGrantId, @NonNull String vehicleName) {
            this.accessGrantId = accessGrantId;
            this.vehicleName = vehicleName;
        }

        public String getAccessGrantId() {
            return accessGrantId;
        }

        public ConnectionState getState() {
            return state;
        }

        public JalnoRo.DoorsState getDoorsState() {
            return doorsState;
        }

        public JalnoRo.EngineStartState getVehicleStartState() {
            return vehicleStartState;
        }

        public ConnectionState getPreviousState() {
            return previousState;
        }

        public Collection<TelematicsProvider.TelematicsReading> getPermissions() {
            return permissions;
        }

        /**
         * Used for errors and removal: shifts the previous state and drops all per-connection
         * data, with RSSI back to 0.
         */
        void setState(ConnectionState newState, String errorMessage) {
            this.previousState = state;
            this.state = newState;
            this.rssi = 0;
            doorsState = JalnoRo.DoorsState.DOORS_UNKNOWN;
            vehicleStartState = JalnoRo.EngineStartState.VEHICLE_START_UNKNOWN;
            keyholderReading = null;
            vehicleDetails = null;
            permissions = new HashSet<>();
            this.errorMessage = errorMessage;
        }

        void setDoorAndStartState(JalnoRo.DoorsState doorsState, JalnoRo.EngineStartState startState) {
            this.doorsState = doorsState;
            vehicleStartState = startState;
        }

        /**
         * Used for normal transitions: shifts the previous state and clears the error message,
         * keeping door, keyholder, detail and permission data.
         */
        void setStateWithRssi(ConnectionState newState, int rssi) {
            this.previousState = state;
            this.state = newState;
            this.rssi = rssi;
            this.errorMessage = "";
        }

        void setKeyholderReading(KeyholderReading keyholderReading) {
            this.keyholderReading = keyholderReading;
        }

        void setVehicleDetails(VehicleDetails vehicleDetails) {
            this.vehicleDetails = vehicleDetails;
        }

        /**
         * Copies into the existing set, so duplicate readings collapse by their equals and
         * hashCode.
         */
        void setPermissions(Collection<TelematicsProvider.TelematicsReading> permissions) {
            this.permissions.clear();
            this.permissions.addAll(permissions);
        }

        @Override
        public String toString() {
            // An empty error message prints as NONE.
            return String.format(Locale.US,
                    "[ VehicleStatus: Grant=%s | Vehicle=%s | RSSI=%d | %s | %s | %s | error: %s ]",
                    accessGrantId, vehicleName, rssi, state.name(), doorsState.name(), vehicleStartState.name(),
                    errorMessage.isEmpty() ? "NONE" : errorMessage);
        }
    }

    /**
     * Defines the device state for the BLE interface.
     */
    enum DeviceState {
        /**
         * The device is ready to use
         */
        DEVICE_AVAILABLE,
        /**
         * The device does not support BLE.
         */
        DEVICE_NOT_SUPPORTED,
        /**
         * Bluetooth permissions are missing.
         */
        DEVICE_PERMISSION_ERROR,
        /**
         * The user has turned Bluetooth off.
         */
        DEVICE_DEACTIVATED,
        /**
         * The command queue limit was reached.
         */
        DEVICE_QUEUE_LIMIT_REACHED,
        /**
         * In all other cases there is a device error.
         */
        DEVICE_ERROR
    }

    /**
     * Configurator for a VehicleInterface instance.
     */
    class Builder {

        /**
         * This Builder has no setter for the raw SORC listener, tracing or retry limit, so those
         * keep the config defaults: null, off and 0.
         */
        private InterfaceConfig config = new InterfaceConfig();

        /**
         * Sets the context and listener for the interface.
         * These are mandatory.
         *
         * @param listener The listener that receives the status updates.
         * @param c        The context for this instance of the interface.
         */
        public Builder(@NonNull VehicleInterface.Listener listener, @NonNull Context c) {
            config.listener = listener;
            config.context = c;
        }

        /**
         * Finally just builds the instance when done with the configuration.
         * This will return null if some mandatory part of the configuration is missing, as
         * defined in {@link InterfaceConfig#isValid()}
         */
        public VehicleInterface build() {
            // Null unless the config is valid; building also creates the BLE controller and logs
            // startup.
            VehicleInterface retVal = null;
            if (config.isValid()) {
                retVal = new VehicleInterfaceImpl(config);
            }
            return retVal;
        }

        public Builder setMockMode(boolean enabled) {
            config.mockMode = enabled;
            return this;
        }

        /**
         * Passed to the BLE controller; the config default is 10000.
         */
        public Builder setQueueLimit(int limit) {
            config.queueLimit = limit;
            return this;
        }

        /**
         * Sets a custom connect timeout.
         *
         * @param timeout The time to wait for an attempted connection setup to succeed.
         */
        public Builder setConnectTimeout(long timeout) {
            // The config default is 30 * 1000 = 30000, on the same scale as the search timeout.
            config.connectTimeout = timeout;
            return this;
        }

        /**
         * Sets a custom search timeout.
         *
         * @param millis Time to wait for a search.
         */
        public Builder setSearchTimeout(long millis) {
            // The config default is 5 * 1000 = 5000 ms, that is 5 s.
            config.searchTimeout = millis;
            return this;
        }
    }
}
