/*
 * Base for fragments that work with a device over Bluetooth through a CommissioningApiInteractor,
 * which reports back through the stateChange callback each subclass must supply. The interactor is
 * built in onCreate with this fragment as its callback, so it exists before any view or permission
 * result. When the Bluetooth permission result arrives granted, the fragment resumes connection
 * setup on the interactor.
 */
package com.teldetec.sixsense.service.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.teldetec.sixsense.service.interactor.CommissioningApiInteractor;
import com.teldetec.sixsense.service.interactor.CommissioningApiInteractorCallback;
import com.teldetec.sixsense.service.utils.BluetoothUtils;

/**
 * Class that acts as the base class for all fragments implementing BLE
 */
public abstract class BleEnabledBaseFragment extends BaseFragment implements CommissioningApiInteractorCallback {
    /**
     * Created in onCreate; it is null before that, so code that runs earlier must not use it.
     */
    CommissioningApiInteractor leaseDataTokenInteractor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is normally non-null once onCreate runs, since the fragment is attached by
        // then.
        leaseDataTokenInteractor = new CommissioningApiInteractor(getActivity(), this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Returns no view, so a subclass must override this to show any layout.
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first grant result is checked; a denial or an empty result, which a cancelled
        // request may return, leaves the connection setup not started.
        if (requestCode == BluetoothUtils.MY_PERMISSIONS_REQUEST
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            leaseDataTokenInteractor.startBleConnectionSetup(true);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Redeclared abstract so every concrete subclass must handle the interactor's state changes
     * and errors.
     */
    @Override
    public abstract void stateChange(CommissioningApiInteractorCallback.InteractorState interactorState,
                            Throwable error);

}
