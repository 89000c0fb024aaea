package com.teldetec.sixsense.service.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.berti.model.CommissioningRequest;
import com.teldetec.sixsense.berti.model.HardwareDeviceData;
import com.teldetec.sixsense.berti.model.HardwareVerificationRequest;
import com.teldetec.sixsense.berti.model.HardwareVerificationResponse;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.constants.DeviceState;
import com.teldetec.sixsense.service.constants.StatusErrorCodes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A drop-in replacement class simulating CommissioningApi for test purposes.
 */
public class CommissioningApiMock {


  private static final String TAG = CommissioningApiMock.class.getSimpleName();
  /**
   * Preferences file name; resetLocalMockData clears this same file.
   */
  private static final String API_MOCK_PREFS_NAME = "apiMockCacheKey";
  private static final String API_MOCK_DATA_KEY = "apiMockData";
  Context context;
  MockData mockData;
  Gson gson = new GsonBuilder().create();

  /**
   * Instantiate a mocked API, using the provided context.
   *
   * @param context - context used for preferences and assets
   */
  public CommissioningApiMock(@NonNull Context context) {
    this.context = context;
    // Loads the persisted state, or seeds it from assets when none is usable.
    loadFromCustomerSessionStorage();
  }

  /**
   * Extract a serial number from the given verification request. The request either contains it to begin with, or we
   * have to parse it from the provided re-packaged QR code content.
   *
   * @param model - the request model
   * @return the extracted serial number, or null if none could be detected
   */
  private String extractDeviceSerialNumber(@NonNull HardwareVerificationRequest model) {
    // A serial number in the request wins over the QR code.
    if (model.getSerialNumber() != null) {
      return model.getSerialNumber();
    } else {
      try {
        // The serial is the second ';'-separated field, e.g. "a;SN42;b" gives "SN42". A null QR
        // code or one with no ';' throws here and yields null.
        return model.getQrCode().split(";")[1];
      } catch (Exception ex) {
        return null;
      }
    }
  }

  /**
   * A standard QR Code content that puts us into a test environment for this API
   */
  @NonNull
  public static String getMockedCustomerQRCodeContent() {
    return "server;Mock Company;https://mock-company-api.example/;API_VERSION=1.1";
  }

  /**
   * Get access to the preferences storage.
   */
  private SharedPreferences getPrefs() {
    return context.getSharedPreferences(API_MOCK_PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Initialize a new commissioning session from sample
   */
  private void initVehicleMap() {
    // Any failure is only logged and leaves vehicleMap empty. The next instance then tries to seed
    // again, because an empty map counts as no data.
    try {
      Log.d(TAG, "First run of mock on this phone, initializing from default vehicle list...");
      AssetManager assetManager = context.getAssets();

      List<Vehicle> vehicles;
      try (Reader reader = new InputStreamReader(assetManager.open("mock_get_vehicles.json"), StandardCharsets.UTF_8)) {
        vehicles = gson.fromJson(reader, new TypeToken<List<Vehicle>>() {
        }.getType());
      }
      for (Vehicle vehicle : vehicles) {
        Log.d(TAG, String.format(" -> adding vehicle %s (%s)", vehicle.getId(), vehicle.getName()));
        // Keyed by vehicle id; if two entries share an id, the later one wins.
        mockData.vehicleMap.put(vehicle.getId(), vehicle);
      }
      // Persisted right away, so later instances load from preferences instead of the asset.
      saveToCustomerSessionStorage();
      Log.d(TAG, "...done!");
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  /**
   * Load from customer session storage
   */
  private void loadFromCustomerSessionStorage() {
    String mockDataJson = getPrefs().getString(API_MOCK_DATA_KEY, null);
    if (mockDataJson != null) {
      mockData = gson.fromJson(mockDataJson, MockData.class);
    }

    // Missing, unparsable or vehicle-less data resets everything, including the known cam and
    // keyholder serials.
    if (mockData == null || mockData.vehicleMap == null || mockData.vehicleMap.isEmpty()) {
      mockData = new MockData();
      initVehicleMap();
    }
  }

  /**
   * Create the response object, containing the compiled body of a static mock json file.
   *
   * @param isDefaultCamConfiguration - whether to read the default cam configuration
   */
  @NonNull
  private MockResponseData readStaticDeviceConfigData(boolean isDefaultCamConfiguration) {
    MockResponseData responseData = new MockResponseData();
    // readStaticHttpMockBody catches its own errors and returns an empty body. So a missing asset
    // still gives code 200 with no content here.
    try {
      if (isDefaultCamConfiguration) {
        responseData.body = readStaticHttpMockBody("mock_cam_config_default_response.json");
      } else {
        responseData.body = readStaticHttpMockBody("mock_cam_config_response.json");
      }
      responseData.code = StatusErrorCodes.HTTP_CODE_OK;
    } catch (Exception e) {
      responseData.code = StatusErrorCodes.HTTP_INTERNAL_SERVER_ERROR;
      Log.e(TAG, "Exception = " + e.getMessage());
    }
    return responseData;
  }

  /**
   * Read a given static mock json file as a byte blob
   *
   * @param filename - asset file name
   */
  @NonNull
  private byte[] readStaticHttpMockBody(String filename) {
    try (InputStream is = context.getAssets().open(filename)) {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int length;
      // Copies the asset in 1 KiB chunks until read returns -1 at end of stream.
      do {
        length = is.read(buf);
        if (length != -1) {
          data.write(buf, 0, length);
        }
      } while (length != -1);
      return data.toByteArray();
    } catch (Exception e) {
      Log.e(TAG, "Exception = " + e.getMessage());
      return "".getBytes(StandardCharsets.UTF_8);
    }
  }

  /**
   * Erase all local data so we re-initialize from mock assets next time we retrieve any data.
   *
   * @param context - context used to access the preferences
   */
  public static void resetLocalMockData(@NonNull Context context) {
    SharedPreferences prefs = context.getSharedPreferences(API_MOCK_PREFS_NAME, Context.MODE_PRIVATE);
    // Clears only the stored copy. Instances that already exist keep their in-memory data and will
    // write it back on their next save.
    prefs.edit().clear().apply();
  }

  /**
   * Simple reverse map lookup, to convert from an internal device id to its serial number.
   */
  private String reverseLookup(String value, Map<String, String> searchMap) {
    // Linear scan that returns the first key mapped to the value, or null if none is.
    for (Map.Entry<String, String> entry : searchMap.entrySet()) {
      if (entry.getValue().equals(value)) {
        return entry.getKey();
      }
    }
    return null;
  }

  /**
   * Save to customer session storage
   */
  private void saveToCustomerSessionStorage() {
    // The whole model is serialized on every save. apply() writes asynchronously.
    String mockDataJson = gson.toJson(mockData);
    getPrefs().edit().putString(API_MOCK_DATA_KEY, mockDataJson).apply();
  }

  /**
   * Verify a camera hardware against random serial id numbers. The response will return either a 400 or a random device UUID.
   */
  private MockResponseData verifyCam(@NonNull HardwareVerificationRequest model) {
    MockResponseData responseData = new MockResponseData();
    String serialNumber = extractDeviceSerialNumber(model);
    // A serial is bound to one hardware type. Once it has been verified as a keyholder, verifying
    // it as a cam gets 400, and verifyKeyholder does the reverse.
    if (serialNumber == null || mockData.knownKeyholder.containsKey(serialNumber)) {
      responseData.code = StatusErrorCodes.HTTP_CODE_BAD_REQUEST;
    } else {
      // The first verification assigns a random UUID. Repeat verifications of the same serial
      // return that same id.
      if (!mockData.knownCams.containsKey(serialNumber)) {
        mockData.knownCams.put(serialNumber, UUID.randomUUID().toString());
        saveToCustomerSessionStorage();
      }
      HardwareVerificationResponse response = new HardwareVerificationResponse();
      String deviceId = mockData.knownCams.get(serialNumber);
      response.setHardwareState(DeviceState.NOT_INSTALLED.getDeviceState());
      // Stays NOT_INSTALLED unless a vehicle's cam carries this id; the first match wins. Vehicles
      // without commissioning or cam details throw here and are skipped.
      for (Vehicle vehicle : mockData.vehicleMap.values()) {
        try {
          if (vehicle.getCommissioning().getCamDetails().getDeviceId().equals(deviceId)) {
            // If this device we found on a vehicle, return a response with this vehicle's config
            response.setHardwareState(vehicle.getCommissioning().getCamDetails().getState());
            response.setVehicleId(vehicle.getId());
            break;
          }
        } catch (Exception ex) {
          // do nothing
        }
      }

      response.setHardwareType(model.getHardwareType());
      response.setSerialNumber(serialNumber);
      response.setHardwareId(deviceId);
      responseData.code = StatusErrorCodes.HTTP_CODE_OK;
      responseData.body = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
    }
    return responseData;
  }

  /**
   * Verify a keyholder hardware against random serial id numbers. The response will return either a 400 or a random device UUID.
   */
  private MockResponseData verifyKeyholder(@NonNull HardwareVerificationRequest model) {
    MockResponseData responseData = new MockResponseData();
    String serialNumber = extractDeviceSerialNumber(model);
    if (serialNumber == null || mockData.knownCams.containsKey(serialNumber)) {
      responseData.code = StatusErrorCodes.HTTP_CODE_BAD_REQUEST;
    } else {
      if (!mockData.knownKeyholder.containsKey(serialNumber)) {
        mockData.knownKeyholder.put(serialNumber, UUID.randomUUID().toString());
        saveToCustomerSessionStorage();
      }
      HardwareVerificationResponse response = new HardwareVerificationResponse();
      String deviceId = mockData.knownKeyholder.get(serialNumber);
      response.setHardwareState(DeviceState.NOT_INSTALLED.getDeviceState());
      // This loop has no break, so if several vehicles carry the id, the last one in map iteration
      // order wins.
      for (Vehicle vehicle : mockData.vehicleMap.values()) {
        try {
          if (vehicle.getCommissioning().getKeyHolderDetails().getDeviceId().equals(deviceId)) {
            // If this device we found on a vehicle, return a response with this vehicle's config
            response.setHardwareState(vehicle.getCommissioning().getKeyHolderDetails().getState());
            response.setVehicleId(vehicle.getId());
          }
        } catch (Exception ex) {
          // do nothing
        }
      }

      response.setHardwareType(model.getHardwareType());
      response.setSerialNumber(serialNumber);
      response.setHardwareId(deviceId);
      responseData.code = StatusErrorCodes.HTTP_CODE_OK;
      responseData.body = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
    }
    return responseData;
  }

  /**
   * Get the commissioning data of one vehicle (this is only the server side)
   *
   * @param vehicleId - vehicleId of an existing vehicle
   * @return the vehicle's commissioning data, or empty (in case the id is not found)
   */
  @NonNull
  MockResponseData getCommissioningsForOneVehicle(@NonNull String vehicleId) {
    // An unknown vehicle id keeps the default 404 with an empty body.
    MockResponseData responseData = new MockResponseData();
    Vehicle vehicle = mockData.vehicleMap.get(vehicleId);
    if (vehicle != null) {
      responseData.body = gson.toJson(vehicle.getCommissioning()).getBytes(StandardCharsets.UTF_8);
      responseData.code = StatusErrorCodes.HTTP_CODE_OK;
    }

    return responseData;
  }

  /**
   * Returns the default cam configuration that will be used as base for commissioning a new vehicle
   * (this is only the server side)
   *
   * @return a generic camera configuration
   */
  @NonNull
  MockResponseData getDefaultDeviceConfiguration() {
    return readStaticDeviceConfigData(true);
  }

  /**
   * Returns the current configuration for the vehicle's camera (this is only the server side)
   *
   * @param deviceId - id of an existing camera linked on a vehicle
   * @return the full camera configuration for this vehicle's camera
   */
  @NonNull
  MockResponseData getDeviceConfiguration(@NonNull String deviceId) {
    return readStaticDeviceConfigData(false);
  }

  /**
   * Get a device's state and the vehicle it is installed on (this is only the server side)
   *
   * @param deviceId - id of an existing device
   * @return a serialized hardware verification response
   */
  @NonNull
  MockResponseData getDeviceStatus(@NonNull String deviceId) {
    MockResponseData responseData = new MockResponseData();
    HardwareVerificationResponse response = new HardwareVerificationResponse();
    // Each vehicle is checked for a cam match, then a keyholder match. No match anywhere leaves
    // the 404 default. The serial is null if the id is missing from the known map.
    for (Vehicle vehicle : mockData.vehicleMap.values()) {
      try {
        if (vehicle.getCommissioning().getCamDetails().getDeviceId().equals(deviceId)) {
          // If this device we found on a vehicle, return a response with this vehicle's config
          response.setVehicleId(vehicle.getId());
          response.setHardwareState(vehicle.getCommissioning().getCamDetails().getState());
          response.setHardwareType(AppConstants.DEVICE_TYPE_CAM);
          response.setSerialNumber(reverseLookup(deviceId, mockData.knownCams));
          responseData.code = StatusErrorCodes.HTTP_CODE_OK;
          responseData.body = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
          break;
        }
      } catch (Exception ex) {
        // do nothing
      }
      try {
        if (vehicle.getCommissioning().getKeyHolderDetails().getDeviceId().equals(deviceId)) {
          // If this device we found on a vehicle, return a response with this vehicle's config
          response.setVehicleId(vehicle.getId());
          response.setHardwareState(vehicle.getCommissioning().getKeyHolderDetails().getState());
          response.setHardwareType(AppConstants.DEVICE_TYPE_KEY_HOLDER);
          response.setSerialNumber(reverseLookup(deviceId, mockData.knownKeyholder));
          responseData.code = StatusErrorCodes.HTTP_CODE_OK;
          responseData.body = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
          break;
        }
      } catch (Exception ex) {
        // do nothing
      }

    }

    return responseData;
  }

  /**
   * Requests a new access token for data upload (this is only the server side)
   *
   * @return a static lease token response
   */
  @NonNull
  MockResponseData getLeaseForVehicle() {
    MockResponseData responseData = new MockResponseData();
    responseData.body = readStaticHttpMockBody("mock_get_lease_token.json");
    responseData.code = StatusErrorCodes.HTTP_CODE_OK;
    return responseData;
  }

  /**
   * Get information for all vehicles, with their device ids removed (this is only the server side)
   *
   * @return a serialized list of all vehicles
   */
  @NonNull
  MockResponseData getVehicles() {
    MockResponseData responseData = new MockResponseData();

    List<Vehicle> vehicles = new ArrayList<>(mockData.vehicleMap.values());
    // Deep copy through json, so clearing the device ids doesn't touch the stored data
    List<Vehicle> clone = gson.fromJson(gson.toJson(vehicles), new TypeToken<List<Vehicle>>() {
    }.getType());

    // Works only on the clone; null commissioning or details are skipped.
    for (Vehicle vehicle : clone) {
      if (vehicle.getCommissioning() != null && vehicle.getCommissioning().getCamDetails() != null) {
        vehicle.getCommissioning().getCamDetails().setDeviceId(null);
      }
      if (vehicle.getCommissioning() != null && vehicle.getCommissioning().getKeyHolderDetails() != null) {
        vehicle.getCommissioning().getKeyHolderDetails().setDeviceId(null);
      }
    }
    responseData.body = gson.toJson(clone).getBytes(StandardCharsets.UTF_8);
    responseData.code = StatusErrorCodes.HTTP_CODE_OK;
    return responseData;
  }

  /**
   * A simple mocked login request, returning a static response (see the assets folder)
   *
   * @return the login response object
   */
  @NonNull
  MockResponseData postLoginRequest() {
    MockResponseData responseData = new MockResponseData();
    responseData.body = readStaticHttpMockBody("mock_login.json");
    responseData.code = StatusErrorCodes.HTTP_CODE_OK;
    return responseData;
  }

  /**
   * Verify a cam or keyholder device (this is only the server side)
   *
   * @return status of verification of the device
   */
  @NonNull
  MockResponseData postVerifyDevice(@NonNull String bodyJson) {
    HardwareVerificationRequest request = gson.fromJson(bodyJson, new TypeToken<HardwareVerificationRequest>() {
    }.getType());

    if (request == null) {
      // no request body provided, responding with code=400
      MockResponseData responseData = new MockResponseData();
      responseData.code = StatusErrorCodes.HTTP_CODE_BAD_REQUEST;
      return responseData;
    } else if (AppConstants.DEVICE_TYPE_CAM.equals(request.getHardwareType())) {
      return verifyCam(request);
    } else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equals(request.getHardwareType())) {
      return verifyKeyholder(request);
    } else {
      // Any hardware type other than "cam" or "keyholder" gets the default 404.
      return new MockResponseData();
    }
  }

  /**
   * Removes the camera commissioning from a vehicle (this is only the server side)
   *
   * @param vehicleId - an existing vehicle's id
   */
  @NonNull
  MockResponseData deleteCamCommissioning(@NonNull String vehicleId) {
    MockResponseData responseData = new MockResponseData();

    Vehicle vehicle = mockData.vehicleMap.get(vehicleId);
    if (vehicle == null) {
      // responding with code=404 by default (vehicle not found)
      return responseData;
    }

    // A vehicle without commissioning data has no cam to remove.
    if (vehicle.getCommissioning() != null) {
      vehicle.getCommissioning().setCamDetails(null);
    }
    mockData.vehicleMap.put(vehicleId, vehicle);
    // Saved after each change so a new instance sees the change.
    saveToCustomerSessionStorage();
    responseData.code = StatusErrorCodes.HTTP_CODE_NO_CONTENT; // -> vehicle updated
    return responseData;
  }

  /**
   * Removes the keyholder commissioning from a vehicle (this is only the server side)
   *
   * @param vehicleId - an existing vehicle's id
   */
  @NonNull
  MockResponseData deleteKeyholderCommissioning(@NonNull String vehicleId) {
    MockResponseData responseData = new MockResponseData();

    Vehicle vehicle = mockData.vehicleMap.get(vehicleId);
    if (vehicle == null) {
      // responding with code=404 by default (vehicle not found)
      return responseData;
    }

    if (vehicle.getCommissioning() != null) {
      vehicle.getCommissioning().setKeyholderDetails(null);
    }
    mockData.vehicleMap.put(vehicleId, vehicle);
    saveToCustomerSessionStorage();
    responseData.code = StatusErrorCodes.HTTP_CODE_NO_CONTENT; // -> vehicle updated
    return responseData;
  }

  /**
   * Stores the camera commissioning for a vehicle (this is only the server side)
   *
   * @param vehicleId - an existing vehicle's id
   * @param bodyJson  - a body json string
   */
  @NonNull
  MockResponseData putCamCommissioning(@NonNull String vehicleId, @NonNull String bodyJson) {
    MockResponseData responseData = new MockResponseData();
    CommissioningRequest request = gson.fromJson(bodyJson, new TypeToken<CommissioningRequest>() {
    }.getType());

    // The body check comes before the vehicle lookup, so an empty body gets 400 even for an
    // unknown vehicle.
    if (request == null) {
      // no request body provided, responding with code=400
      responseData.code = StatusErrorCodes.HTTP_CODE_BAD_REQUEST;
    } else {
      Vehicle vehicle = mockData.vehicleMap.get(vehicleId);
      if (vehicle == null) {
        // responding with code=404 by default (vehicle not found)
        return responseData;
      }

      // Replaces the whole cam entry. Its hardwareId becomes the device id that verifyCam and
      // getDeviceStatus match against. A vehicle without commissioning data gets it first.
      if (vehicle.getCommissioning() == null) {
        vehicle.setCommissioning(new CommissioningData());
      }
      vehicle.getCommissioning().setCamDetails(new HardwareDeviceData(
        request.getHardwareId(),
        request.getHardwareState(),
        request.getSubState()
      ));
      mockData.vehicleMap.put(vehicleId, vehicle);
      saveToCustomerSessionStorage();
      responseData.code = StatusErrorCodes.HTTP_CODE_NO_CONTENT; // -> vehicle updated
    }

    return responseData;
  }

  /**
   * Stores the keyholder commissioning for a vehicle (this is only the server side)
   *
   * @param vehicleId - an existing vehicle's id
   * @param bodyJson  - a body json string
   */
  @NonNull
  MockResponseData putKeyholderCommissioning(@NonNull String vehicleId, @NonNull String bodyJson) {
    MockResponseData responseData = new MockResponseData();
    CommissioningRequest request = gson.fromJson(bodyJson, new TypeToken<CommissioningRequest>() {
    }.getType());

    if (request == null) {
      // no request body provided, responding with code=400
      responseData.code = StatusErrorCodes.HTTP_CODE_BAD_REQUEST;
    } else {
      Vehicle vehicle = mockData.vehicleMap.get(vehicleId);
      if (vehicle == null) {
        // responding with code=404 by default (vehicle not found)
        return responseData;
      }

      // Same as the cam case; this id is what verifyKeyholder and getDeviceStatus match.
      if (vehicle.getCommissioning() == null) {
        vehicle.setCommissioning(new CommissioningData());
      }
      vehicle.getCommissioning().setKeyholderDetails(new HardwareDeviceData(
        request.getHardwareId(),
        request.getHardwareState(),
        request.getSubState()
      ));
      mockData.vehicleMap.put(vehicleId, vehicle);
      saveToCustomerSessionStorage();
      responseData.code = StatusErrorCodes.HTTP_CODE_NO_CONTENT; // -> vehicle updated
    }

    return responseData;
  }

  /**
   * Update the device configuration status (this is only the server side)
   *
   * @param deviceId - an existing device's id
   */
  @NonNull
  MockResponseData putUpdateConfigStatus(@NonNull String deviceId) {
    MockResponseData responseData = new MockResponseData();

    // Status == 204 states: Requested device update is flagged
    responseData.code = StatusErrorCodes.HTTP_CODE_NO_CONTENT;
    return responseData;
  }


  /**
   * Container for the data model we use in the mock implementation.
   */
  private class MockData {

    /**
     * These names are the keys in the stored JSON. Renaming vehicleMap makes existing data load
     * without vehicles, which triggers a full reseed.
     */
    @SerializedName("vehicleMap")
    Map<String, Vehicle> vehicleMap = new ConcurrentHashMap<>();

    @SerializedName("knownCams")
    Map<String, String> knownCams = new ConcurrentHashMap<>();

    @SerializedName("knownKeyholder")
    Map<String, String> knownKeyholder = new ConcurrentHashMap<>();

    /**
     * Instantiate an empty mock api access with no vehicles
     */
    public MockData() {
    }
  }


  /**
   * Generic container for the response data we need to return.
   */
  static class MockResponseData {
    /**
     * Methods that return this object unchanged report 404.
     */
    public int code = StatusErrorCodes.HTTP_CODE_NOT_FOUND;
    /**
     * Never null by default, so callers can read an empty body without a null check.
     */
    public byte[] body = "".getBytes(StandardCharsets.UTF_8);
  }
}
