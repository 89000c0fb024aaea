/*
 * Names the events that the vehicle interface and its managers report; they serve as a log entry's
 * event through LogEventType. LogEntry writes each constant's name() into the log line, so
 * renaming a constant changes the logged text. Many names also appear in SdkLog.LogEvent, but the
 * two enums are separate types.
 */
package events;

import logging.LogEventType;

/**
 * Events of the vehicle interface and of its managers.
 */
public enum StatusMessageKeys implements LogEventType {
    accessGrantAccepted,
    accessGrantRejected,
    bluetoothPoweredOFF,
    bluetoothPoweredON,
    bluetoothUnauthorized,
    bluetoothUnsupported,
    connectionCancelledByApp,
    connectionDisconnected,
    connectionEstablished,
    connectionFailed,
    connectionStarted,
    connectionStartedByApp,
    connectionTransferringBLOB,
    discoveryCancelledByApp,
    discoveryFailed,
    discoveryStarted,
    discoverySuccessful,
    doorsLockFailed,
    doorsLockRequested,
    doorsLocked,
    doorsStatusFailed,
    doorsStatusReceived,
    doorsStatusRequested,
    doorsUnlockFailed,
    doorsUnlockRequested,
    doorsUnlocked,
    engineDisableFailed,
    engineDisableRequested,
    engineDisabled,
    engineEnableFailed,
    engineEnableRequested,
    engineEnabled,
    engineStatusFailed,
    engineStatusReceived,
    engineStatusRequested,
    interfaceClosed,
    interfaceInitialized,
    keyholderStatusFailed,
    keyholderStatusReceived,
    telematicsReceived,
    telematicsRequestFailed,
    telematicsRequested
}
