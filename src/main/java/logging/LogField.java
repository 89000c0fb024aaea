package logging;

/**
 * Field keys of the SDK's log entries.
 */
public enum LogField {
    androidSdkVersion,
    bleDeviceStatus,
    blobTableVersion,
    initialLogLevel,
    mockMode,
    phoneModel,
    secureAccessVersion,
    serviceGrantID,
    serviceGrantPayload,
    serviceGrantResult,
    sorcID
}
