/*
 * Declares the backend calls for commissioning, login and logout, vehicles, leases, device
 * configuration and hardware verification, each returned as an RxJava 1 Observable that callers
 * subscribe to and schedule themselves. Observables typed Void carry no payload and only signal
 * completion or error. Two methods return void and give the caller no stream at all.
 */
package com.teldetec.sixsense.service.repository;

import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.berti.model.CommissioningRequest;
import com.teldetec.sixsense.berti.model.HardwareVerificationRequest;
import com.teldetec.sixsense.berti.model.HardwareVerificationResponse;
import com.teldetec.sixsense.berti.model.LeaseForVehicle;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.configupdate.model.ConfigStatusReport;
import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;
import com.teldetec.sixsense.shared.model.account.LoginCredential;
import com.teldetec.sixsense.shared.model.account.LoginResponse;

import java.util.ArrayList;

import rx.Observable;

public interface ApiRepository {

    Observable<Void> createCommissioning(CommissioningRequest commissioningRequest, String vehicleId, String deviceType);
    Observable<Void> deleteCommissioning(String vehicleId, String deviceType);
    Observable<String> logout();
    Observable<LoginResponse> login(LoginCredential loginCredential);
    Observable<ArrayList<Vehicle>> getVehicles();
    Observable<CommissioningData> getCommissioningsForOneVehicle(String vehicleId);
    Observable<LeaseForVehicle> getLeaseForVehicle(String vehicleId);
    Observable<Void> updateConfigStatus(String deviceId, ConfigStatusReport configStatusReport);


    /**
     * Returns void, so callers get no completion or error signal from this call.
     */
    void attemptRefreshSerialNumberForCommissioning(CommissioningData commissioningData, String vehicleId);

    void rebuildApiClients();

    Observable<HardwareDeviceConfigResponse> getDeviceConfiguration(String hufVehicleTypeId, boolean fetchDefaultConfiguration);

    Observable<HardwareVerificationResponse> verifyDevice(HardwareVerificationRequest hardwareVerificationRequest);
}
