/*
 * Collects shared enums, string keys and fixed numbers in a class whose private constructor leaves
 * only static use. Two of the enums carry small helpers: case-insensitive comparison with a
 * constant's name, and cycling through unit systems. The vehicle list passes DEVICE_TYPE_CAM and
 * DEVICE_TYPE_KEY_HOLDER to ViewUtils, so those values must match what ViewUtils expects.
 */
package com.teldetec.sixsense.service.constants;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class AppConstants {
    public enum BleConnectionMode {
        VEHICLE_CONTROL,
        CAM_INSTALLATION,
        CAM_DISABLE_MAINTENANCE_MODE_STATE,
        CAM_REMOVAL
    }

    public enum DeviceDetailView {
        INSTALLATION_VIEW,
        INSTALLED_VIEW,
        REMOVAL_VIEW
    }

    public enum AboutUsView {
        TERMS_VIEW,
        SUPPORT_VIEW,
        PRIVACY_POLICY_VIEW,
        COMPANY_DETAILS_VIEW,
        THIRD_PARTY_LICENSE_VIEW,
    }

    public enum MaintenanceModeTransitionStatus {
        ENTERING_MAINTENANCE_MODE, // entering mode via commissioning
        EXITING_MAINTENANCE_MODE,  // exiting mode via removal
        NO_TRANSITION;             // currently not transitioning mode states

        /**
         * Compares with the constant's name and ignores case, so "no_transition" matches
         * NO_TRANSITION. A null argument gives false.
         */
        public boolean equalsString(String maintenanceModeTransitionState) {
            return this.name().equalsIgnoreCase(maintenanceModeTransitionState);
        }
    }

    public enum DeviceTestStatus {
        HW_TEST_PENDING,
        HW_TEST_SUCCESS,
        HW_TEST_FAILURE_INVERTED,
        HW_TEST_FAILURE_OTHER,
        HW_TEST_FAILURE_REPEAT,
        HW_TEST_STATUS_UNKNOWN,
    }

    public enum LocalizedUnitSystem {
        US_STANDARD_UNITS,
        UK_STANDARD_UNITS,
        DE_STANDARD_UNITS;

        /**
         * Wraps around by ordinal: US goes to UK, UK to DE, and DE back to US. Reordering or
         * adding constants changes the cycle.
         */
        public LocalizedUnitSystem next() {
            LocalizedUnitSystem[] availableUnitSystems = LocalizedUnitSystem.values();
            return availableUnitSystems[(this.ordinal() + 1) % availableUnitSystems.length];
        }
    }

    static final String BUILD_FLAVOR_NINJA = "ninja";

    public static final String DEVICE_TYPE = "device_type";
    public static final String DEVICE_ID = "device_commissioning_id";
    public static final String SERIAL_NUMBER_DOES_NOT_EXIST = "";

    public static final String VEHICLE_MODEL_NAME = "model";
    public static final String VEHICLE_NAME = "name";
    public static final String VEHICLE_FUEL_TYPE = "fuelType";
    public static final String VEHICLE_BRAND_NAME = "brand";
    public static final String VEHICLE_LICENSE_PLATE = "licensePlate";

    public static final String DEVICE_TYPE_CAM = "cam";
    public static final String DEVICE_TYPE_KEY_HOLDER = "keyholder";

    public static final String SCAN_TYPE = "scan_type";
    public static final String SCAN_TYPE_CAM = "scan_type_cam";
    public static final String SCAN_TYPE_KEY_HOLDER = "scan_type_key_holder";
    public static final String SCAN_TYPE_API = "scan_type_api";

    /** Scan result codes */
    public static final int SCAN_RESULT_API = 1;
    /**
     * The distinct values 1 to 3 let a receiver tell which kind of scan produced a result.
     */
    public static final int SCAN_RESULT_CAM = 2;
    public static final int SCAN_RESULT_KEY_HOLDER = 3;

    public static final String CONTROL_VIEW_BUNDLE_DATA = "bundle_id";
    public static final String ABOUT_DETAILS_VIEW = "about_details_view";
    public static final String SHOW_VEHICLE_CONTROL = "show_vehicle_control";
    public static final String CAM_SCANNED_DATA = "cam_scanned_data";
    public static final String KEY_HOLDER_SCANNED_DATA = "key_holder_scanned_data";

    public static final String QR_CODE_SERVER = "server";

    public static final String FIRST_TIME_PERMISSION_CAMERA = "first_time_permission_camera";
    public static final String FIRST_TIME_PERMISSION_LOCATION = "first_time_permission_location";
    public static final String FIRST_TIME_PERMISSION_BLUETOOTH = "first_time_permission_bluetooth";
    public static final String EXPIRED_TOKEN_ACTION = "expired_token_action";
    public static final String API_MISMATCH_ACTION = "api_mismatch_action";

    /**
     * These pages are loaded from the app's bundled assets, not from the network.
     */
    public static final String IMPRINT_PAGE_URL = "file:///android_asset/imprint.html";
    public static final String LICENSE_PAGE_URL = "file:///android_asset/licenses.html";
    public static final String TERMS_PAGE_URL = "file:///android_asset/terms.html";

    // class name of the internal android DeadObjectException
    public static final String DEAD_OBJECT_EXCEPTION = "android.os.DeadObjectException";

    /**
     * StatusErrorCodes uses this charset to decode HTTP error bodies.
     */
    public static final Charset UTF_8_CHARSET = StandardCharsets.UTF_8;

    /**
     * 5 * 1000 = 5000 ms, which is five seconds.
     */
    public static final int TOAST_LENGTH_EXTRA_LONG = 5 * 1000; // milliseconds

    /**
     * Returns a fixed false without reading BUILD_FLAVOR_NINJA.
     */
    public static boolean isNinjaBuildFlavor() {
        return false;
    }

    private AppConstants() {}
}
