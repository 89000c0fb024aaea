/*
 * Wraps two Retrofit clients, one for BertiApi and one for ConfigUpdateApi, behind Observables
 * that make a blocking call when subscribed and emit the body or an error. Both clients use the
 * user-space base URL and an OkHttp setup from commonRetrofitClientBuilder. Each has its own
 * HufHttpInterceptor holding the login token and that API's version. Login, logout and an expired
 * login push token changes into both interceptors. URL, token, versions and mock mode are read
 * from ServiceApp's Storage only in buildApiClients, so changes to them need rebuildApiClients.
 * Serial numbers for a vehicle's CAM and key holder are fetched in the background and written back
 * to Storage.
 */
package com.teldetec.sixsense.service.repository;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.teldetec.sixsense.berti.api.BertiApi;
import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.berti.model.CommissioningRequest;
import com.teldetec.sixsense.berti.model.HardwareVerificationRequest;
import com.teldetec.sixsense.berti.model.HardwareVerificationResponse;
import com.teldetec.sixsense.berti.model.LeaseForVehicle;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.configupdate.api.ConfigUpdateApi;
import com.teldetec.sixsense.configupdate.model.ConfigStatusReport;
import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.constants.StatusErrorCodes;
import com.teldetec.sixsense.service.utils.ApiMockHttpInterceptor;
import com.teldetec.sixsense.service.utils.CommissioningApiMock;
import com.teldetec.sixsense.service.utils.DeviceUtils;
import com.teldetec.sixsense.service.utils.GlobalMutexProvider;
import com.teldetec.sixsense.shared.model.account.LoginCredential;
import com.teldetec.sixsense.shared.model.account.LoginResponse;
import com.teldetec.sixsense.shared.utils.HufHttpInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import interceptor.NinjaBuildInterceptor;

/**
 * Passes itself to both interceptors it creates as their UiCallback, so callbacks from those
 * interceptors arrive at methods of this class.
 */
public class ApiRepositoryImpl implements ApiRepository, HufHttpInterceptor.UiCallback{

    static final String TAG = "ApiRepositoryImpl";

    Context context;
    /**
     * The interceptors are kept as fields, unlike the OkHttp clients, so
     * updateInterceptorsWithToken can change the token on live clients without rebuilding them.
     * Both are replaced whenever buildApiClients gets past its URL check.
     */
    HufHttpInterceptor bertiApiInterceptor;
    HufHttpInterceptor configUpdateApiInterceptor;

    /**
     * Set only in the NinjaBuild flavor with API mock mode on, and never reset to null, which is
     * why commonRetrofitClientBuilder checks mock mode again before using it.
     */
    CommissioningApiMock apiMock;

    BertiApi bertiApi;
    ConfigUpdateApi configUpdateApi ;

    /**
     * Holds only the latest serial-number fetch, because each call to getSerialNumberForVehicleId
     * overwrites it. For that reason the subscriber unsubscribes itself rather than going through
     * this field.
     */
    Subscription hardwareDetailSubscription;

    /**
     * Builds the clients at once, so ServiceApp.getRepository() must already return a repository
     * with readable storage. If no user-space URL is stored, the API fields stay null until
     * rebuildApiClients succeeds.
     */
    public ApiRepositoryImpl(Context context){
        this.context = context;
        buildApiClients();
    }

    private Retrofit commonRetrofitClientBuilder(HufHttpInterceptor interceptor, String baseUrl){

        // Each call builds a fresh OkHttpClient, so the two APIs get separate clients and
        // connection pools.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(interceptor);
        // Read and write timeouts are 30 seconds each; the connect timeout keeps OkHttp's default.
        httpClient.readTimeout(30L, TimeUnit.SECONDS);
        httpClient.writeTimeout(30L, TimeUnit.SECONDS);

        //NinjaBuild build specific
        if(AppConstants.isNinjaBuildFlavor()){
            // Added after the token interceptor, so as an application interceptor it runs second
            // and receives the request that interceptor passes on.
            httpClient.addInterceptor(new NinjaBuildInterceptor(context));
            // The mock interceptor is added last, and only when apiMock exists and mock mode is
            // still on. apiMock therefore has to be created before this builder runs, as
            // buildApiClients does.
            if(apiMock!=null && ServiceApp.getRepository().getStorageInterface().isApiMockMode()){
                httpClient.addInterceptor(new ApiMockHttpInterceptor(apiMock));
            }
        }

        // Gson converts bodies and the RxJava adapter is registered, but the methods in this class
        // call execute() on the returned Call objects themselves.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient.build())
                .build();

    }


    @Override
    public void attemptRefreshSerialNumberForCommissioning(CommissioningData commissioningData, String vehicleId) {
        // The lock covers only the reads of the stored serials and the launch of the fetches. The
        // fetches run on the io scheduler and store their results later on the main thread,
        // outside the lock.
        synchronized (GlobalMutexProvider.MUTEX){
            //Check for SerialNumber and refresh them if the state is valid
            String camSerialNumber = ServiceApp.getRepository().getStorageInterface().getCAMSerialNumber(vehicleId);

            // A CAM fetch starts only when the CAM has a non-empty state and no serial is stored.
            // For example, state "x" with a stored "" starts a fetch, while any stored serial
            // skips it. A null commissioningData skips both devices.
            if(commissioningData!=null && commissioningData.getCamDetails()!=null && commissioningData.getCamDetails().getState()!=null
                    && !commissioningData.getCamDetails().getState().isEmpty() && (camSerialNumber == null || camSerialNumber.isEmpty())){
                getSerialNumberForVehicleId(commissioningData.getCamDetails().getDeviceId(), vehicleId, AppConstants.DEVICE_TYPE_CAM);
            }

            String keyHolderSerialNumber = ServiceApp.getRepository().getStorageInterface().getKeyHolderSerialNumber(vehicleId);

            // The key holder is checked by the same rule, independently of the CAM, so one call
            // can start both fetches.
            if(commissioningData!=null && commissioningData.getKeyHolderDetails()!=null && commissioningData.getKeyHolderDetails().getState()!=null
                    && !commissioningData.getKeyHolderDetails().getState().isEmpty() && (keyHolderSerialNumber == null || keyHolderSerialNumber.isEmpty())){
                getSerialNumberForVehicleId(commissioningData.getKeyHolderDetails().getDeviceId(), vehicleId, AppConstants.DEVICE_TYPE_KEY_HOLDER);
            }

        }
    }

    final void buildApiClients(){

        // A null URL aborts the whole build and leaves the interceptors, clients and apiMock as
        // they were.
        String userSpaceApi = ServiceApp.getRepository().getStorageInterface().getUserSpaceApi();
        if(userSpaceApi==null){
            return;
        }

        if(!userSpaceApi.endsWith("/")){
            userSpaceApi = userSpaceApi.trim()+"/";
        }

        // apiMock is prepared before the clients are built because commonRetrofitClientBuilder
        // reads it.
        if(AppConstants.isNinjaBuildFlavor() && ServiceApp.getRepository().getStorageInterface().isApiMockMode()){
            apiMock = new CommissioningApiMock(context);

        } else if(AppConstants.isNinjaBuildFlavor()){
            //Local mock is not required so reset its state
            CommissioningApiMock.resetLocalMockData(context);
        }


        // The stored token seeds both interceptors, so after a rebuild, requests still send the
        // token saved at the last login.
        String userToken = ServiceApp.getRepository().getStorageInterface().getUserLoginToken();

        // Both interceptors get the same token, but each carries its own API version from Storage.
        bertiApiInterceptor = new HufHttpInterceptor(userToken,  ServiceApp.getRepository().getStorageInterface().getBertiApiVersion(),this);
        configUpdateApiInterceptor = new HufHttpInterceptor(userToken, ServiceApp.getRepository().getStorageInterface().getConfigUpdateApiVersion(),this);

        // Both clients point at the same user-space URL; they differ only in their interceptor and
        // service interface.
        bertiApi = commonRetrofitClientBuilder(bertiApiInterceptor, userSpaceApi).create(BertiApi.class);
        configUpdateApi = commonRetrofitClientBuilder(configUpdateApiInterceptor, userSpaceApi).create(ConfigUpdateApi.class);
    }


    @Override
    public Observable<Void> createCommissioning(final CommissioningRequest commissioningRequest, final String vehicleId, final String deviceType) {

        // Connectivity is checked when this method is called, not when the Observable is
        // subscribed. When offline, the caller gets an immediate error whose message is the
        // NO_INTERNET_CONNECTION value.
        if(DeviceUtils.isInternetOn(context)){
            return Observable.unsafeCreate(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    try {
                        // execute() blocks, so the request runs on whichever thread subscribes.
                        // Callers choose that thread with subscribeOn, as
                        // getSerialNumberForVehicleId does.
                        Response<Void> response = bertiApi.createCommissioning(commissioningRequest, vehicleId, deviceType).execute();
                        if(response.isSuccessful()){
                            subscriber.onNext(response.body());
                        } else {
                            // A response outside 2xx becomes an HttpException that wraps the
                            // response, so callers can read its status code.
                            subscriber.onError(new HttpException(response));
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                    subscriber.onCompleted();
                }
            });

        }
        return Observable.error(new Exception(StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString()));
    }

    @Override
    public Observable<Void> deleteCommissioning(final String vehicleId, final String deviceType) {

        if(DeviceUtils.isInternetOn(context)){
            return Observable.unsafeCreate(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    try {
                        // Any 2xx counts as success, and a Void body is emitted as null.
                        Response<Void> response = bertiApi.deleteCommissioning(vehicleId,deviceType).execute();
                        if(response.isSuccessful()){
                            subscriber.onNext(response.body());
                        } else {
                            subscriber.onError(new HttpException(response));
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                    subscriber.onCompleted();
                }
            });

        }
        return Observable.error(new Exception(StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString()));
    }

    /**
     * The message is not used. The broadcast goes out only while a user is logged in, so a
     * mismatch seen before login produces no broadcast.
     */
    @Override
    public void detectedApiVersionMismatch(@Nullable  String message) {
        //Post an API mismatch broadcast if currently logged in
        if(ServiceApp.getRepository().getStorageInterface().isUserLoggedIn()) {

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(AppConstants.API_MISMATCH_ACTION);
            context.sendBroadcast(broadcastIntent);
        }

    }

    @Override
    public Observable<CommissioningData> getCommissioningsForOneVehicle(final String vehicleId) {

        if(DeviceUtils.isInternetOn(context)){
            // Uses Observable.create instead of unsafeCreate; otherwise it follows the same
            // pattern of one blocking call per subscription.
            return Observable.create(new Observable.OnSubscribe<CommissioningData>() {
                @Override
                public void call(Subscriber<? super CommissioningData> subscriber) {
                    try {
                        Response<CommissioningData> response = bertiApi.getCommissioningsForOneVehicle(vehicleId).execute();
                        if(response.isSuccessful()){
                            subscriber.onNext(response.body());
                        } else {
                            subscriber.onError(new HttpException(response));
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                    subscriber.onCompleted();
                }
            });

        }
        return Observable.error(new Exception(StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString()));
    }

    @Override
    public Observable<HardwareDeviceConfigResponse> getDeviceConfiguration(final String hufVehicleTypeId, final boolean fetchDefaultConfiguration) {

        if(DeviceUtils.isInternetOn(context)){
            return Observable.unsafeCreate(new Observable.OnSubscribe<HardwareDeviceConfigResponse>() {
                @Override
                public void call(Subscriber<? super HardwareDeviceConfigResponse> subscriber) {
                    try {
                        Response<HardwareDeviceConfigResponse> response;
                        // When fetchDefaultConfiguration is true, hufVehicleTypeId is ignored.
                        if(fetchDefaultConfiguration){
                            response = configUpdateApi.getDefaultDeviceConfiguration().execute();
                        } else {
                            response = configUpdateApi.getDeviceConfiguration(hufVehicleTypeId).execute();
                        }

                        // Unlike the other calls, a successful response with a null body is also
                        // reported as an HttpException.
                        if (response.isSuccessful() && response.body()!=null) {
                            subscriber.onNext(response.body());
                        } else {
                            subscriber.onError(new HttpException(response));
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Error = " + e.getMessage());
                        subscriber.onError(e);
                    }

                    subscriber.onCompleted();
                }
            });
        }


        return Observable.error(new Exception(StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString()));
    }

    /**
     * Not part of the interface; getSerialNumberForVehicleId is its caller here.
     */
    final Observable<HardwareVerificationResponse> getDeviceStatus(final String deviceId){

        if(DeviceUtils.isInternetOn(context)){
            return Observable.unsafeCreate(new Observable.OnSubscribe<HardwareVerificationResponse>() {
                @Override
                public void call(Subscriber<? super HardwareVerificationResponse> subscriber) {
                    try {
                        Response<HardwareVerificationResponse> response = bertiApi.getDeviceStatus(deviceId).execute();
                        if(response.isSuccessful()){
                            subscriber.onNext(response.body());
                        } else {
                            subscriber.onError(new HttpException(response));
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                    subscriber.onCompleted();
                }
            });
        }
        return Observable.error(new Exception(StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString()));
    }

    @Override
    public Observable<LeaseForVehicle> getLeaseForVehicle(final String vehicleId) {

        if(DeviceUtils.isInternetOn(context)){
            return Observable.unsafeCreate(new Observable.OnSubscribe<LeaseForVehicle>() {
                @Override
                public void call(Subscriber<? super LeaseForVehicle> subscriber) {
                    try {
                        // A successful response is forwarded even with a null body, so subscribers
                        // may receive a null LeaseForVehicle.
                        Response<LeaseForVehicle> response = bertiApi.getLeaseForVehicle(vehicleId).execute();
                        if (response.isSuccessful()) {
                            subscriber.onNext(response.body());
                        } else {
                            subscriber.onError(new HttpException(response));
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                    subscriber.onCompleted();
                }
            });
        }
        return Observable.error(new Exception(StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString()));

    }

    /**
     * Subscribes straight away: the status lookup runs on the io scheduler and the result is
     * stored on the main thread. The method returns before anything is stored.
     */
    final void getSerialNumberForVehicleId(String deviceId, final String vehicleId, final String hardwareType){

        hardwareDetailSubscription = getDeviceStatus(deviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HardwareVerificationResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed fetch stores null for that device type, so the next
                        // attemptRefreshSerialNumberForCommissioning finds no serial and tries
                        // again. Types are matched case-insensitively, and a type matching neither
                        // constant stores nothing.
                        if(AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(hardwareType)){
                            ServiceApp.getRepository().getStorageInterface().storeCAMSerialNumber(vehicleId, null);
                        } else if(AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(hardwareType)){
                            ServiceApp.getRepository().getStorageInterface().storeKeyHolderSerialNumber(vehicleId, null);
                        }
                    }

                    @Override
                    public void onNext(HardwareVerificationResponse hardwareVerificationResponse) {
                        //Unsubscribe only this request, the shared field may already hold another one
                        unsubscribe();
                        // A null body, which getDeviceStatus forwards unchecked, leaves the stored
                        // serial untouched.
                        if(hardwareVerificationResponse!=null){
                            if(AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(hardwareType)){
                                ServiceApp.getRepository().getStorageInterface().storeCAMSerialNumber(vehicleId, hardwareVerificationResponse.getSerialNumber());
                            } else if(AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(hardwareType)){
                                ServiceApp.getRepository().getStorageInterface().storeKeyHolderSerialNumber(vehicleId, hardwareVerificationResponse.getSerialNumber());
                            }
                        }
                    }
                });

    }


    @Override
    public Observable<ArrayList<Vehicle>> getVehicles() {

        if(DeviceUtils.isInternetOn(context)){
            return Observable.unsafeCreate(new Observable.OnSubscribe<ArrayList<Vehicle>>() {
                @Override
                public void call(Subscriber<? super ArrayList<Vehicle>> subscriber) {
                    try {
                        Response<ArrayList<Vehicle>> response = bertiApi.getVehicles().execute();
                        if(response.isSuccessful()){
                            subscriber.onNext(response.body());
                        } else if (response.code()==StatusErrorCodes.HTTP_CODE_UNAUTHORIZED){
                            subscriber.onError(new IOException(StatusErrorCodes.NetworkErrorType.LOGIN_EXPIRED.name()));
                        }else{
                            subscriber.onError(new HttpException(response));
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                    subscriber.onCompleted();
                }
            });
        }

        return Observable.error(new Exception(StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString()));

    }

    @Override
    public Observable<LoginResponse> login(final LoginCredential credential){
        if(DeviceUtils.isInternetOn(context)){
            return Observable.unsafeCreate(new Observable.OnSubscribe<LoginResponse>() {
                @Override
                public void call(Subscriber<? super LoginResponse> subscriber) {
                    try {
                        Response<LoginResponse> response = bertiApi.loginRequest(credential).execute();
                        if(response.isSuccessful()){
                            //Store the token and update it in the interceptors
                            if(response.body()!=null && response.body().getToken()!=null &&!response.body().getToken().isEmpty()){
                                ServiceApp.getRepository().getStorageInterface().storeLoginToken(response.body().getToken());
                                updateInterceptorsWithToken(response.body().getToken());

                            }
                            subscriber.onNext(response.body());
                        }else{
                            subscriber.onError(new HttpException(response));
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                    subscriber.onCompleted();


                }
            });

        }

        return Observable.error(new Exception(StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString()));
    }

    @Override
    public Observable<String> logout() {
        // Unlike the other calls, there is no connectivity check; when offline, execute() throws
        // and the exception reaches onError through the catch.
        return Observable.unsafeCreate(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // execute() runs before the token is cleared, so the logout request itself
                    // still carries the token. If execute() throws, the clearing below is skipped.
                    Response<String> response = bertiApi.logoutRequest().execute();

                    //Regardless of the response to the logoutRequest, remove the token immediately
                    updateInterceptorsWithToken(null);

                    if(response.isSuccessful()){
                        subscriber.onNext(response.body());

                    } else {
                        subscriber.onError(new HttpException(response));
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        });

    }

    /**
     * The anonymous subscribers read bertiApi and configUpdateApi when they are subscribed, so
     * Observables created before a rebuild but subscribed after it use the new clients.
     */
    @Override
    public void rebuildApiClients() {
        //Regenerate the api interceptors and API clients
        buildApiClients();
    }

    @Override
    public void signalExpiredLogin() {

        //Clear the token from all api interceptors
        updateInterceptorsWithToken(null);
        // The token is cleared from the interceptors even when no user is logged in; only the
        // broadcast depends on login state. The token saved in Storage is not changed here.
        if(ServiceApp.getRepository().getStorageInterface().isUserLoggedIn()) {

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(AppConstants.EXPIRED_TOKEN_ACTION);
            context.sendBroadcast(broadcastIntent);
        }

    }

    @Override
    public Observable<Void> updateConfigStatus(final String deviceId, final ConfigStatusReport configStatusReport) {

        if(DeviceUtils.isInternetOn(context)){
            return Observable.unsafeCreate(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    try {
                        // The Retrofit method takes the report first and the device id second, the
                        // reverse of this method's parameters.
                        Response<Void> response = configUpdateApi.updateConfigStatus(configStatusReport, deviceId).execute();

                        if (response.isSuccessful()) {
                            subscriber.onNext(response.body());
                        } else {
                            subscriber.onError(new HttpException(response));
                        }

                    } catch (Exception e) {
                        subscriber.onError(e);
                    }

                    subscriber.onCompleted();
                }
            });
        }


        return Observable.error(new Exception(StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString()));
    }

    /**
     * Changes the token in place on the existing interceptors, so no rebuild is needed; null
     * removes it. Both interceptors must already exist, which requires buildApiClients to have got
     * past its URL check.
     */
    final void updateInterceptorsWithToken(String token){
        bertiApiInterceptor.setToken(token);
        configUpdateApiInterceptor.setToken(token);
    }

    @Override
    public Observable<HardwareVerificationResponse> verifyDevice(final HardwareVerificationRequest hardwareVerificationRequest) {
        // Same pattern as getDeviceStatus, but it sends a HardwareVerificationRequest instead of
        // looking a device up by id.
        if(DeviceUtils.isInternetOn(context)){
            return Observable.unsafeCreate(new Observable.OnSubscribe<HardwareVerificationResponse>() {
                @Override
                public void call(Subscriber<? super HardwareVerificationResponse> subscriber) {
                    try {
                        Response<HardwareVerificationResponse> response = bertiApi.verifyDevice(hardwareVerificationRequest).execute();
                        if(response.isSuccessful()){
                            subscriber.onNext(response.body());
                        } else {
                            subscriber.onError(new HttpException(response));
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                    subscriber.onCompleted();
                }
            });

        }

        return Observable.error(new Exception(StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString()));
    }

}
