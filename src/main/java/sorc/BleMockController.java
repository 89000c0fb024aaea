package sorc;

/**
 * Controls of the SDK's mock SORC (mock scanner and mock session), reached through
 * {@link BleEvents#getMockController()} in mock mode.
 */
public interface BleMockController {

    enum BleMockScenario {
        BLE_CONNECTS_IN_TIME,
        BLE_CONNECTS_WITH_SEARCH_OVERDUE,
        BLE_NEVER_FOUND,
        BLE_ERROR_NOT_SUPPORTED,
        BLE_ERROR_TURNED_OFF,
        BLE_ERROR_NO_PERMISSION,
        BLE_ERROR_TOO_MANY_ATTEMPTS,
        BLE_ERROR_KEY_DESTROYED,
        BLE_ERROR_MODE_PRECONDITIONS,
        BLE_ERROR_BULK_TRANSFER_FAIL
    }

    void setMockSettings(BleMockScenario scenario);

    /** Drops a mock session this many ms after it connected; 0 keeps it. */
    void setMockDisconnectDelay(int delayMs);

    void setMockGrantResult(short grantId, BleEvents.GrantResult result);
}
