package app.jalnoro;

import events.StatusListener;
import sorc.Registry;

/**
 * Controls the doors and the engine start of a vehicle connected via Bluetooth.
 */
public interface JalnoRo extends Registry, StatusListener {

    /**
     * A vehicle access state listener which can be used to react on certain vehicle access events.
     */
    public static interface StateListener {

        /**
         * Will be invoked, when the vehicle has answered an issued command.
         *
         * @param doorsState       the state of the doors after the processed command
         * @param engineStartState the state of the engine start after the processed command
         */
        void onStateChanged(DoorsState doorsState, EngineStartState engineStartState);
    }

    /**
     * Known states of the doors. Use these to react on the latest door status.
     */
    public static enum DoorsState {

        /**
         * The vehicle doors are locked.
         */
        DOORS_LOCKED,

        /**
         * The vehicle doors are unlocked.
         */
        DOORS_UNLOCKED,

        /**
         * The state is unknown. This is the initial state, the state after a disconnect and the
         * state when the reported door status is not recognized.
         */
        DOORS_UNKNOWN,

        /**
         * The doors can no longer be controlled as the lease has expired.
         */
        DOORS_LEASE_EXPIRED,

        /**
         * Indicates the insufficient permission to lock or unlock the doors.
         */
        DOORS_NOT_PERMITTED,

        /**
         * Indicates that the keys of this vehicle have been destroyed.
         */
        DOORS_INOPERABLE_KEY_DESTROYED,

        /**
         * Indicates that the door command failed.
         */
        DOORS_ERROR
    }

    /**
     * Known states of the engine start. Use these to react on the latest engine start state.
     */
    public static enum EngineStartState {

        /**
         * The engine start is enabled.
         */
        VEHICLE_START_POSSIBLE,

        /**
         * The engine start is disabled.
         */
        VEHICLE_START_IMPOSSIBLE,

        /**
         * The state is unknown. This is the initial state, the state after a disconnect and the
         * state when the reported engine start status is not recognized.
         */
        VEHICLE_START_UNKNOWN,

        /**
         * The engine start can no longer be controlled as the lease has expired.
         */
        VEHICLE_START_LEASE_EXPIRED,

        /**
         * The current keys do not permit to control the engine start.
         */
        VEHICLE_START_NOT_PERMITTED,

        /**
         * Indicates that the keys of this vehicle have been destroyed.
         */
        VEHICLE_START_IMPOSSIBLE_KEY_DESTROYED,

        /**
         * Indicates that the engine start command failed.
         */
        VEHICLE_START_ERROR
    }

    /**
     * Requests the current door status and engine start status from the vehicle via Bluetooth.
     * The received state is reported to the {@link StateListener}.
     */
    void requestStatus();

    /**
     * Disables or enables the engine start.
     *
     * @param disable if set to true, the engine start will be disabled, otherwise it will be enabled
     */
    void setEngineStartEnabled(boolean disable);

    /**
     * Requests the vehicle to lock its doors. The result is reported to the {@link StateListener}.
     */
    void lockDoors();

    /**
     * Requests the vehicle to unlock its doors. The result is reported to the {@link StateListener}.
     */
    void unlockDoors();
}
