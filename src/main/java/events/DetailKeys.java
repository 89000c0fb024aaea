package events;

/**
 * Detail keys of the vehicle interface's status entries.
 */
public enum DetailKeys {
    accessGrantID,
    deviceStatus,
    doorStatus,
    engineStartStatus,
    error,
    keyholderID,
    leaseTokenID,
    tacsVersion,
    telematicsStatus,
    telematicsValues
}
