/*
 * Carries one Bluetooth vehicle command, picked from BLEConnectionCommand, together with the
 * payload that command needs. Each static factory creates a fresh event and sets its command; only
 * connectBLE and applyCamConfiguration also fill extra fields. Every field a factory does not set
 * stays null. A consumer reads getBleConnectionCommand first, then only the payload getters that
 * match that command.
 */
package com.teldetec.sixsense.service.event;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;
import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;
import com.teldetec.sixsense.service.utils.DeviceUtils;

import java.util.UUID;

public class BLEConnectionEvent {

    /**
     * Null only on an instance built with the implicit public constructor; every factory sets it.
     */
    private BLEConnectionCommand bleConnectionCommand;

    public BLEConnectionCommand getBleConnectionCommand() { return bleConnectionCommand; }

    /**
     * Returns the configuration stored by applyCamConfiguration; null on any event made by another
     * factory.
     */
    public HardwareDeviceConfigResponse getBulkResponse() {
        return hardwareDeviceConfig;
    }

    /**
     * Set only by connectBLE, as is the blob below; null on every other event, or when connectBLE
     * was given null.
     */
    public LeaseToken getLeaseToken() {
        return leaseToken;
    }

    public LeaseTokenBlob getLeaseTokenBlob() {
        return leaseTokenBlob;
    }

    private HardwareDeviceConfigResponse hardwareDeviceConfig;

    /**
     * Identifier that connectBLE derives from the Bluetooth address; package-private with no
     * getter, so only code in this package can read it.
     */
    UUID uuid = null;

    private LeaseToken leaseToken = null;

    private LeaseTokenBlob leaseTokenBlob = null;

    /**
     * Sixteen commands, each produced by exactly one factory below. Several factory names differ
     * from their constant: queryDoorEngineStatus gives FETCH_DOOR_ENGINE_STATUS and
     * enquireLockUnlockConfig gives ENQUIRE_SWITCH_CONFIG.
     */
    public enum BLEConnectionCommand {
        CONNECT_BLE,
        DISCONNECT_BLE,
        IMMOBILIZER_ON,
        IMMOBILIZER_OFF,
        LOCK_DOOR,
        UNLOCK_DOOR,
        FETCH_DOOR_ENGINE_STATUS,
        SWITCH_CONFIG,
        ENQUIRE_SWITCH_CONFIG,
        RECONFIGURE_MOCK_MODE,
        FETCH_TELEMATICS,
        APPLY_CAM_CONFIG,
        ENABLE_MAINTENANCE_MODE,
        DISABLE_MAINTENANCE_MODE,
        ENQUIRE_MAINTENANCE_MODE,
        CONFIRM_KEY_REPLACEMENT
    }

    /**
     * Only factory that takes a device address and lease credentials; the token and blob are
     * stored as given, unchecked.
     */
    public static BLEConnectionEvent connectBLE(final String deviceBtAddress, LeaseToken leaseToken, LeaseTokenBlob leaseTokenBlob) {
        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.CONNECT_BLE;
        // DeviceUtils turns the address string into a UUID, so the address must be in a form
        // convertStringToUUID accepts.
        event.uuid = DeviceUtils.convertStringToUUID(deviceBtAddress);
        event.leaseToken = leaseToken;
        event.leaseTokenBlob = leaseTokenBlob;

        return event;
    }

    public static BLEConnectionEvent disconnectBLE() {
        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.DISCONNECT_BLE;

        return event;
    }

    public static BLEConnectionEvent immobilizerOn() {

        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.IMMOBILIZER_ON;

        return event;
    }

    public static BLEConnectionEvent immobilizerOff() {

        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.IMMOBILIZER_OFF;

        return event;
    }

    public static BLEConnectionEvent lockDoor() {

        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.LOCK_DOOR;

        return event;
    }

    public static BLEConnectionEvent unlockDoor() {

        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.UNLOCK_DOOR;

        return event;
    }

    public static BLEConnectionEvent queryDoorEngineStatus() {

        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.FETCH_DOOR_ENGINE_STATUS;

        return event;
    }

    public static BLEConnectionEvent switchConfig() {

        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.SWITCH_CONFIG;

        return event;
    }

    public static BLEConnectionEvent enquireLockUnlockConfig() {

        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.ENQUIRE_SWITCH_CONFIG;

        return event;
    }

    /////////////////MOCK HARDWARE CONFIGURATION //////////////////
    public static BLEConnectionEvent reconfigureMock() {

        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.RECONFIGURE_MOCK_MODE;

        return event;
    }

    public static BLEConnectionEvent fetchTelematics() {
        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.FETCH_TELEMATICS;

        return event;
    }

    /**
     * Only factory that carries a configuration; it is read back through getBulkResponse, not
     * through a getter named after the field.
     */
    public static BLEConnectionEvent applyCamConfiguration(HardwareDeviceConfigResponse hardwareDeviceConfig) {
        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.APPLY_CAM_CONFIG;
        event.hardwareDeviceConfig = hardwareDeviceConfig;

        return event;
    }

    public static BLEConnectionEvent enableMaintenanceMode() {
        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.ENABLE_MAINTENANCE_MODE;

        return event;
    }

    public static BLEConnectionEvent disableMaintenanceMode() {
        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.DISABLE_MAINTENANCE_MODE;

        return event;
    }

    /**
     * Produces ENQUIRE_MAINTENANCE_MODE, the query counterpart of the enable and disable factories
     * above.
     */
    public static BLEConnectionEvent queryMaintenanceModeStatus() {
        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.ENQUIRE_MAINTENANCE_MODE;

        return event;
    }

    /**
     * Like most factories here it sets no payload, so every getter except getBleConnectionCommand
     * returns null on the result.
     */
    public static BLEConnectionEvent confirmKeyReplacement() {
        BLEConnectionEvent event = new BLEConnectionEvent();

        event.bleConnectionCommand = BLEConnectionCommand.CONFIRM_KEY_REPLACEMENT;

        return event;
    }
}
