/*
 * Declares the persisted settings and per-vehicle data the service reads and writes: login state
 * and token, customer URL and API versions, mock switches, vehicles and their configurations,
 * error overrides, serial numbers and device statuses. ApiRepositoryImpl reads the URL, token,
 * versions and mock mode only while building its clients, so later changes to them take effect
 * after a rebuild.
 */
package com.teldetec.sixsense.service.repository;

import androidx.annotation.NonNull;

import com.teldetec.sixsense.berti.model.LeaseForVehicle;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.service.CamConfigInterface;
import com.teldetec.sixsense.service.utils.ApiVersion;

import java.util.List;
import java.util.Set;

public interface Storage {
    boolean isUserLoggedIn();
    String getUserLoginToken();

    /**
     * A null return makes ApiRepositoryImpl skip building its API clients; a value without a
     * trailing slash gets one appended there.
     */
    String getUserSpaceApi();

    String getCustomerName();
    List<String> getSupportTelephoneNumbers();
    String getSupportEmailAddress();
    /**
     * In the NinjaBuild flavor, ApiRepositoryImpl reads this both when creating the mock and when
     * deciding whether to add the mock interceptor.
     */
    boolean isApiMockMode();
    boolean isBLEMockMode();
    String getBleMockScenario();
    String getBleMockSimSgError();
    boolean isBleMockSimDisconnect();
    ApiVersion getApiVersion();
    String getBertiApiVersion();
    String getConfigUpdateApiVersion();

    void configureForCustomer(String apiUrl, String customerSpaceName, ApiVersion apiVersion);

    void setApiMockMode(boolean enabled);
    void setBLEMockMode(boolean enabled);

    void setBleMockScenario(String value);
    void setBleMockSimSgError(String value);
    void setBleMockSimDisconnect(boolean simDisconnect);

    void logOffUser();

    void changeCustomerSpace();

    AppConstants.LocalizedUnitSystem getPreferredLocale();
    void setPreferredLocale(AppConstants.LocalizedUnitSystem localeSelection);

    HardwareDeviceConfigResponse getVehicleConfiguration(@NonNull String hufVehicleTypeId);
    void storeVehicleConfiguration(@NonNull String hufVehicleTypeId, @NonNull HardwareDeviceConfigResponse hardwareDeviceConfiguration);
    void clearVehicleConfiguration();

    @NonNull
    String getLastVehicleFilterPattern();
    void setLastVehicleFilterPattern(@NonNull String filterPattern);


    void setHttpOverrideCode(int errorCode);
    Integer getHttpOverrideCode();
    void setErrorSubCode(@NonNull String errorCodeMapping);
    String getErrorSubCode();


    void storeSelectedVehicle(Vehicle vehicle);
    Vehicle getCurrentVehicle();


    /**
     * Login calls this only with a non-empty token, and pushes the same token into the
     * interceptors separately.
     */
    void storeLoginToken(String loginToken);


    void storeEmailId(String emailId);

    Set<String> getEmailIds();


    /**
     * A null or empty result makes the commissioning refresh fetch the serial again. After a
     * failed fetch, ApiRepositoryImpl calls storeCAMSerialNumber with null.
     */
    String getCAMSerialNumber(String vehicleId);
    void storeCAMSerialNumber(String vehicleId, String serialNumber);
    /**
     * Follows the same rule as the CAM serial: null or empty triggers a new fetch, and a failed
     * fetch stores null.
     */
    String getKeyHolderSerialNumber(String vehicleId);
    void storeKeyHolderSerialNumber(String vehicleId, String serialNumber);


    void storeCamStatus(String vehicleId, String camStatus);
    String getCamStatusForCurrentVehicle();

    void storeKeyHolderStatus(String vehicleId, String keyHolderStatus);
    String getKeyHolderStatusForCurrentVehicle();


    void setDeviceStateTransitionStatus(String vehicleId, AppConstants.MaintenanceModeTransitionStatus maintenanceTransitionState);

    void setVehicles(List<Vehicle> vehicleList);
    List<Vehicle>  getVehicles();


    void storeLeaseData(LeaseForVehicle leaseForVehicle);

    LeaseForVehicle getLeaseData();

    boolean isSwitchConfigSupported();

    void storeCamConfigStatus(CamConfigInterface.KeyActuationStatus keyActuationStatus);

}
