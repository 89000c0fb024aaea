/*
 * Retrofit interface for the configuration-update service. Two GET calls fetch a
 * HardwareDeviceConfigResponse, one for a given vehicle type id and one for the default, and a
 * POST reports a ConfigStatusReport for a device. Each method returns an unexecuted Call.
 */
package com.teldetec.sixsense.configupdate.api;

import com.teldetec.sixsense.configupdate.model.ConfigStatusReport;
import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ConfigUpdateApi {

    @GET("service/configupdate/configuration/{hufVehicleTypeId}")
    Call<HardwareDeviceConfigResponse> getDeviceConfiguration(
            @Path("hufVehicleTypeId") String hufVehicleTypeId);

    @GET("service/configupdate/configuration/default")
    Call<HardwareDeviceConfigResponse> getDefaultDeviceConfiguration();

    @POST("service/configupdate/device/{deviceId}/configuration/status")
    Call<Void> updateConfigStatus(
            @Body ConfigStatusReport body,
            @Path("deviceId") String deviceId);

}
