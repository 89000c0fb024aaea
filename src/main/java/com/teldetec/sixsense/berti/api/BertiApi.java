/*
 * Declares the Retrofit endpoints of the backend for device verification, per-vehicle
 * commissioning, lease tokens, vehicle listing and login and logout. Each method only builds a
 * Call, and nothing is sent until the caller executes or enqueues it. The relative paths are
 * resolved against the Retrofit base URL.
 */
package com.teldetec.sixsense.berti.api;

import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.berti.model.CommissioningRequest;
import com.teldetec.sixsense.berti.model.HardwareVerificationRequest;
import com.teldetec.sixsense.berti.model.HardwareVerificationResponse;
import com.teldetec.sixsense.berti.model.LeaseForVehicle;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.shared.model.account.LoginCredential;
import com.teldetec.sixsense.shared.model.account.LoginResponse;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface BertiApi {

    @POST("service/verifydevice/")
    Call<HardwareVerificationResponse> verifyDevice(@Body HardwareVerificationRequest request);

    /**
     * PUT and DELETE share one path, so the vehicle id and type pick which commissioning entry is
     * written or removed; Retrofit URL-encodes both path values.
     */
    @PUT("service/vehicles/{vehicleId}/commissionings/{type}")
    Call<Void> createCommissioning(@Body CommissioningRequest request, @Path("vehicleId") String vehicleId, @Path("type") String type);

    @DELETE("service/vehicles/{vehicleId}/commissionings/{type}")
    Call<Void> deleteCommissioning(@Path("vehicleId") String vehicleId, @Path("type") String type);

    /**
     * Returns the cam and keyholder entries for one vehicle as CommissioningData.
     */
    @GET("service/vehicles/{vehicleId}/commissionings")
    Call<CommissioningData> getCommissioningsForOneVehicle(@Path("vehicleId") String vehicleId);

    @GET("service/device/{deviceId}")
    Call<HardwareVerificationResponse> getDeviceStatus(@Path("deviceId") String deviceId);

    @GET("service/vehicles/{vehicleId}/leasetoken")
    Call<LeaseForVehicle> getLeaseForVehicle(@Path("vehicleId") String vehicleId);

    @GET("service/vehicles/")
    Call<ArrayList<Vehicle>> getVehicles();

    @POST("service/auth/login")
    Call<LoginResponse> loginRequest(@Body LoginCredential loginCredential);

    /**
     * Takes no body or parameters, and the response body is read as a String.
     */
    @DELETE("service/auth/token")
    Call<String> logoutRequest();
}
