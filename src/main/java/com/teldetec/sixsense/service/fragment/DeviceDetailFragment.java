/*
 * Runs the on-vehicle pairing flow for one CAM or key holder device of the current vehicle. The
 * flow goes from verification by QR scan or manually typed serial, through installation
 * confirmation, to the installed or configured status, and then hands off to removal or vehicle
 * control. deviceType and deviceId come from the fragment arguments and the vehicle comes from
 * storage. onResume picks the screen each time from the stored device status. User actions show
 * the loading screen and call the presenter, and the presenter's view callbacks implemented here
 * hide it again and swap the content. Swaps happen in place by replacing the children of
 * mainContainer and hiding pairContainer; removal, vehicle control, support and the vehicle tab
 * are reached through fragment transitions in R.id.container.
 */
package com.teldetec.sixsense.service.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.activity.MainActivity;
import com.teldetec.sixsense.service.activity.QRCodeScanActivity;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.constants.DeviceState;
import com.teldetec.sixsense.service.constants.StatusErrorCodes;
import com.teldetec.sixsense.service.model.ModelFactory;
import com.teldetec.sixsense.service.presenter.DeviceDetailPresenter;
import com.teldetec.sixsense.service.utils.DeviceUtils;
import com.teldetec.sixsense.service.utils.ViewUtils;
import com.teldetec.sixsense.service.view.CamConfiguredView;

/**
 * Serves both as the DeviceDetailPresenter view and as the callback target of CamConfiguredView.
 * Its Remove and Finish actions therefore come back into onDeviceRemovalSelected and
 * onFinishProcessSelected here.
 */
public final class DeviceDetailFragment extends BaseFragment implements DeviceDetailPresenter.DeviceDetailView, CamConfiguredView.CamConfiguredOverviewCallback {

    /**
     * Holds whichever screen replaces the verification controls: the installation layout, the key
     * holder installed layout, or the CAM configured overview that CamConfiguredView builds from
     * it.
     */
    @BindView(R.id.top_container)
    LinearLayout mainContainer;

    /**
     * Holds the verification screen with the scan and manual entry controls; it is hidden whenever
     * a later screen takes its place.
     */
    @BindView(R.id.hardware_pair_container)
    LinearLayout pairContainer;

    @BindView(R.id.scan_device)
    Button scanHardwareButton;

    @BindView(R.id.enter_code_manually)
    Button manualEntry;

    /**
     * Hidden every time a replacement screen is put into mainContainer.
     */
    @BindView(R.id.progress_pair)
    ProgressBar pairProgress;

    @BindView(R.id.verification_title)
    TextView verificationScreenTitle;

    @BindView(R.id.verification_module_msg)
    TextView verificationModuleMessage;

    /**
     * For a CAM this is a tappable help text that opens the identification dialog; for a key
     * holder it is hidden.
     */
    @BindView(R.id.cam_verification_help)
    TextView camHelpMessage;

    /**
     * Re-read from storage on each onCreateView. Its id goes into every presenter call and serial
     * number lookup, so it must be non-null before verification, installation or status refresh.
     */
    Vehicle vehicle;

    DeviceDetailPresenter presenter;

    /**
     * Compared case-insensitively against DEVICE_TYPE_CAM and DEVICE_TYPE_KEY_HOLDER everywhere.
     * When it is null or matches neither, most branches below do nothing.
     */
    String deviceType;

    /**
     * Starts from the arguments and is overwritten with the hardware id when verification
     * succeeds, so the INSTALLED model built in showInstallConfirmation carries the freshly
     * verified device.
     */
    String deviceId;

    MainActivity mainActivity;

    /**
     * Created once per fragment instance; the null check in onCreateView keeps it across view
     * recreation.
     */
    CamConfiguredView camConfiguredView;

    /**
     * Bound to the same R.id.top_container as mainContainer. It is passed as the parent when
     * inflating replacement layouts so their layout params resolve, while attachToRoot stays false
     * and the views are added by hand.
     */
    ViewGroup parent = null;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The cast requires the host activity to be MainActivity; any other host fails here with a
        // ClassCastException.
        mainActivity = (MainActivity) getActivity();
        presenter = new DeviceDetailPresenter();
        // The view is attached right after the presenter is created, before any presenter call can
        // happen.
        presenter.setView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hardware_pair, container, false);
        ButterKnife.bind(this, view);
        vehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();
        // Without arguments, deviceId and deviceType stay null; the scan button then shows the key
        // holder label, because only a CAM match picks the CAM text.
        if (getArguments() != null) {
            deviceId = getArguments().getString(AppConstants.DEVICE_ID);
            deviceType = getArguments().getString(AppConstants.DEVICE_TYPE);
        }
        scanHardwareButton.setText(AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)
                ? R.string.scan_cam_qr_code
                : R.string.scan_key_holder_qr_code);
        // Fields outlive the view, so after a view recreation the existing CamConfiguredView is
        // reused rather than built again.
        if (camConfiguredView == null && getActivity() != null) {
            camConfiguredView = new CamConfiguredView(getActivity(), this);
        }

        if (getActivity() != null) {
            getActivity().setTitle(ViewUtils.getVehicleName(vehicle, getActivity()));
        }
        parent = view.findViewById(R.id.top_container);
        return view;
    }

    /**
     * Chooses the screen anew from stored status on every resume, so coming back from the scanner
     * or another screen shows whatever state storage now holds.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A key holder has only two outcomes here: the installed screen when its stored status is
        // INSTALLED, otherwise the verification screen.
        if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
            String keyHolderStatus = ServiceApp.getRepository().getStorageInterface().getKeyHolderStatusForCurrentVehicle();
            if (DeviceState.INSTALLED.equalsDeviceState(keyHolderStatus)) {
                // false suppresses the installed toast, since this only restores a state already
                // known.
                showInstalledView(deviceType, false);
            } else {
                populateVerificationScreenBasedOnDeviceType();
            }
        }

        if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
            // The CAM status string is mapped to a DeviceState. For example, a stored CONFIGURED
            // or COMPLETED opens the configured overview, RESETTED leads to removal, INSTALLED to
            // the installed view, and any other value back to verification.
            DeviceState camState = DeviceState.fromString(ServiceApp.getRepository().getStorageInterface().getCamStatusForCurrentVehicle());
            switch (camState) {
                case COMPLETED:
                case CONFIGURED:
                    showCAMConfiguredScreen();
                    break;
                case RESETTED:
                    showRemovalScreen();
                    break;
                case INSTALLED:
                    showInstalledView(deviceType, false);
                    break;
                default:
                    populateVerificationScreenBasedOnDeviceType();
            }
        }
    }

    /**
     * Connectivity is checked before the dialog opens; when offline only the message is shown. A
     * non-CAM deviceType makes the click do nothing.
     */
    @OnClick({R.id.enter_code_manually})
    public void onManualCodeEntryClick() {
        // Enter code manually for Cam Device only
        if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
            if (isInternetOn()) {
                showSerialNumberEnterForCAM();
            } else {
                showInternetDisabledMessage();
            }
        }
    }

    /**
     * Triggers the open camera for QR code scanning screen when the user clicks the scan button.
     */
    @OnClick({R.id.scan_device})
    public void onScanDeviceClicked() {
        // When checkPermissions returns false nothing opens here; the scan then starts only from
        // onRequestPermissionsResult, if a camera permission result arrives with its first entry
        // granted.
        if (getActivity() != null) {
            if (DeviceUtils.checkPermissions(getActivity())) {
                openCameraForQRCodeScan();
            }
        }
    }

    /**
     * Verifies the device with the data read from a scanned QR code.
     */
    public void applyQRCodeScanData(String scanData) {
        // Goes through the same verifyDevice path as manual entry, using this fragment's
        // deviceType.
        verifyDevice(DeviceDetailPresenter.VerificationMode.QR_CODE_SCAN, scanData, deviceType);
    }

    /**
     * Triggered only when a user enters the serial number manually for the cam device.
     */
    void showSerialNumberEnterForCAM() {
        if (getActivity() != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme).create();
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.serial_number_dialog_layout, null);
            alertDialog.setMessage(getResources().getString(R.string.serial_number_alert_message_cam));
            alertDialog.setView(dialogView);
            Button confirmButton = dialogView.findViewById(R.id.confirm);
            Button cancelButton = dialogView.findViewById(R.id.cancel);
            // Confirm only checks for empty text. An empty string shows the error and keeps the
            // dialog open; any other text, even a single space, is sent for verification and the
            // dialog closes.
            confirmButton.setOnClickListener(view -> {
                TextInputLayout serialInputTextLayout = dialogView.findViewById(R.id.serial_number_input_layout);
                EditText serialInputTextView = dialogView.findViewById(R.id.serial_number_text_input);
                String serial = serialInputTextView.getText().toString();
                if (serial.isEmpty()) {
                    // validation failed
                    serialInputTextLayout.setErrorEnabled(true);
                    serialInputTextLayout.setError(getString(R.string.serial_number_invalid));
                } else {
                    // validation success
                    serialInputTextLayout.setErrorEnabled(false);
                    verifyDevice(DeviceDetailPresenter.VerificationMode.MANUAL_SERIAL_ENTRY, serial, deviceType);
                    alertDialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(view -> alertDialog.dismiss());
            // getWindow can return null, so the soft input mode that raises the keyboard with the
            // dialog is set only when a window exists.
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            alertDialog.show();
        }
    }

    /**
     * Checks if the provided device type, either a Key Holder or a CAM, can be verified with the given QR code or serial number and vehicle id combination.
     */
    void verifyDevice(DeviceDetailPresenter.VerificationMode mode, String qrCodeOrSerialNumber, String type) {
        // Nothing happens when the fragment is detached. Otherwise the loading screen stays up
        // until showDeviceVerificationSuccessful or showDeviceVerificationError hides it.
        if (getActivity() != null) {
            showLoadingScreen();
            presenter.verifyDevice(mode, qrCodeOrSerialNumber, type, vehicle.getId());
        }
    }

    /**
     * Based on the device type which can be either a CAM or a Key Holder, we populate the string resources accordingly.
     */
    void populateVerificationScreenBasedOnDeviceType() {
        // The CAM branch shows manual entry, hides the module message and turns the help text into
        // a dialog link. Each call replaces the click listener instead of adding another.
        if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
            manualEntry.setVisibility(View.VISIBLE);
            verificationScreenTitle.setText(R.string.pairing_cam_title);
            verificationModuleMessage.setVisibility(View.GONE);
            camHelpMessage.setText(R.string.cam_text);

            camHelpMessage.setOnClickListener(v -> {
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                            .setTitle(R.string.cam_identification)
                            .setMessage(R.string.cam_identification_message)
                            .setPositiveButton(R.string.okay, null).show();
                }
            });
        } else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
            // The key holder branch has no manual entry and no help link; only the module message
            // is shown.
            manualEntry.setVisibility(View.GONE);
            verificationScreenTitle.setText(R.string.pairing_kh_title);
            verificationModuleMessage.setVisibility(View.VISIBLE);
            camHelpMessage.setVisibility(View.GONE);
            verificationModuleMessage.setText(R.string.kh_text);
        }
    }

    /**
     * This function triggers opening the camera to scan the QR code to verify the device.
     */
    void openCameraForQRCodeScan() {
        if (getActivity() != null) {
            // When offline no activity starts. Online, the SCAN_TYPE extra tells the scanner which
            // code to expect, and request codes 2 and 3 tell the CAM and key holder results apart.
            // Because startActivityForResult is called on the activity, the result is delivered to
            // the activity rather than to this fragment. Any other deviceType starts nothing.
            if (isInternetOn()) {
                Intent intent = new Intent(getActivity(), QRCodeScanActivity.class);

                if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
                    intent.putExtra(AppConstants.SCAN_TYPE, AppConstants.SCAN_TYPE_CAM);
                    getActivity().startActivityForResult(intent, 2);
                } else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                    intent.putExtra(AppConstants.SCAN_TYPE, AppConstants.SCAN_TYPE_KEY_HOLDER);
                    getActivity().startActivityForResult(intent, 3);
                }
            } else {
                showInternetDisabledMessage();
            }
        }
    }

    /**
     * Shown once the device has been verified and can be installed.
     */
    void showInstallationScreen() {

        if (getActivity() != null) {

            // Records INSTALLATION_VIEW in the activity before the layout is swapped.
            mainActivity.setCurrentDisplayedScreen(AppConstants.DeviceDetailView.INSTALLATION_VIEW);

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {

                View cameraInstallationPopup = inflater.inflate(R.layout.fragment_hardware_install,
                        parent, false);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                cameraInstallationPopup.setLayoutParams(layoutParams);
                // Clearing before adding keeps only one replacement screen in the container, even
                // when this runs more than once.
                mainContainer.removeAllViews();
                mainContainer.addView(cameraInstallationPopup);
                pairProgress.setVisibility(View.GONE);
                pairContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.VISIBLE);

                TextView heading = cameraInstallationPopup.findViewById(R.id.installation_title);

                TextView body = cameraInstallationPopup.findViewById(R.id.installation_message);

                TextView customerServiceLink = cameraInstallationPopup.findViewById(R.id.contact_customer_support);
                // Opens AboutDetailFragment in its SUPPORT_VIEW mode inside R.id.container.
                customerServiceLink.setOnClickListener(v -> {
                    if (getActivity() != null) {
                        Bundle extras = new Bundle();
                        extras.putSerializable(AppConstants.ABOUT_DETAILS_VIEW, AppConstants.AboutUsView.SUPPORT_VIEW);
                        ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(),
                                AboutDetailFragment.class.getName(),
                                R.id.container, false, extras, false);
                    }
                });

                Button cancelInstallationButton = cameraInstallationPopup.findViewById(R.id.cancel_installation);
                Button installButton = cameraInstallationPopup.findViewById(R.id.install);

                ImageView deviceImage = cameraInstallationPopup.findViewById(R.id.hardware_img);
                // Image and texts follow deviceType, and the vehicle name is formatted into the
                // install message. For any other type these views keep their layout defaults.
                if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
                    deviceImage.setImageResource(R.drawable.image_cam_hardware);
                    heading.setText(R.string.cam_installation_to_vehicle);
                    body.setText(String.format(getActivity().getResources().getString(R.string.cam_install_message), ViewUtils.getVehicleName(vehicle, getActivity())));
                } else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                    deviceImage.setImageResource(R.drawable.image_keyholder_hardware);
                    heading.setText(R.string.kh_installation_to_vehicle);
                    body.setText(String.format(getActivity().getResources().getString(R.string.key_holder_install_message), ViewUtils.getVehicleName(vehicle, getActivity())));
                }

                cancelInstallationButton.setOnClickListener(v -> {
                    // Show a dialog with Yes / No buttons for confirming the process of canceling the installation
                    showCancelInstallationProcess();
                });

                // Install is gated on connectivity before the confirmation dialog; cancel always
                // asks for confirmation first.
                installButton.setOnClickListener(v -> {
                    if (isInternetOn()) {
                        showInstallConfirmation();
                    } else {
                        showInternetDisabledMessage();
                    }
                });
            }
        }
    }

    /**
     * Triggered when the user decides to cancel the installation process.
     * Only when the user selects Yes, the previous screen is displayed. When No is selected the state remains unchanged
     */
    void showCancelInstallationProcess() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme).setMessage(R.string.cancel_installation_process_dialog_message)
                    .setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                        if (getActivity() != null) {
                            // Yes pops the top back stack entry, returning to whatever screen
                            // preceded it; No leaves everything as it is.
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, null).show();
        }
    }

    /**
     * Displays a confirmation dialog to the user to confirm the installation.
     */
    void showInstallConfirmation() {

        if (getActivity() == null) {
            return;
        }

        String heading = null;
        String body = null;

        // With BLE config support, a CAM gets a fixed title and text without a serial, while a key
        // holder gets its stored serial and the vehicle name. Without it, both types get the
        // generic title with serial and vehicle name.
        if (DeviceUtils.supportFeatureBleConfig()) {
            if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
                heading = getActivity().getResources().getString(R.string.cam_confirm_installation_dialog_title);
                body = getActivity().getResources().getString(R.string.cam_confirm_installation_dialog_message);
            } else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                heading = getActivity().getResources().getString(R.string.key_holder_confirm_installation_dialog_title);
                String serialNumber = ServiceApp.getRepository().getStorageInterface().getKeyHolderSerialNumber(vehicle.getId());
                body = String.format(getActivity().getResources().getString(R.string.confirm_installation_dialog_text),
                                serialNumber, ViewUtils.getVehicleName(vehicle, getActivity()));
            }
        } else {
            if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
                heading = getActivity().getResources().getString(R.string.confirm_installation_dialog_title);
                String serialNumber = ServiceApp.getRepository().getStorageInterface().getCAMSerialNumber(vehicle.getId());
                body = String.format(getActivity().getResources().getString(R.string.confirm_installation_dialog_text),
                        serialNumber, ViewUtils.getVehicleName(vehicle, getActivity()));
            } else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                heading = getActivity().getResources().getString(R.string.confirm_installation_dialog_title);
                String serialNumber = ServiceApp.getRepository().getStorageInterface().getKeyHolderSerialNumber(vehicle.getId());
                body = String.format(getActivity().getResources().getString(R.string.confirm_installation_dialog_text),
                        serialNumber, ViewUtils.getVehicleName(vehicle, getActivity()));
            }
        }

        // If deviceType matches neither type, heading and body stay null and the dialog shows
        // without title or message.
        new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(heading)
                .setMessage(body)
                .setPositiveButton(R.string.config_update_continue, (dialog, which) -> {
                    // Continue shows loading and sends a model in INSTALLED state for the current
                    // deviceId and the vehicle id. The loading screen is hidden again by whichever
                    // view callback reports the outcome.
                    showLoadingScreen();

                    presenter.updateCommissioningStatus(
                            ModelFactory.buildDeviceModel(DeviceState.INSTALLED.getDeviceState(),
                                    deviceId,
                                    null,
                                    deviceType
                            ), vehicle.getId());
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Displays an installed screen for a CAM device type once it has successfully been installed.
     */
    void showCAMConfiguredScreen() {
        // Hands the containers to CamConfiguredView to build the overview, then shows loading
        // while the presenter refreshes commissioning status. The two commissioning callbacks
        // below both hide it again. There is no detached-fragment check here, unlike the other
        // screens.
        camConfiguredView.setUpCAMConfiguredOverview(parent, mainContainer, pairContainer);
        pairProgress.setVisibility(View.GONE);
        showLoadingScreen();
        setKeyboardHidden(true);
        presenter.refreshCommissioningStatus(vehicle.getId());
    }

    @Override
    public void showCommissioningsSuccess(String status) {
        hideLoadingScreen();
        setKeyboardHidden(true);
        // The raw status string is forwarded to CamConfiguredView, which updates its progress
        // display from it.
        camConfiguredView.updateCommissioningProgress(status);
    }

    @Override
    public void showErrorInGettingCommissionings() {
        // On failure only loading and the keyboard are reset; the overview keeps its earlier
        // progress.
        setKeyboardHidden(true);
        hideLoadingScreen();
    }

    /**
     * Displays the removal screen for the current device.
     */
    void showRemovalScreen() {
        // deviceId and deviceType are passed on to DeviceRemovalFragment. For a CAM with BLE
        // config support this fragment is popped first and the transition's last flag is true;
        // otherwise the removal screen is pushed on top with false.
        if (getActivity() != null) {
            Bundle extra = new Bundle();
            extra.putString(AppConstants.DEVICE_ID, deviceId);
            extra.putString(AppConstants.DEVICE_TYPE, deviceType);
            if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)&& DeviceUtils.supportFeatureBleConfig()) {
                getActivity().getSupportFragmentManager().popBackStack();
                ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(),
                        DeviceRemovalFragment.class.getName(), R.id.container, false, extra, true);
            } else {
                ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(),
                        DeviceRemovalFragment.class.getName(), R.id.container, false, extra, false);
            }
        }
    }

    /**
     * Heading follows deviceType and body follows the mode: QR_CODE_SCAN picks the QR text, and
     * any other mode picks the serial number text. For an unknown type both stay null.
     */
    void showDeviceTypeNotExpectedMessage(DeviceDetailPresenter.VerificationMode verificationMode) {
        if (getActivity() != null) {
            String heading = null;
            String body = null;
            if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
                heading = getActivity().getResources().getString(R.string.cam_identification);
                body = DeviceDetailPresenter.VerificationMode.QR_CODE_SCAN.equals(verificationMode) ? getActivity().getResources().getString(R.string.hw_verification_error_by_qr_code_cam) : getActivity().getResources().getString(R.string.hw_verification_error_by_serial_number_cam);
            } else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                heading = getActivity().getResources().getString(R.string.key_holder_identification);
                body = DeviceDetailPresenter.VerificationMode.QR_CODE_SCAN.equals(verificationMode) ? getActivity().getResources().getString(R.string.hw_verification_error_by_qr_code_kh) : getActivity().getResources().getString(R.string.hw_verification_error_by_serial_number_kh);
            }
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setTitle(heading)
                    .setMessage(body)
                    .setPositiveButton(R.string.okay, null).show();
        }
    }

    /**
     * Starts from the CAM texts and only a key holder overrides them, so any non-key-holder type
     * gets the CAM wording.
     */
    void showDeviceAlreadyInstalledMessage() {
        if (getActivity() != null) {
            String body = getActivity().getResources().getString(R.string.cam_already_installed_message);
            String heading = getActivity().getResources().getString(R.string.cam_identification);

            if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                heading = getActivity().getResources().getString(R.string.key_holder_identification);
                body = getActivity().getResources().getString(R.string.kh_already_installed_message);
            }
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setTitle(heading)
                    .setMessage(body)
                    .setPositiveButton(R.string.okay, null).show();
        }
    }

    /**
     * Any type other than key holder takes the CAM branch, so the heading is never null. The body
     * depends only on the mode, giving the QR or serial number bad request text for either type.
     */
    void showDeviceNotVerifiedByAPIMessage(DeviceDetailPresenter.VerificationMode verificationMode) {
        if (getActivity() != null) {
            String heading;
            String body;
            if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                heading = getActivity().getResources().getString(R.string.key_holder_identification);
                body = DeviceDetailPresenter.VerificationMode.QR_CODE_SCAN.equals(verificationMode) ? getActivity().getResources().getString(R.string.verification_bad_request_qr_code) : getActivity().getResources().getString(R.string.verification_bad_request_serial_number);
            } else {
                heading = getActivity().getResources().getString(R.string.cam_identification);
                body = DeviceDetailPresenter.VerificationMode.QR_CODE_SCAN.equals(verificationMode) ? getActivity().getResources().getString(R.string.verification_bad_request_qr_code) : getActivity().getResources().getString(R.string.verification_bad_request_serial_number);
            }

            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setTitle(heading)
                    .setMessage(body)
                    .setPositiveButton(R.string.okay, null).show();
        }
    }

    /**
     * Uses the same heading and body choice as showDeviceNotVerifiedByAPIMessage: key holder or
     * CAM heading, and QR or serial number text by mode.
     */
    void showDeviceInputInvalidMessage(DeviceDetailPresenter.VerificationMode verificationMode) {
        if (getActivity() != null) {
            String heading;
            String body;
            if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                heading = getActivity().getResources().getString(R.string.key_holder_identification);
                body = DeviceDetailPresenter.VerificationMode.QR_CODE_SCAN.equals(verificationMode) ? getActivity().getResources().getString(R.string.verification_bad_request_qr_code) : getActivity().getResources().getString(R.string.verification_bad_request_serial_number);
            } else {
                heading = getActivity().getResources().getString(R.string.cam_identification);
                body = DeviceDetailPresenter.VerificationMode.QR_CODE_SCAN.equals(verificationMode) ? getActivity().getResources().getString(R.string.verification_bad_request_qr_code) : getActivity().getResources().getString(R.string.verification_bad_request_serial_number);
            }
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setTitle(heading)
                    .setMessage(body)
                    .setPositiveButton(R.string.okay, null).show();
        }
    }

    /**
     * The deviceType parameter shadows the field, so every branch here follows the argument, not
     * the fragment's own type. The toast appears only when showToastMessage is true, as it is not
     * from onResume.
     */
    @Override
    public void showInstalledView(String deviceType, boolean showToastMessage) {

        if (getActivity() != null) {

            hideLoadingScreen();
            setKeyboardHidden(true);
            if (showToastMessage) {
                if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
                    showToastMessage(R.string.cam_installed);
                } else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                    showToastMessage(R.string.kh_installed);
                }
            }
            mainActivity.setCurrentDisplayedScreen(AppConstants.DeviceDetailView.INSTALLED_VIEW);

            // A CAM with BLE config support leaves for VehicleControlFragment in CAM_INSTALLATION
            // mode; without it the configured overview is built in place. A key holder gets its
            // installed screen in place.
            if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
                if (DeviceUtils.supportFeatureBleConfig()) {
                    openVehicleControl(AppConstants.BleConnectionMode.CAM_INSTALLATION);
                } else {
                    showCAMConfiguredScreen();
                }
            } else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                showKeyHolderInstalledScreen();
            }
        }
    }

    /**
     * Displays a success screen for a Key holder device type once it has successfully been installed,
     * with a remove option that starts the removal process.
     */
    void showKeyHolderInstalledScreen() {
        // Swaps mainContainer content the same way as showInstallationScreen. Its remove link
        // enters the shared removal path in onDeviceRemovalSelected.
        if (getActivity() != null) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                View keyHolderInstalledPopup = inflater.inflate(R.layout.fragment_key_holder_installed, parent, false);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                keyHolderInstalledPopup.setLayoutParams(layoutParams);
                mainContainer.removeAllViews();
                mainContainer.addView(keyHolderInstalledPopup);
                pairProgress.setVisibility(View.GONE);
                pairContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.VISIBLE);

                TextView subHeading = keyHolderInstalledPopup.findViewById(R.id.kh_check);
                subHeading.setText(getActivity().getResources().getString(R.string.kh_installation_complete));

                TextView remove = keyHolderInstalledPopup.findViewById(R.id.remove);
                remove.setOnClickListener(view -> {
                    if (getActivity() != null) {
                        onDeviceRemovalSelected();
                    }
                });
            }
        }
    }

    /**
     * Pops the back stack up to and including the VehicleTabFragment entry, then pushes a new
     * VehicleTabFragment; extras may be null.
     */
    void showVehicleTabScreen(Bundle extras) {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack(VehicleTabFragment.class.getName(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);

            ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(),
                    VehicleTabFragment.class.getName(), R.id.container,
                    false, extras, false);
        }
    }

    /**
     * Always hides loading. Only a finished EXITING_MAINTENANCE_MODE transition navigates on, to
     * vehicle control in CAM_DISABLE_MAINTENANCE_MODE_STATE mode.
     */
    @Override
    public void updateMaintenanceModeStatus(@NonNull String camStatus, AppConstants.MaintenanceModeTransitionStatus maintenanceModeTransitionStatus, boolean transitionComplete) {
        hideLoadingScreen();
        if (AppConstants.MaintenanceModeTransitionStatus.EXITING_MAINTENANCE_MODE.equals(maintenanceModeTransitionStatus) && transitionComplete) {
            openVehicleControl(AppConstants.BleConnectionMode.CAM_DISABLE_MAINTENANCE_MODE_STATE);
        }
    }

    /**
     * The hardware id replaces deviceId before the installation screen is built, so the later
     * INSTALLED update refers to the verified device.
     */
    @Override
    public void showDeviceVerificationSuccessful(String serialNumber, String hardwareId) {
        hideLoadingScreen();
        setKeyboardHidden(true);
        deviceId = hardwareId;
        if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
            showToastMessage(R.string.cam_verified);
        } else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
            showToastMessage(R.string.key_holder_verified);
        }
        //Show installation screen
        showInstallationScreen();
    }

    /**
     * Four error types get specific dialogs; any other NetworkErrorType shows the general API
     * error. For example, VERIFY_DEVICE_INPUT_INVALID with MANUAL_SERIAL_ENTRY shows the serial
     * number bad request text.
     */
    @Override
    public void showDeviceVerificationError(StatusErrorCodes.NetworkErrorType errorType, DeviceDetailPresenter.VerificationMode verificationMode) {
        hideLoadingScreen();
        setKeyboardHidden(true);
        switch (errorType) {
            case VERIFY_DEVICE_TYPE_NOT_EXPECTED:
                showDeviceTypeNotExpectedMessage(verificationMode);
                break;
            case VERIFY_DEVICE_ALREADY_INSTALLED:
                showDeviceAlreadyInstalledMessage();
                break;
            case VERIFY_DEVICE_NOT_VERIFIED_BY_API:
                showDeviceNotVerifiedByAPIMessage(verificationMode);
                break;
            case VERIFY_DEVICE_INPUT_INVALID:
                showDeviceInputInvalidMessage(verificationMode);
                break;
            default:
                showAPIGeneralErrorMessage();
        }
    }

    /**
     * Only a dialog is shown, so the installation screen stays and the user can try Install again.
     */
    @Override
    public void showErrorInCreatingCommissioning() {
        hideLoadingScreen();
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setTitle(R.string.installation_failed_title)
                    .setMessage(R.string.installation_failed_message)
                    .setPositiveButton(R.string.okay, null).show();
        }
    }

    /**
     * Pops this fragment's entry, then pushes VehicleControlFragment with the mode stored under
     * CONTROL_VIEW_BUNDLE_DATA.
     */
    void openVehicleControl(AppConstants.BleConnectionMode mode) {
        if (getActivity() != null) {
            Bundle extras = new Bundle();
            extras.putSerializable(AppConstants.CONTROL_VIEW_BUNDLE_DATA, mode);
            getActivity().getSupportFragmentManager().popBackStack();

            ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(),
                    VehicleControlFragment.class.getName(), R.id.container,
                    false, extras, true);
        }
    }

    /**
     * Triggered when the Remove device option is selected, either on the CAM configured screen
     * or on the Key Holder installed screen.
     */
    @Override
    public void onDeviceRemovalSelected() {
        // Records REMOVAL_VIEW before anything else, even when the CAM branch below ends in a
        // failure toast.
        if (getActivity() != null) {
            mainActivity.setCurrentDisplayedScreen(AppConstants.DeviceDetailView.REMOVAL_VIEW);

            if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
                DeviceState camState = DeviceState.fromString(ServiceApp.getRepository().getStorageInterface().getCamStatusForCurrentVehicle());
                // Stored CAM status decides the route. COMPLETED or CONFIGURED with BLE config
                // goes to vehicle control in CAM_REMOVAL mode and returns. Without BLE config,
                // those two states fall through to the removal screen, as do INSTALLED and
                // RESETTED. Any other state shows a failure toast and stops.
                switch (camState) {
                    case COMPLETED:
                    case CONFIGURED:
                        if (DeviceUtils.supportFeatureBleConfig()) {
                            openVehicleControl(AppConstants.BleConnectionMode.CAM_REMOVAL);
                            return;
                        }
                        break;
                    case INSTALLED:
                    case RESETTED:
                        break;
                    default:
                        showToastMessage(R.string.device_removal_failed_toast);
                        return;
                }
            }

            // Display the normal removal screen
            if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)
                    || AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
                showRemovalScreen();
            }
        }
    }

    /**
     * Triggered when the user chooses to finish the process.
     */
    @Override
    public void onFinishProcessSelected() {
        // Shows loading and hands the finish action to the presenter.
        if (getActivity() != null) {
            showLoadingScreen();
            presenter.onFinishProcessSelected();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the camera request code is handled. A grant in the first entry restarts
        // openCameraForQRCodeScan, which checks connectivity again; a denial or an empty result
        // does nothing more. super is called in every case.
        if (requestCode == DeviceUtils.MY_PERMISSIONS_REQUEST_CAMERA) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                openCameraForQRCodeScan();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onUserSelectedVehicleScreenType(VehicleScreenType type) {
        // The bundle stays null unless VEHICLE_CONTROL is chosen; then SHOW_VEHICLE_CONTROL is set
        // to true for the vehicle tab screen.
        Bundle bundle = null;
        if (VehicleScreenType.VEHICLE_CONTROL.equals(type)) {
            bundle = new Bundle();
            bundle.putBoolean(AppConstants.SHOW_VEHICLE_CONTROL, true);
        }
        showVehicleTabScreen(bundle);
    }

}
