/*
 * Shows a confirmation screen for removing a camera or key holder device from the current vehicle,
 * and hands the removal to a presenter. onCreate creates the presenter and registers this fragment
 * as its view. onCreateView binds the views, reads the current vehicle from storage and the device
 * id and type from the arguments, then fills the screen for that type. Confirm checks connectivity
 * and shows a dialog naming the serial number and vehicle. Accepting it shows a loading screen and
 * calls the presenter, which reports back through showDeviceRemovedSuccessfully or
 * showErrorInRemovingDevice.
 */
package com.teldetec.sixsense.service.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.presenter.DeviceRemovalPresenter;
import com.teldetec.sixsense.service.utils.DeviceUtils;
import com.teldetec.sixsense.service.utils.ViewUtils;

public final class DeviceRemovalFragment extends BaseFragment implements DeviceRemovalPresenter.DeviceRemovalView {

    @BindView(R.id.removal_title)
    TextView removalTitle;
    @BindView(R.id.removal_message)
    TextView removalMessage;
    @BindView(R.id.removal_image)
    ImageView removalImage;
    @BindView(R.id.contact_customer_support)
    TextView contactCustomerSupport;
    @BindView(R.id.confirm)
    Button confirm;
    @BindView(R.id.cancel)
    Button cancel;

    /**
     * Created once per fragment instance in onCreate, before any view exists, so it survives view
     * recreation. Its callbacks check getActivity before touching the UI.
     */
    DeviceRemovalPresenter presenter;

    /**
     * Read from storage each time the view is created. The confirm dialog and deleteCommissioning
     * both use its id, so storage needs a current vehicle by then.
     */
    Vehicle vehicle;

    /**
     * Filled from the fragment arguments. Both stay null when no arguments were passed, and then
     * populateView leaves the layout defaults in place.
     */
    String deviceId;
    String deviceType;

    /**
     * Returned by ButterKnife.bind; calling unbind clears the bound view fields and click
     * listeners.
     */
    Unbinder unbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new DeviceRemovalPresenter();
        presenter.setView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hardware_removal, container, false);
        unbinder = ButterKnife.bind(this, view);
        vehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();

        // Arguments are read on every view creation, so deviceId and deviceType are set again when
        // the view is rebuilt.
        if (getArguments() != null) {
            deviceId = getArguments().getString(AppConstants.DEVICE_ID);
            deviceType = getArguments().getString(AppConstants.DEVICE_TYPE);
        }
        populateView(deviceType);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bound views belong to the destroyed hierarchy; onCreateView binds the next one.
        unbinder.unbind();
    }

    @OnClick(R.id.cancel)
    public void onCancelRemovalClick() {
        if (getActivity() != null) {
            // Returns to the previous screen without contacting the presenter.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Called when the confirm button is tapped; asks the user to confirm the uninstallation of the camera/key holder hardware.
     */
    @OnClick(R.id.confirm)
    public void onConfirmRemovalClick() {
        if (getActivity() != null) {
            // Connectivity is checked before the dialog opens, so the removal request is only
            // offered while online.
            if (DeviceUtils.isInternetOn(getActivity())) {
                // Defaults to the CAM serial number and is replaced only for a key holder. This
                // check ignores case, unlike the switch in populateView: a type differing only in
                // letter case picks the key holder serial here but leaves the layout defaults
                // there.
                String message = String.format(getResources().getString(R.string.uninstall_dialog_message),
                        ServiceApp.getRepository().getStorageInterface().getCAMSerialNumber(vehicle.getId()),
                        ViewUtils.getVehicleName(vehicle, getActivity()));
                if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                    message = String.format(getResources().getString(R.string.uninstall_dialog_message),
                            ServiceApp.getRepository().getStorageInterface().getKeyHolderSerialNumber(vehicle.getId()),
                            ViewUtils.getVehicleName(vehicle, getActivity()));
                }
                new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                        .setTitle(R.string.uninstall_dialog_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, (dialogInterface, i) -> deleteCommissioning())
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                showInternetDisabledMessage();
            }
        }
    }

    /**
     * Called when user clicks on link to customer support page
     */
    @OnClick(R.id.contact_customer_support)
    public void onContactCustomerLinkClick() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(AppConstants.ABOUT_DETAILS_VIEW, AppConstants.AboutUsView.SUPPORT_VIEW);
            // Opens the support page of AboutDetailFragment in the shared container.
            ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(),
                    AboutDetailFragment.class.getName(), R.id.container, false, bundle, false);
        }
    }

    /**
     * Performs the uninstallation of camera/key holder hardware from the vehicle.
     */
    void deleteCommissioning() {
        // The loading screen stays up until one of the two presenter callbacks hides it.
        showLoadingScreen();
        presenter.removeHardware(vehicle.getId(), deviceType, deviceId);
    }

    /**
     * Sets title and custom message based on the hardware type selected.
     *
     * @param type Camera or key holder hardware
     */
    void populateView(String type) {

        // A null type leaves the screen unchanged, and a missing activity skips setTitle.
        if (getActivity() != null && type != null) {
            // Matching here is exact and case-sensitive. A value other than "cam" or "keyholder",
            // or none, leaves the title, image and message as the layout sets them.
            switch (type) {
                case AppConstants.DEVICE_TYPE_CAM:
                    getActivity().setTitle(R.string.cam_removal);
                    removalTitle.setText(getResources().getString(R.string.cam_removal_title));
                    removalImage.setImageResource(R.drawable.image_cam_hardware);
                    removalMessage.setText(String.format(getResources().getString(R.string.cam_removal_message),
                            getResources().getString(R.string.cam), ViewUtils.getVehicleName(vehicle, getActivity())));
                    break;
                case AppConstants.DEVICE_TYPE_KEY_HOLDER:
                    getActivity().setTitle(R.string.key_holder_removal_title);
                    removalImage.setImageResource(R.drawable.image_keyholder_hardware);
                    removalTitle.setText(getResources().getString(R.string.key_holder_removal_title));
                    removalMessage.setText(String.format(getResources().getString(R.string.kh_removal_message),
                            getResources().getString(R.string.key_holder), ViewUtils.getVehicleName(vehicle, getActivity())));
                    break;
            }
        }
    }

    @Override
    public void showDeviceRemovedSuccessfully() {
        if (getActivity() != null) {
            // The back-stack change is posted to the current thread's looper, so it runs after
            // this callback returns. The toast and hideLoadingScreen below therefore run first.
            // getActivity is checked again because the fragment may detach before the posted code
            // runs.
            new Handler().post(() -> {
                if (getActivity() != null) {
                    // Pops every entry down to and including the VehicleTabFragment entry, then
                    // places a new VehicleTabFragment in the container.
                    getActivity().getSupportFragmentManager().popBackStack(VehicleTabFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(),
                            VehicleTabFragment.class.getName(), R.id.container, false, null, false);
                }
            });

            // Matched ignoring case; any other type, including null, gets no toast.
            if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
                showToastMessage(R.string.cam_removed);
            } else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                showToastMessage(R.string.kh_removed);
            }

            hideLoadingScreen();
        }
    }

    @Override
    public void showErrorInRemovingDevice() {
        if (getActivity() != null) {
            // The loading screen is hidden before the failure dialog so the dialog is not covered.
            hideLoadingScreen();
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setTitle(R.string.installation_failed_title)
                    .setMessage(R.string.installation_failed_message)
                    .setPositiveButton(R.string.okay, null)
                    .show();
        }
    }
}
