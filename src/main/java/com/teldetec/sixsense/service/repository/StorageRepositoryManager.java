/*
 * Holds the app's session, customer, debug and bundled configuration state in memory, and mirrors
 * three of those stores to private SharedPreferences files as Gson JSON. Construction reads
 * configuration.json from the assets, then restores debug settings, the user session and the
 * customer session, and discards both sessions in memory when the restored customer data has no
 * usable API version. Most accessors and mutators lock GlobalMutexProvider.MUTEX. Mutators persist
 * by rewriting the whole JSON object of the affected store, usually only when the value actually
 * changed. Some values, such as the selected vehicle, lease data and key actuation status, change
 * in memory and reach disk only at the next user-session save.
 */
package com.teldetec.sixsense.service.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.berti.model.HardwareDeviceData;
import com.teldetec.sixsense.berti.model.LeaseForVehicle;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.constants.DeviceState;
import com.teldetec.sixsense.service.model.AppConfigData;
import com.teldetec.sixsense.service.model.CustomerSessionCacheData;
import com.teldetec.sixsense.service.model.DebugSettings;
import com.teldetec.sixsense.service.model.SessionCacheData;
import com.teldetec.sixsense.service.service.CamConfigInterface;
import com.teldetec.sixsense.service.utils.ApiVersion;
import com.teldetec.sixsense.service.utils.GlobalMutexProvider;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements Storage by keeping one live copy of each cache object; getters hand out these objects
 * or their fields directly rather than copies.
 */
public class StorageRepositoryManager implements Storage {
    static final String TAG = StorageRepositoryManager.class.getSimpleName();
    /**
     * Each TAG names a separate SharedPreferences file, and each KEY is the single entry inside it
     * that holds the JSON of the matching cache object.
     */
    final static String USER_SESSION_CACHE_DATA_TAG = "userSessionCacheDataTag";
    final static String USER_SESSION_CACHE_DATA_KEY = "userSessionCacheDataKey";
    final static String CUSTOMER_SESSION_CACHE_DATA_TAG = "customerSessionCacheDataTag";
    final static String CUSTOMER_SESSION_CACHE_DATA_KEY = "customerSessionCacheDataKey";
    final static String DEBUG_SETTINGS_CACHE_TAG = "debugSettingsCacheTag";
    final static String DEBUG_SETTINGS_CACHE_KEY = "debugSettingsCacheKey";
    SessionCacheData sessionCacheData;
    CustomerSessionCacheData customerSessionCacheData;
    AppConfigData appConfigData;
    DebugSettings debugSettings;

    /**
     * Index of the session's vehicle list by id, rebuilt by listToMap whenever the list is loaded
     * or replaced.
     */
    Map<String, Vehicle> vehiclesById;
    /**
     * Device configurations keyed by vehicle type id; kept in memory only, so they are empty after
     * every construction.
     */
    Map<String, HardwareDeviceConfigResponse> deviceConfigs;
    /**
     * Defaults to 0 and changes only through setHttpOverrideCode when
     * AppConstants.isNinjaBuildFlavor() is true; never persisted.
     */
    int httpReturnCodeOverride;
    String subErrorCode;
    Context context;

    /**
     * The load order matters: the assets come first so appConfigData never stays unset, and
     * customer data is loaded last because the check below depends on it.
     */
    StorageRepositoryManager(Context contextProvider) {//NOSONAR
        vehiclesById = new HashMap<>();
        sessionCacheData = new SessionCacheData();
        customerSessionCacheData = new CustomerSessionCacheData();
        appConfigData = new AppConfigData();
        debugSettings = new DebugSettings();
        deviceConfigs = new HashMap<>();
        httpReturnCodeOverride = 0;
        subErrorCode = "";
        context = contextProvider;
        readConfigFromAssets();
        loadDebugSettings();
        loadUserSessionCacheData();
        loadCustomerSessionCacheData();
        // Resets only the in-memory objects; the stored preference entries stay as they were until
        // the next save or clear overwrites them.
        if (customerSessionCacheData.apiVersion == null || customerSessionCacheData.apiVersion.getVersion() == null) {
            sessionCacheData = new SessionCacheData();
            customerSessionCacheData = new CustomerSessionCacheData();
        }
    }

    /**
     * On a missing file, unreadable stream or malformed JSON the defaults of a new AppConfigData
     * are used and the error is only logged.
     */
    private void readConfigFromAssets() {
        try (Reader targetReader = new InputStreamReader(context.getAssets().open("configuration.json"), StandardCharsets.UTF_8)) {
            appConfigData = new Gson().fromJson(targetReader, new TypeToken<AppConfigData>() {}.getType());
        } catch (IOException | JsonIOException | NullPointerException | JsonSyntaxException e) {
            appConfigData = new AppConfigData();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Drops the customer session (memory and file) and then, through logOffUser, the user session
     * too; the nested lock on the same monitor is reentrant.
     */
    @Override
    public void changeCustomerSpace() {
        synchronized (GlobalMutexProvider.MUTEX) {
            customerSessionCacheData = new CustomerSessionCacheData();
            getPrefs(CUSTOMER_SESSION_CACHE_DATA_TAG).edit().clear().apply();
            logOffUser();
        }
    }

    /**
     * Only the in-memory map is cleared; nothing of it is stored on disk.
     */
    @Override
    public void clearVehicleConfiguration() {
        synchronized (GlobalMutexProvider.MUTEX) {
            deviceConfigs.clear();
        }
    }

    /**
     * Saving here makes the stored API version available to the constructor's check on the next
     * start, so the sessions survive it if the version is set.
     */
    @Override
    public void configureForCustomer(String apiUrl, String customerSpaceName, ApiVersion apiVersion) {
        synchronized (GlobalMutexProvider.MUTEX) {
            customerSessionCacheData.userspaceApi = apiUrl;
            customerSessionCacheData.customerName = customerSpaceName;
            customerSessionCacheData.apiVersion = apiVersion;
            saveCustomerSessionCacheData();
        }
    }

    @Override
    public ApiVersion getApiVersion() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return customerSessionCacheData.apiVersion;
        }
    }

    @Override
    public String getBertiApiVersion() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return appConfigData.bertApiVersion;
        }
    }

    @Override
    public String getBleMockScenario() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return debugSettings.bleMockScenario;
        }
    }

    @Override
    public String getBleMockSimSgError() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return debugSettings.bleMockSgErrorCode;
        }
    }

    /**
     * Null and empty values both come back as "", so callers cannot tell a missing entry from an
     * empty one.
     */
    @Override
    public String getCAMSerialNumber(String vehicleId) {
        synchronized (GlobalMutexProvider.MUTEX) {
            String camSerialNumber = sessionCacheData.camSerialNumberMap.get(vehicleId);
            if (camSerialNumber == null || camSerialNumber.isEmpty()) {
                return "";
            }
            return camSerialNumber;
        }
    }

    /**
     * Returns null with no current vehicle, the NOT_INSTALLED state string when commissioning, CAM
     * details or their state is missing or empty, and the stored state otherwise.
     */
    @Override
    public String getCamStatusForCurrentVehicle() {
        synchronized (GlobalMutexProvider.MUTEX) {
            Vehicle v = getCurrentVehicle();
            if (v != null) {
                HardwareDeviceData camData = null;
                if (v.getCommissioning() != null && v.getCommissioning().getCamDetails() != null && v.getCommissioning().getCamDetails().getState() != null && !v.getCommissioning().getCamDetails().getState().isEmpty()) {
                    camData = v.getCommissioning().getCamDetails();
                }

                if (camData == null || camData.getState() == null || camData.getState().isEmpty()) {
                    return DeviceState.NOT_INSTALLED.getDeviceState();
                }

                return camData.getState();
            }
            return null;
        }
    }

    @Override
    public String getConfigUpdateApiVersion() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return appConfigData.configUpdateApiVersion;
        }
    }

    @Override
    public Vehicle getCurrentVehicle() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return sessionCacheData.currentVehicle;
        }
    }

    @Override
    public String getCustomerName() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return customerSessionCacheData.customerName;
        }
    }

    @Override
    public Set<String> getEmailIds() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return customerSessionCacheData.emailIds;
        }
    }

    @Override
    public String getErrorSubCode() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return subErrorCode;
        }
    }

    /**
     * Auto-boxes the int field, so the result is never null; 0 means no override was set.
     */
    @Override
    public Integer getHttpOverrideCode() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return httpReturnCodeOverride;
        }
    }

    @Override
    public String getKeyHolderSerialNumber(String vehicleId) {
        synchronized (GlobalMutexProvider.MUTEX) {
            String keyHolderSerialNumber = sessionCacheData.keyHolderSerialNumberMap.get(vehicleId);
            if (keyHolderSerialNumber == null || keyHolderSerialNumber.isEmpty()) {
                return "";
            }
            return keyHolderSerialNumber;
        }
    }

    /**
     * Same lookup rules as getCamStatusForCurrentVehicle, applied to the key holder details
     * instead of the CAM details.
     */
    @Override
    public String getKeyHolderStatusForCurrentVehicle() {
        synchronized (GlobalMutexProvider.MUTEX) {
            Vehicle v = getCurrentVehicle();
            if (v != null) {
                HardwareDeviceData keyHolderData = null;
                if (v.getCommissioning() != null && v.getCommissioning().getKeyHolderDetails() != null && v.getCommissioning().getKeyHolderDetails().getState() != null && !v.getCommissioning().getKeyHolderDetails().getState().isEmpty()) {
                    keyHolderData = v.getCommissioning().getKeyHolderDetails();
                }

                if (keyHolderData == null || keyHolderData.getState() == null || keyHolderData.getState().isEmpty()) {
                    return DeviceState.NOT_INSTALLED.getDeviceState();
                }
                return keyHolderData.getState();
            } else {
                return null;
            }
        }
    }

    @NonNull
    @Override
    public String getLastVehicleFilterPattern() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return sessionCacheData.filterPattern;
        }
    }

    @Override
    public LeaseForVehicle getLeaseData() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return sessionCacheData.leaseForVehicle;
        }
    }

    /**
     * The stored value is an enum ordinal taken modulo the constant count; with three constants, a
     * stored 4 would select index 1 instead of failing.
     */
    @Override
    public AppConstants.LocalizedUnitSystem getPreferredLocale() {
        synchronized (GlobalMutexProvider.MUTEX) {
            AppConstants.LocalizedUnitSystem[] units = AppConstants.LocalizedUnitSystem.values();
            return units[customerSessionCacheData.preferredLocale % units.length];
        }
    }

    /**
     * MODE_PRIVATE keeps each file readable only by this app.
     */
    final SharedPreferences getPrefs(String tag) {
        return context.getSharedPreferences(tag, Context.MODE_PRIVATE);
    }

    @Override
    public String getSupportEmailAddress() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return appConfigData.supportEmailAddress;
        }
    }

    /**
     * Builds a new list on each call, always USA number first and Germany second; a number absent
     * from the config appears as a null element.
     */
    @Override
    public List<String> getSupportTelephoneNumbers() {
        synchronized (GlobalMutexProvider.MUTEX) {
            List<String> res = new ArrayList<>();
            res.add(appConfigData.hotLineNumberUSA);
            res.add(appConfigData.hotLineNumberGermany);
            return res;
        }
    }

    @Override
    public String getUserLoginToken() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return sessionCacheData.loginToken;
        }
    }

    @Override
    public String getUserSpaceApi() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return customerSessionCacheData.userspaceApi;
        }
    }

    /**
     * Returns null when no configuration has been stored for this type id since the last clear or
     * construction.
     */
    @Override
    public HardwareDeviceConfigResponse getVehicleConfiguration(@NonNull String hufVehicleTypeId) {
        synchronized (GlobalMutexProvider.MUTEX) {
            return deviceConfigs.get(hufVehicleTypeId);
        }
    }

    /**
     * Returns the cached list itself, so changes made by callers alter the session and are written
     * at the next user-session save.
     */
    @Override
    public List<Vehicle> getVehicles() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return sessionCacheData.vehicles;
        }
    }

    @Override
    public boolean isApiMockMode() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return false;
        }
    }

    @Override
    public boolean isBLEMockMode() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return false;
        }
    }

    @Override
    public boolean isBleMockSimDisconnect() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return debugSettings.bleMockSimDisconnect;
        }
    }

    @Override
    public boolean isSwitchConfigSupported() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return appConfigData.switchConfigSupport;
        }
    }

    /**
     * A login token that is neither null nor empty counts as logged in; setVehicles depends on
     * this check.
     */
    @Override
    public boolean isUserLoggedIn() {
        synchronized (GlobalMutexProvider.MUTEX) {
            return sessionCacheData.loginToken != null && !sessionCacheData.loginToken.isEmpty();
        }
    }

    /**
     * A null list gives an empty map; when two vehicles share an id, the one later in the list
     * wins.
     */
    final Map<String, Vehicle> listToMap(List<Vehicle> vehicles) {
        Map<String, Vehicle> res = new HashMap<>();
        if (vehicles != null) {
            for (Vehicle v : vehicles) {
                res.put(v.getId(), v);
            }
        }
        return res;
    }

    /**
     * A missing entry yields a null string, which Gson turns into null, so a fresh
     * CustomerSessionCacheData is used on first start.
     */
    final void loadCustomerSessionCacheData() {
        SharedPreferences sp = getPrefs(CUSTOMER_SESSION_CACHE_DATA_TAG);
        String jsonData = sp.getString(CUSTOMER_SESSION_CACHE_DATA_KEY, null);
        Gson gson = new GsonBuilder().create();
        customerSessionCacheData = gson.fromJson(jsonData, CustomerSessionCacheData.class);
        if (customerSessionCacheData == null) {
            customerSessionCacheData = new CustomerSessionCacheData();
        }
    }

    /**
     * Same restore pattern as the customer data: no stored entry means default DebugSettings.
     */
    final void loadDebugSettings() {
        SharedPreferences sp = getPrefs(DEBUG_SETTINGS_CACHE_TAG);
        String jsonData = sp.getString(DEBUG_SETTINGS_CACHE_KEY, null);
        Gson gson = new GsonBuilder().create();
        debugSettings = gson.fromJson(jsonData, DebugSettings.class);
        if (debugSettings == null) {
            debugSettings = new DebugSettings();
        }
    }

    /**
     * Besides restoring the session, rebuilds vehiclesById so the index matches the restored
     * vehicle list.
     */
    final void loadUserSessionCacheData() {
        SharedPreferences sp = getPrefs(USER_SESSION_CACHE_DATA_TAG);
        String jsonData = sp.getString(USER_SESSION_CACHE_DATA_KEY, null);
        Gson gson = new GsonBuilder().create();
        sessionCacheData = gson.fromJson(jsonData, SessionCacheData.class);
        if (sessionCacheData == null) {
            sessionCacheData = new SessionCacheData();
        }
        vehiclesById = listToMap(sessionCacheData.vehicles);
    }

    /**
     * Clears the user session in memory and its preference file, but keeps the customer session
     * and debug settings.
     */
    @Override
    public void logOffUser() {
        synchronized (GlobalMutexProvider.MUTEX) {
            sessionCacheData = new SessionCacheData();
            getPrefs(USER_SESSION_CACHE_DATA_TAG).edit().clear().apply();
        }
    }

    /**
     * Serializes the whole object on each call; apply() updates the in-memory preferences at once
     * and writes to disk asynchronously, so a crash right after may lose the write.
     */
    final void saveCustomerSessionCacheData() {
        Gson gson = new GsonBuilder().create();
        String jsonData = gson.toJson(customerSessionCacheData);
        getPrefs(CUSTOMER_SESSION_CACHE_DATA_TAG).edit().putString(CUSTOMER_SESSION_CACHE_DATA_KEY, jsonData).apply();
    }

    /**
     * Called by the debug setters only after a value changed, to avoid needless disk writes.
     */
    final void saveDebugSettings() {
        Gson gson = new GsonBuilder().create();
        String jsonData = gson.toJson(debugSettings);
        getPrefs(DEBUG_SETTINGS_CACHE_TAG).edit().putString(DEBUG_SETTINGS_CACHE_KEY, jsonData).apply();
    }

    /**
     * Writes every session field at once, including values set earlier without a save, such as the
     * selected vehicle and lease data.
     */
    final void saveUserSessionCacheData() {
        Gson gson = new GsonBuilder().create();
        String jsonData = gson.toJson(sessionCacheData);
        getPrefs(USER_SESSION_CACHE_DATA_TAG).edit().putString(USER_SESSION_CACHE_DATA_KEY, jsonData).apply();
    }

    /**
     * Stores the flag only when it differs from the current value; the write happens under the
     * lock.
     */
    @Override
    public void setApiMockMode(boolean apiMockMode) {
        synchronized (GlobalMutexProvider.MUTEX) {
            if (debugSettings.apiMockMode != apiMockMode) {
                debugSettings.apiMockMode = apiMockMode;
                saveDebugSettings();
            }
        }
    }

    /**
     * Same change-then-save pattern as setApiMockMode, but this one does not take the lock.
     */
    @Override
    public void setBLEMockMode(boolean bleMockModeEnabled) {
        if (debugSettings.bleMockMode != bleMockModeEnabled) {
            debugSettings.bleMockMode = bleMockModeEnabled;
            saveDebugSettings();
        }
    }

    /**
     * The argument must be non-null because equals is called on it; the old value may be null,
     * which counts as a change.
     */
    @Override
    public void setBleMockScenario(String bleMockScenario) {
        synchronized (GlobalMutexProvider.MUTEX) {
            String oldScenario = debugSettings.bleMockScenario;
            if (!bleMockScenario.equals(oldScenario)) {
                debugSettings.bleMockScenario = bleMockScenario;
                saveDebugSettings();
            }
        }
    }

    @Override
    public void setBleMockSimDisconnect(boolean bleMockSimDisconnect) {
        synchronized (GlobalMutexProvider.MUTEX) {
            if (bleMockSimDisconnect != debugSettings.bleMockSimDisconnect) {
                debugSettings.bleMockSimDisconnect = bleMockSimDisconnect;
                saveDebugSettings();
            }
        }
    }

    /**
     * Saves only when the code differs; a null stored value counts as a change.
     */
    @Override
    public void setBleMockSimSgError(@NonNull String errorCode) {
        synchronized (GlobalMutexProvider.MUTEX) {
            if (!errorCode.equals(debugSettings.bleMockSgErrorCode)) {
                debugSettings.bleMockSgErrorCode = errorCode;
                saveDebugSettings();
            }
        }
    }

    /**
     * Updates the map in memory without a save and without the lock; it reaches disk with the next
     * user-session save.
     */
    @Override
    public void setDeviceStateTransitionStatus(String vehicleId, AppConstants.MaintenanceModeTransitionStatus mmTransitionStatus) {
        sessionCacheData.mmTransitionStatusMap.put(vehicleId, mmTransitionStatus);
    }

    /**
     * Ignored unless isNinjaBuildFlavor() returns true, and kept in memory only.
     */
    @Override
    public void setErrorSubCode(@NonNull String subErrorCode) {
        synchronized (GlobalMutexProvider.MUTEX) {
            if (AppConstants.isNinjaBuildFlavor()) {
                this.subErrorCode = subErrorCode;
            }
        }
    }

    /**
     * Same flavor gate as setErrorSubCode; in other flavors the code stays at its current value, 0
     * by default.
     */
    @Override
    public void setHttpOverrideCode(int httpReturnCodeOverride) {
        synchronized (GlobalMutexProvider.MUTEX) {
            if (AppConstants.isNinjaBuildFlavor()) {
                this.httpReturnCodeOverride = httpReturnCodeOverride;
            }
        }
    }

    @Override
    public void setLastVehicleFilterPattern(@NonNull String pattern) {
        synchronized (GlobalMutexProvider.MUTEX) {
            if (!sessionCacheData.filterPattern.equals(pattern)) {
                sessionCacheData.filterPattern = pattern;
                saveUserSessionCacheData();
            }
        }
    }

    /**
     * Stores the enum ordinal, so reordering LocalizedUnitSystem constants would change what
     * already-saved values mean.
     */
    @Override
    public void setPreferredLocale(AppConstants.LocalizedUnitSystem unitSystem) {
        synchronized (GlobalMutexProvider.MUTEX) {
            if (customerSessionCacheData.preferredLocale != unitSystem.ordinal()) {
                customerSessionCacheData.preferredLocale = unitSystem.ordinal();
                saveCustomerSessionCacheData();
            }
        }
    }

    /**
     * A no-op when no login token is stored, so storeLoginToken must come first; after logOffUser,
     * calls are ignored until a new token is stored.
     */
    @Override
    public void setVehicles(List<Vehicle> vehicles) {
        synchronized (GlobalMutexProvider.MUTEX) {
            if (isUserLoggedIn()) {
                sessionCacheData.vehicles = vehicles;
                vehiclesById = listToMap(vehicles);
                saveUserSessionCacheData();
            }
        }
    }

    /**
     * A null serial number removes the entry; the session is saved on every call, even if nothing
     * changed.
     */
    @Override
    public void storeCAMSerialNumber(String vehicleId, String camSerialNumber) {
        synchronized (GlobalMutexProvider.MUTEX) {
            if (camSerialNumber == null) {
                sessionCacheData.camSerialNumberMap.remove(vehicleId);
            } else {

                sessionCacheData.camSerialNumberMap.put(vehicleId, camSerialNumber);
            }
            saveUserSessionCacheData();

        }
    }

    /**
     * Kept in the session object without an immediate save.
     */
    @Override
    public void storeCamConfigStatus(CamConfigInterface.KeyActuationStatus keyActuationStatus) {
        synchronized (GlobalMutexProvider.MUTEX) {
            sessionCacheData.keyActuationStatus = keyActuationStatus;
        }
    }


    /**
     * Applies the status only when vehicleId matches the current vehicle, creating the
     * commissioning and CAM details as needed with only the state filled in.
     */
    @Override
    public void storeCamStatus(String vehicleId, String camStatus) {
        synchronized (GlobalMutexProvider.MUTEX) {
            Vehicle v = getCurrentVehicle();
            if (v != null && v.getId().equals(vehicleId)) {
                if (v.getCommissioning() == null)
                    v.setCommissioning(new CommissioningData());
                if (v.getCommissioning().getCamDetails() == null) {
                    v.getCommissioning().setCamDetails(new HardwareDeviceData(null, camStatus, null));
                } else {
                    v.getCommissioning().getCamDetails().setState(camStatus);
                }
                // Reassigns the same current vehicle without saving, so the new status reaches
                // disk only at the next user-session save.
                storeSelectedVehicle(v);
            }
        }
    }

    /**
     * Ignores null, empty and already known addresses, so the set gets no duplicates and no save
     * happens for them.
     */
    @Override
    public void storeEmailId(String emailId) {
        synchronized (GlobalMutexProvider.MUTEX) {
            if (emailId != null && !customerSessionCacheData.emailIds.contains(emailId) && !emailId.isEmpty()) {
                customerSessionCacheData.emailIds.add(emailId);
                saveCustomerSessionCacheData();
            }
        }
    }

    /**
     * Mirrors storeCAMSerialNumber: null removes the entry, and the session is always saved
     * afterwards.
     */
    @Override
    public void storeKeyHolderSerialNumber(String vehicleId, String keyHolderSerialNumber) {
        synchronized (GlobalMutexProvider.MUTEX) {
            if (keyHolderSerialNumber == null) {
                sessionCacheData.keyHolderSerialNumberMap.remove(vehicleId);
            } else {
                sessionCacheData.keyHolderSerialNumberMap.put(vehicleId, keyHolderSerialNumber);
            }
            saveUserSessionCacheData();
        }
    }

    @Override
    public void storeKeyHolderStatus(String vehicleId, String keyHolderStatus) {
        synchronized (GlobalMutexProvider.MUTEX) {
            Vehicle v = getCurrentVehicle();
            // Same rule as storeCamStatus: the status is applied only when vehicleId matches the
            // current vehicle.
            if (v != null && v.getId().equals(vehicleId)) {
                // Missing commissioning or key holder details are created here, so the status can
                // be set even for a vehicle that had none.
                if (v.getCommissioning() == null)
                    v.setCommissioning(new CommissioningData());
                if (v.getCommissioning().getKeyHolderDetails() == null) {
                    v.getCommissioning().setKeyholderDetails(new HardwareDeviceData(null, keyHolderStatus, null));
                } else {
                    v.getCommissioning().getKeyHolderDetails().setState(keyHolderStatus);
                }
                storeSelectedVehicle(v);
            }
        }
    }

    /**
     * Replaces the lease data in memory only; it is written at the next user-session save.
     */
    @Override
    public void storeLeaseData(LeaseForVehicle leaseData) {
        synchronized (GlobalMutexProvider.MUTEX) {
            sessionCacheData.leaseForVehicle = leaseData;
        }
    }

    /**
     * Null or empty tokens are ignored, so a token cannot be cleared here; logOffUser does that.
     */
    @Override
    public void storeLoginToken(String loginToken) {
        synchronized (GlobalMutexProvider.MUTEX) {
            if (loginToken != null && !loginToken.isEmpty()) {
                sessionCacheData.loginToken = loginToken;
                saveUserSessionCacheData();
            }
        }
    }

    /**
     * Sets the current vehicle without saving; it is persisted along with the next
     * saveUserSessionCacheData call, for example from setVehicles or storeLoginToken.
     */
    @Override
    public void storeSelectedVehicle(Vehicle v) {
        synchronized (GlobalMutexProvider.MUTEX) {
            sessionCacheData.currentVehicle = v;
        }
    }

    /**
     * Memory only: the stored configurations are removed by clearVehicleConfiguration and are not
     * restored after construction.
     */
    @Override
    public void storeVehicleConfiguration(@NonNull String hufVehicleTypeId, @NonNull HardwareDeviceConfigResponse hardwareDeviceConfiguration) {
        synchronized (GlobalMutexProvider.MUTEX) {
            // A later call for the same hufVehicleTypeId replaces the earlier configuration.
            deviceConfigs.put(hufVehicleTypeId, hardwareDeviceConfiguration);
        }
    }
}
