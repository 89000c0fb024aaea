/*
 * Shows the current vehicle's stored details and runs three user-triggered operations: a
 * commissioning status refresh, a configuration switch and a telematics reading. The shared
 * actionType field lets only one of them run at a time. activateFeature claims actionType when it
 * is NONE and the internet is on, and updateFeatureState then either starts one of the two
 * ServiceAction objects or asks the presenter for fresh commissioning info. Results come back
 * through the presenter view callbacks and through updateStatus, which the actions call and which
 * posts work to the UI thread. Most end states go through resetFeatureStates, which frees
 * actionType, stops loading animations and re-decides which feature panels are visible.
 */
package com.teldetec.sixsense.service.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants.LocalizedUnitSystem;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.constants.DeviceState;
import com.teldetec.sixsense.service.constants.StatusErrorCodes.NetworkErrorType;
import com.teldetec.sixsense.service.event.ReportInterfaceStatusEvent;
import com.teldetec.sixsense.service.event.ReportVehicleStatusEvent;
import com.teldetec.sixsense.service.interactor.CommissioningApiInteractorCallback.InteractorState;
import com.teldetec.sixsense.service.presenter.VehicleDetailPresenter;
import com.teldetec.sixsense.service.usecase.ConfigSwitch;
import com.teldetec.sixsense.service.usecase.ServiceAction;
import com.teldetec.sixsense.service.usecase.ServiceAction.ActionStatus;
import com.teldetec.sixsense.service.usecase.ServiceAction.ActionType;
import com.teldetec.sixsense.service.usecase.Telematics;
import com.teldetec.sixsense.service.utils.BluetoothUtils;
import com.teldetec.sixsense.service.utils.DeviceUtils;
import com.teldetec.sixsense.service.utils.ViewUtils;
import com.teldetec.sixsense.service.utils.ViewUtils.Measure;

import java.util.Arrays;

import net.frakbot.jumpingbeans.JumpingBeans;

import app.telematics.TelematicsProvider.TelematicsReading;

import app.jalnoro.VehicleInterface;

/**
 * Serves both as the presenter's view and as the callback of its two ServiceAction instances, so
 * commissioning results and step-by-step action progress arrive at the same object.
 */
public final class VehicleDetailFragment extends BaseFragment implements
        VehicleDetailPresenter.VehicleDetailView, ServiceAction.ServiceActionCallback {

    @BindView(R.id.vin)
    TextView vin;
    @BindView(R.id.vehicle_name)
    TextView vehicleName;
    @BindView(R.id.cam_status)
    TextView camStatus;
    @BindView(R.id.key_holder_status)
    TextView keyHolderStatus;
    @BindView(R.id.cam_action)
    TextView camAction;
    @BindView(R.id.key_holder_action)
    TextView keyHolderAction;
    @BindView(R.id.cam_container)
    RelativeLayout camLayout;
    @BindView(R.id.key_holder_container)
    RelativeLayout keyHolderLayout;
    @BindView(R.id.customer_org_unit)
    TextView customerOrgUnit;
    @BindView(R.id.fuel_type)
    TextView fuelType;
    @BindView(R.id.switch_config_layout)
    RelativeLayout switchConfigLayout;
    @BindView(R.id.view_line_config_switch)
    View viewLineConfigSwitch;
    @BindView(R.id.switch_config_title)
    TextView switchConfigTitle;
    @BindView(R.id.fuel_value)
    TextView fuelLevelValue;
    @BindView(R.id.odometer_value)
    TextView odometerValue;
    @BindView(R.id.telematics_refresh_button)
    TextView telematicsRefreshButton;
    @BindView(R.id.telematics_connection_status)
    TextView telematicsConnectionStatus;
    @BindView(R.id.telematics_progress_fuel)
    View telematicsProgressFuel;
    @BindView(R.id.telematics_progress_odometer)
    View telematicsProgressOdometer;
    @BindView(R.id.switch_unit)
    TextView switchTelematicsUnitSystem;
    @BindView(R.id.telematics_container)
    View telematicsContainer;
    @BindView(R.id.switch_config_img)
    ImageView switchConfigImage;
    @BindView(R.id.switch_config_progress)
    CircularProgressView switchConfigProgressView;
    @BindView(R.id.switch_config_status)
    TextView switchConfigStatus;
    @BindView(R.id.org_unit_label)
    View orgUnitLabel;
    @BindView(R.id.switch_config_button)
    TextView switchConfigButton;
    @BindView(R.id.licence_plate)
    TextView licencePlate;
    @BindView(R.id.swiperefresh)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Created in onCreate, before onCreateView runs the first vehicle refresh through
     * presenter.refreshCommissioningInfo, so it must exist before the view is built.
     */
    VehicleDetailPresenter presenter;

    /**
     * Set through setListener; the device click handlers call it without a null check, so it has
     * to be set before the user can tap a device row.
     */
    VehicleDetailListener vehicleDetailListener;
    /**
     * Loaded from storage in onCreateView; when it is null, showVehicleInformation leaves the
     * fields untouched.
     */
    Vehicle vehicle;
    /**
     * Device ids kept from the latest updateCommissioningStatus call and handed to the listener
     * when the matching row is tapped.
     */
    String camDeviceId;
    String keyHolderDeviceId;
    /**
     * Set true only when a status for that device type arrives and set false by
     * showGetCommissioningsError; while false, tapping the row shows a general API error instead
     * of opening the device.
     */
    boolean camDeviceStatusRetrievedSuccessfully = false;
    boolean keyHolderDeviceStatusRetrievedSuccessfully = false;
    /**
     * True from updateVehicleRefreshState until resetFeatureStates stops the matching dots
     * animation; a tap during that time only shows "please wait".
     */
    boolean camStatusLoading;
    boolean keyHolderStatusLoading;
    /**
     * Null until the first vehicle refresh builds them, which is why resetFeatureStates checks for
     * null before stopping them.
     */
    JumpingBeans camStatusBeans;
    JumpingBeans keyHolderStatusBeans;

    /**
     * Built once in onCreateView when an activity is attached; the null checks there keep the same
     * instances when the view is recreated.
     */
    ServiceAction configSwitchAction;
    ServiceAction telematicsRefreshAction;
    /**
     * Single-slot lock: any value other than NONE means an operation is running, and
     * activateFeature refuses to start another.
     */
    ActionType actionType = ActionType.NONE;

    /**
     * Replaced in onCreateView by the stored preference and cycled by the unit switch button.
     */
    LocalizedUnitSystem selectedUnitSystem = LocalizedUnitSystem.DE_STANDARD_UNITS;
    /**
     * Raw readings from the last telematics result, kept so a unit change can be re-formatted
     * without a new reading; when all three are null, resetFeatureStates clears the telematics
     * panel.
     */
    String lastRelFuelLevel = null;
    String lastAbsFuelLevel = null;
    String lastOdometerValue = null;

    /**
     * True after a denied location permission or a PERMISSION_ERROR step; while it is set,
     * setTabActive(false) leaves the running action and its state untouched.
     */
    boolean permissionError = false;

    /**
     * Implemented by the host screen, which gets the device type constant and the remembered
     * device id of the tapped row.
     */
    public interface VehicleDetailListener {
        void onDeviceSelected(String deviceType, String deviceId);
    }

    /**
     * Fills the static vehicle fields and uses the "not available" string wherever a value is
     * null; does nothing if there is no activity or no vehicle.
     */
    private void showVehicleInformation() {
        if (getActivity() != null && vehicle != null) {
            if (vehicle.getVin() != null) {
                String vinWithSpaces = DeviceUtils.getVinFormattedString(vehicle.getVin());
                vin.setText(vinWithSpaces);
            } else {
                vin.setText(getActivity().getResources().getString(R.string.not_available));
            }
            String vehicleNameStr = ViewUtils.getVehicleName(vehicle, getActivity());
            if (vehicleNameStr != null) {
                vehicleName.setText(vehicleNameStr);
            } else {
                vehicleName.setText(getActivity().getResources().getString(R.string.not_available));
            }

            String orgUnit = vehicle.getCustomerOrganizationUnit();
            // A null or blank org unit hides both the label and the value rather than showing an
            // empty row.
            if (orgUnit != null && !orgUnit.trim().isEmpty()) {
                orgUnitLabel.setVisibility(View.VISIBLE);
                customerOrgUnit.setVisibility(View.VISIBLE);
                customerOrgUnit.setText(orgUnit);
            } else {
                orgUnitLabel.setVisibility(View.GONE);
                customerOrgUnit.setVisibility(View.GONE);
            }

            // Should reading the fuel type throw, the fuel level label is also set to "not
            // available".
            try {
                String fuelTypeStr = vehicle.getAdditionalDetail(AppConstants.VEHICLE_FUEL_TYPE);
                fuelType.setText(fuelTypeStr);
            } catch (Exception e) {
                fuelType.setText(getActivity().getResources().getString(R.string.not_available));
                fuelLevelValue.setText(getActivity().getResources().getString(R.string.telematics_not_available));
            }
            String licencePlateStr = ViewUtils.getVehicleLicensePlate(vehicle);
            if (licencePlateStr != null) {
                licencePlate.setText(licencePlateStr);
            } else {
                licencePlate.setText(getActivity().getResources().getString(R.string.not_available));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Marks the system dialog as finished before any checks, so it is recorded for grants and
        // denials alike.
        BluetoothUtils.markSystemDialogDone();
        // 123 is the location permission request
        if (requestCode == BluetoothUtils.MY_PERMISSIONS_REQUEST &&
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionError = false;
            // actionType was left set while the permission was pending, so this restarts the same
            // action through updateFeatureState.
            updateFeatureState();
        } else {
            showToastMessage(R.string.toast_location_permission_denied);
            permissionError = true;
            // Clears actionType and stops the action only for a config switch or telematics run; a
            // vehicle refresh is left alone.
            stopActionBasedOnSelectedFeature();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @OnClick(R.id.switch_config_button)
    public void onSwitchConfigButtonClicked() {
        activateFeature(ActionType.SWITCH_CONFIG);
    }

    @OnClick(R.id.telematics_refresh_button)
    public void onTelematicsRefreshClicked() {
        activateFeature(ActionType.TELEMATICS_REFRESH);
    }

    /**
     * Example: a telematics read is running and the user pulls to refresh, so actionType is
     * TELEMATICS_REFRESH, the toast shows, and the pull spinner is turned off because it does not
     * belong to the running action; during a vehicle refresh the spinner stays, since it is that
     * refresh's own indicator. A missing activity gives the same toast.
     */
    void activateFeature(ActionType actionType) {
        if (!ActionType.NONE.equals(this.actionType) || getActivity() == null) {
            showToastMessage(R.string.operation_in_progress);
            if (!ActionType.VEHICLE_REFRESH.equals(this.actionType)) {
                swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            // The internet check comes before actionType is claimed, so an offline attempt leaves
            // the lock at NONE.
            if (isInternetOn()) {
                if (actionType == ActionType.TELEMATICS_REFRESH) {
                    // Clears earlier readings so that a failed new read lets resetFeatureStates
                    // show "not available" instead of stale values.
                    lastAbsFuelLevel = null;
                    lastRelFuelLevel = null;
                    lastOdometerValue = null;
                }
                // Must be set before updateFeatureState, because that method switches on this
                // field.
                this.actionType = actionType;
                updateFeatureState();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                showInternetDisabledMessage();
            }
        }
    }

    /**
     * Starts or continues the operation named by actionType; with NONE it returns the whole screen
     * to idle.
     */
    void updateFeatureState() {
        switch (this.actionType) {
            case SWITCH_CONFIG:
                configSwitchAction.startAction();
                break;
            case TELEMATICS_REFRESH:
                telematicsRefreshAction.startAction();
                break;
            case VEHICLE_REFRESH:
                updateVehicleRefreshState();
                break;
            case NONE:
            default:
                resetFeatureStates();
                break;
        }
    }

    /**
     * Sends the commissioning request and shows the pull spinner and jumping dots on both status
     * labels. The first updateCommissioningStatus or showGetCommissioningsError call clears
     * actionType and resets, which stops both animations.
     */
    void updateVehicleRefreshState() {
        presenter.refreshCommissioningInfo();
        swipeRefreshLayout.setRefreshing(true);

        camStatusLoading = true;
        camStatusBeans = JumpingBeans.with(camStatus)
                .appendJumpingDots()
                .build();

        keyHolderStatusLoading = true;
        keyHolderStatusBeans = JumpingBeans.with(keyHolderStatus)
                .appendJumpingDots()
                .build();
    }

    /**
     * actionType is cleared before stopAction, so any callback the stop sets off already sees
     * NONE.
     */
    void stopActionBasedOnSelectedFeature() {
        switch (this.actionType) {
            case SWITCH_CONFIG:
                this.actionType = ActionType.NONE;
                configSwitchAction.stopAction();
                break;
            case TELEMATICS_REFRESH:
                this.actionType = ActionType.NONE;
                telematicsRefreshAction.stopAction();
                break;
        }
    }

    /**
     * Decides panel visibility from the stored CAM status. The config switch needs INSTALLED or
     * CONFIGURED, switch support and a known status label. Telematics needs CONFIGURED or
     * COMPLETED when the BLE config feature is on, and only INSTALLED otherwise. Example: a
     * CONFIGURED CAM shows telematics only when supportFeatureBleConfig is true.
     */
    void evaluateFeaturePreconditions() {
        // This local String shadows the camStatus TextView field; isCAMStatusUnknown reads the
        // TextView, not this value.
        String camStatus = ServiceApp.getRepository().getStorageInterface().getCamStatusForCurrentVehicle();
        boolean isCAMInstalled = DeviceState.INSTALLED.equalsDeviceState(camStatus);
        boolean isCAMConfigured = DeviceState.CONFIGURED.equalsDeviceState(camStatus);
        boolean isCAMCompleted = DeviceState.COMPLETED.equalsDeviceState(camStatus);

        boolean isSwitchConfigSupported = ServiceApp.getRepository()
                .getStorageInterface().isSwitchConfigSupported();

        //Show config switch feature only when CAM is installed or configured
        if ((isCAMInstalled || isCAMConfigured) && isSwitchConfigSupported && !isCAMStatusUnknown()) {
            switchConfigLayout.setVisibility(View.VISIBLE);
            switchConfigTitle.setVisibility(View.VISIBLE);
            viewLineConfigSwitch.setVisibility(View.VISIBLE);
        } else {
            switchConfigLayout.setVisibility(View.GONE);
            switchConfigTitle.setVisibility(View.GONE);
            viewLineConfigSwitch.setVisibility(View.GONE);
        }

        if ((DeviceUtils.supportFeatureBleConfig() ? (isCAMConfigured || isCAMCompleted) :
                isCAMInstalled) && !isCAMStatusUnknown()) {
            telematicsContainer.setVisibility(View.VISIBLE);
        } else {
            telematicsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shared end point for success, error, cancel and pause paths; safe to call repeatedly, and it
     * always ends by re-evaluating which panels are visible.
     */
    void resetFeatureStates() {
        this.actionType = ActionType.NONE;
        swipeRefreshLayout.setRefreshing(false);
        if (camStatusBeans != null) {
            camStatusBeans.stopJumping();
            camStatusLoading = false;
        }
        if (keyHolderStatusBeans != null) {
            keyHolderStatusBeans.stopJumping();
            keyHolderStatusLoading = false;
        }
        // The telematics panel is cleared only when no reading is stored, so a successful reading
        // stays on screen through later resets.
        if (lastAbsFuelLevel == null && lastRelFuelLevel == null && lastOdometerValue == null) {
            resetTelematicsUI();
        }
        resetConfigSwitchUI();
        evaluateFeaturePreconditions();
    }

    /**
     * Returns the config switch row to idle: the progress view and status text are hidden, and the
     * image and button are shown.
     */
    void resetConfigSwitchUI() {
        switchConfigProgressView.setVisibility(View.INVISIBLE);
        switchConfigStatus.setVisibility(View.INVISIBLE);
        switchConfigImage.setVisibility(View.VISIBLE);
        switchConfigButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows "not available" for both values and puts the refresh button back in place of the
     * progress views and connection text.
     */
    void resetTelematicsUI() {
        odometerValue.setVisibility(View.VISIBLE);
        fuelLevelValue.setVisibility(View.VISIBLE);
        odometerValue.setText(R.string.telematics_not_available);
        fuelLevelValue.setText(R.string.telematics_not_available);
        telematicsProgressFuel.setVisibility(View.GONE);
        telematicsProgressOdometer.setVisibility(View.GONE);
        telematicsConnectionStatus.setVisibility(View.INVISIBLE);
        telematicsRefreshButton.setVisibility(View.VISIBLE);
    }

    /**
     * Detects the error state by comparing the shown CAM status text, case-insensitively, with the
     * localized "unknown" string that showGetCommissioningsError sets; returns false without an
     * activity.
     */
    boolean isCAMStatusUnknown() {
        if (getActivity() != null) {
            return (camStatus != null &&
                    camStatus.getText().toString().equalsIgnoreCase(getActivity().getResources().getString(R.string.status_unknown)));
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The presenter is made here rather than in onCreateView, so it lasts across view
        // recreation.
        super.onCreate(savedInstanceState);
        presenter = new VehicleDetailPresenter();
        presenter.setView(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_detail, container, false);
        // Binds the annotated views first, since everything below in this method touches them.
        ButterKnife.bind(this, view);
        vehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();

        if (getActivity() != null) {
            // Without a current vehicle the screen is popped; showVehicleInformation then skips
            // its fields because vehicle is null.
            if (vehicle == null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            if (configSwitchAction == null) {
                configSwitchAction = new ConfigSwitch(getActivity(), this);
            }
            if (telematicsRefreshAction == null) {
                telematicsRefreshAction = new Telematics(getActivity(), this);
            }
        }

        selectedUnitSystem = ServiceApp.getRepository().getStorageInterface().getPreferredLocale();

        // Each tap moves to the next unit system, stores it as the preference and re-formats the
        // stored readings without a new BLE read.
        switchTelematicsUnitSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedUnitSystem = selectedUnitSystem.next();
                ServiceApp.getRepository().getStorageInterface().setPreferredLocale(selectedUnitSystem);
                formatAndShowTelematicsData();
            }
        });

        fuelLevelValue.setText(R.string.telematics_not_available);
        odometerValue.setText(R.string.telematics_not_available);
        // Stays hidden until showTelematicsData has at least one value to convert.
        switchTelematicsUnitSystem.setVisibility(View.INVISIBLE);

        // Resets first so that actionType is NONE and the panels match the stored status;
        // activateFeature below needs NONE to proceed.
        resetFeatureStates();
        showVehicleInformation();

        //Used when user opens detail screen
        activateFeature(ActionType.VEHICLE_REFRESH);

        // Pull to refresh goes through the same activateFeature lock as the first load.
        swipeRefreshLayout.setOnRefreshListener(() -> activateFeature(ActionType.VEHICLE_REFRESH));

        return view;
    }

    /**
     * Example: leaving during a telematics read gives an "aborted" toast, then the action is
     * stopped and the screen reset; leaving during a vehicle refresh resets it without a toast;
     * with permissionError set or actionType NONE, nothing happens.
     */
    public void setTabActive(boolean active) {
        if (!active && !permissionError && !ActionType.NONE.equals(actionType)) {
            if (!ActionType.VEHICLE_REFRESH.equals(actionType)) {
                showToastMessage(R.string.operation_aborted);
            }
            stopActionBasedOnSelectedFeature();
            resetFeatureStates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing counts as leaving the tab, so a running operation is ended here.
        setTabActive(false);
    }

    @Override
    public void updateCommissioningStatus(String status, String deviceType, String deviceId) {
        if (getActivity() != null) {
            if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
                camDeviceStatusRetrievedSuccessfully = true;
                String actionStr = ViewUtils.getDeviceAction(status, getActivity(), AppConstants.DEVICE_TYPE_CAM);
                camAction.setText(actionStr);
                String statusStr = ViewUtils.getTranslatedDeviceStatusString(status, getActivity(), AppConstants.DEVICE_TYPE_CAM, true);
                camStatus.setText(statusStr);
                camDeviceId = deviceId;
            } else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                keyHolderDeviceStatusRetrievedSuccessfully = true;
                String actionStr = ViewUtils.getDeviceAction(status, getActivity(), AppConstants.DEVICE_TYPE_KEY_HOLDER);
                keyHolderAction.setText(actionStr);
                String statusStr = ViewUtils.getTranslatedDeviceStatusString(status, getActivity(), AppConstants.DEVICE_TYPE_KEY_HOLDER, true);
                keyHolderStatus.setText(statusStr);
                keyHolderDeviceId = deviceId;
            }
            // Any status result ends the vehicle refresh and returns the screen to idle through
            // updateFeatureState.
            actionType = ActionType.NONE;
            updateFeatureState();
        }
    }

    @Override
    public void showTelematicsData(String absFuelLevel, String relFuelLevel,
            String odometerValue) {
        // Stored before the null check so that formatAndShowTelematicsData and resetFeatureStates
        // both see the new values.
        this.lastAbsFuelLevel = absFuelLevel;
        this.lastRelFuelLevel = relFuelLevel;
        this.lastOdometerValue = odometerValue;

        // With all three values null, the dialog explains the missing data, and resetFeatureStates
        // then clears the panel because nothing is stored.
        if (absFuelLevel == null && relFuelLevel == null && odometerValue == null) {
            showMissingTelematicsDataDialog();
            resetFeatureStates();
        } else {
            telematicsRefreshButton.setVisibility(View.VISIBLE);
            telematicsConnectionStatus.setVisibility(View.INVISIBLE);
            telematicsProgressFuel.setVisibility(View.GONE);
            telematicsProgressOdometer.setVisibility(View.GONE);
            switchTelematicsUnitSystem.setVisibility(View.VISIBLE);
            fuelLevelValue.setVisibility(View.VISIBLE);
            this.odometerValue.setVisibility(View.VISIBLE);
            formatAndShowTelematicsData();
        }
    }

    /**
     * Converts the stored raw values into the selected unit system. Fuel shows both parts through
     * fuel_level_format, absolute first and then relative, when both are non-empty, and shows one
     * alone when only that one is non-empty. With neither part, or no odometer string, the label
     * shows "not available".
     */
    void formatAndShowTelematicsData() {
        String absFuelLevelString = ViewUtils.getLocalizedLabelContent(lastAbsFuelLevel, Measure.LIQUID_VOLUME, selectedUnitSystem);
        String relFuelLevelString = ViewUtils.getLocalizedLabelContent(lastRelFuelLevel, Measure.RATIO, selectedUnitSystem);
        if ((absFuelLevelString == null || absFuelLevelString.isEmpty()) &&
                (relFuelLevelString == null || relFuelLevelString.isEmpty())) {
            fuelLevelValue.setText(R.string.telematics_not_available);
        } else {
            if (relFuelLevelString == null || relFuelLevelString.isEmpty()) {
                fuelLevelValue.setText(absFuelLevelString);
            } else {
                if (absFuelLevelString == null || absFuelLevelString.isEmpty()) {
                    fuelLevelValue.setText(relFuelLevelString);
                } else {
                    fuelLevelValue.setText(
                            getString(R.string.fuel_level_format, absFuelLevelString, relFuelLevelString)
                    );
                }
            }
        }

        String odometerValueString = ViewUtils.getLocalizedLabelContent(lastOdometerValue, Measure.DISTANCE, selectedUnitSystem);
        if (odometerValueString == null || odometerValueString.isEmpty()) {
            odometerValue.setText(R.string.telematics_not_available);
        } else {
            odometerValue.setText(odometerValueString);
        }
    }

    @Override
    public void showGetCommissioningsError(NetworkErrorType errorType) {
        if (getActivity() != null) {
            if (NetworkErrorType.GET_COMMISSIONING_INPUT_INVALID.equals(errorType)) {
                ViewUtils.showToast(getActivity(),
                        getActivity().getResources().getString(R.string.refresh_screen), 2000);
            }
            //Set status to Unknown
            if (camStatus != null) {
                camDeviceStatusRetrievedSuccessfully = false;
                camStatus.setText(
                        getActivity().getResources().getString(R.string.status_unknown));
            }
            if (keyHolderStatus != null) {
                keyHolderDeviceStatusRetrievedSuccessfully = false;
                keyHolderStatus.setText(
                        getActivity().getResources().getString(R.string.status_unknown));
            }
        }
        // Runs even without an activity so that the lock is always freed after an error.
        actionType = ActionType.NONE;
        updateFeatureState();
    }

    @OnClick(R.id.cam_container)
    public void onCamModuleClicked() {
        // Checks run in order: no internet, then still loading, then no status received; only the
        // first failing check shows its message.
        if (!isInternetOn() || camStatusLoading || !camDeviceStatusRetrievedSuccessfully) {
            if (!isInternetOn()) {
                showInternetDisabledMessage();
            } else if (camStatusLoading) {
                showToastMessage(R.string.please_wait);
            } else if (!camDeviceStatusRetrievedSuccessfully) {
                showAPIGeneralErrorMessage();
            }
        } else {
            // A CAM row also needs a valid config id from the presenter; otherwise an explanatory
            // dialog opens instead of the device screen.
            if(presenter.isConfigIdValid())
                vehicleDetailListener.onDeviceSelected(AppConstants.DEVICE_TYPE_CAM, camDeviceId);
            else
                showConfigIdNotValidMessage();
        }
    }

    @OnClick(R.id.key_holder_container)
    public void onKeyHolderModuleClicked() {
        // Same gating as the CAM row, but with no config id check.
        if (!isInternetOn() || keyHolderStatusLoading || !keyHolderDeviceStatusRetrievedSuccessfully) {
            if (!isInternetOn()) {
                showInternetDisabledMessage();
            } else if (keyHolderStatusLoading) {
                showToastMessage(R.string.please_wait);
            } else if (!keyHolderDeviceStatusRetrievedSuccessfully) {
                showAPIGeneralErrorMessage();
            }
        } else {
            vehicleDetailListener.onDeviceSelected(AppConstants.DEVICE_TYPE_KEY_HOLDER, keyHolderDeviceId);
        }
    }

    public void setListener(VehicleDetailListener vehicleDetailListener) {
        this.vehicleDetailListener = vehicleDetailListener;
    }

    /**
     * Passes the BLE vehicle status, on the UI thread, to whichever action is running; with no
     * action or a vehicle refresh the event is dropped.
     */
    public void onEvent(ReportVehicleStatusEvent event) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (actionType) {
                        case SWITCH_CONFIG:
                            // Vehicle status events go in the second argument and interface events
                            // in the first, with null in the other.
                            configSwitchAction.updateBleStatus(null, event);
                            break;
                        case TELEMATICS_REFRESH:
                            telematicsRefreshAction.updateBleStatus(null, event);
                            break;
                    }
                }
            });
        }
    }

    public void onEvent(ReportInterfaceStatusEvent event) {
        if (getActivity() != null) {
            // An interface report that the device is available is ignored; only other states reach
            // the running action.
            if (VehicleInterface.DeviceState.DEVICE_AVAILABLE != event.getDeviceStatus()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (actionType) {
                            case SWITCH_CONFIG:
                                configSwitchAction.updateBleStatus(event, null);
                                break;
                            case TELEMATICS_REFRESH:
                                telematicsRefreshAction.updateBleStatus(event, null);
                                break;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void updateStatus(ActionType action, ActionStatus status, InteractorState interactorState, Object... args) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (action) {
                        case SWITCH_CONFIG:
                            updateSwitchConfigStatus(status, interactorState);
                            break;
                        case TELEMATICS_REFRESH:
                            // Only the first extra argument is checked; when it is a
                            // TelematicsReading, the whole varargs array is copied into a typed
                            // array for the presenter.
                            if (args.length > 0 && args[0] instanceof TelematicsReading) {
                                updateTelematicsStatus(status, interactorState, Arrays.copyOf(args, args.length, TelematicsReading[].class));
                            } else {
                                updateTelematicsStatus(status, interactorState, null);
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Maps each config switch step to the status text; failure states show a toast, stop the
     * action and reset the screen.
     */
    void updateSwitchConfigStatus(ActionStatus status, InteractorState interactorState) {
        switch (status) {
            case PREPARE:
                switchConfigStatus.setText(R.string.config_switch_preparing);
                break;
            case RUNNING_INTERACTOR:
                switch (interactorState) {
                    case INITIAL:
                        // INITIAL marks a new attempt, clearing any earlier permission error and
                        // replacing the button and image with the spinner and status text.
                        permissionError = false;
                        switchConfigProgressView.setVisibility(View.VISIBLE);
                        switchConfigImage.setVisibility(View.INVISIBLE);
                        switchConfigStatus.setVisibility(View.VISIBLE);
                        switchConfigStatus.setText(R.string.please_wait);
                        switchConfigButton.setVisibility(View.INVISIBLE);
                        break;
                    case ENABLING_BT:
                        switchConfigStatus.setText(R.string.turning_on_bluetooth);
                        break;
                    case FETCHING_DATA:
                        switchConfigStatus.setText(R.string.please_wait);
                        break;
                    case PERMISSION_ERROR:
                        // actionType stays set unless the settings dialog is open, so a later
                        // permission grant can restart the switch through updateFeatureState; the
                        // panel is not reset here.
                        if (BluetoothUtils.isSettingsDialogOpened()) {
                            actionType = ActionType.NONE;
                        }
                        permissionError = true;
                        configSwitchAction.stopAction();
                        break;
                    case BT_ERROR:
                        showToastMessage(R.string.ble_adapter_error);
                        configSwitchAction.stopAction();
                        resetFeatureStates();
                        break;
                    case NO_INTERNET:
                        showToastMessage(R.string.network_error_toast);
                        configSwitchAction.stopAction();
                        resetFeatureStates();
                        break;
                    case DATA_ERROR:
                        showToastMessage(R.string.general_error_message);
                        configSwitchAction.stopAction();
                        resetFeatureStates();
                        break;
                    default:
                        showToastMessage(R.string.something_went_wrong_ble_message);
                        configSwitchAction.stopAction();
                        resetFeatureStates();
                        break;
                }
                break;
            case CONNECTING:
                switchConfigStatus.setText(R.string.connecting_cam);
                break;
            case AWAIT_CONFIRMATION:
                // The action waits here until the dialog calls continueAction or stopAction.
                showSwitchConfigDialog();
                break;
            case DONE:
                showToastMessage(R.string.configuration_switched);
                resetFeatureStates();
                break;
            case ERROR_BLE_OUT_OF_RANGE:
                showVehicleNotFoundOnBleDialog();
                configSwitchAction.stopAction();
                resetFeatureStates();
                break;
            case ERROR_CONNECT_FAIL:
                showToastMessage(R.string.general_error_message);
                configSwitchAction.stopAction();
                resetFeatureStates();
                break;
            case ERROR_CAM_FAILED:
                showToastMessage(R.string.operation_failed_cfg_switch);
                configSwitchAction.stopAction();
                resetFeatureStates();
                break;
            case ERROR_BLE_OTHER:
                showToastMessage(R.string.operation_failed_generic);
                configSwitchAction.stopAction();
                resetFeatureStates();
                break;
        }
    }

    /**
     * Mirrors updateSwitchConfigStatus for the telematics read, plus an EXECUTE step that delivers
     * the readings.
     */
    void updateTelematicsStatus(ActionStatus status, InteractorState interactorState, TelematicsReading[] results) {
        switch (status) {
            case RUNNING_INTERACTOR:
                switch (interactorState) {
                    case INITIAL:
                        permissionError = false;
                        telematicsProgressFuel.setVisibility(View.VISIBLE);
                        telematicsProgressOdometer.setVisibility(View.VISIBLE);
                        odometerValue.setVisibility(View.INVISIBLE);
                        // Fuel is GONE but the odometer only INVISIBLE, so the odometer row keeps
                        // its space while its progress view shows.
                        fuelLevelValue.setVisibility(View.GONE);
                        telematicsConnectionStatus.setVisibility(View.VISIBLE);
                        telematicsConnectionStatus.setText(R.string.please_wait);
                        telematicsRefreshButton.setVisibility(View.INVISIBLE);
                        switchTelematicsUnitSystem.setVisibility(View.INVISIBLE);
                        break;
                    case ENABLING_BT:
                        telematicsConnectionStatus.setText(R.string.turning_on_bluetooth);
                        break;
                    case FETCHING_DATA:
                        telematicsConnectionStatus.setText(R.string.please_wait);
                        break;
                    case PERMISSION_ERROR:
                        // As with the config switch, actionType is kept unless the settings dialog
                        // is open, so a permission grant can resume the read.
                        if (BluetoothUtils.isSettingsDialogOpened()) {
                            actionType = ActionType.NONE;
                        }
                        permissionError = true;
                        telematicsRefreshAction.stopAction();
                        break;
                    case BT_ERROR:
                        showToastMessage(R.string.ble_adapter_error);
                        telematicsRefreshAction.stopAction();
                        resetFeatureStates();
                        break;
                    case NO_INTERNET:
                        showToastMessage(R.string.network_error_toast);
                        telematicsRefreshAction.stopAction();
                        resetFeatureStates();
                        break;
                    case DATA_ERROR:
                        showToastMessage(R.string.general_error_message);
                        telematicsRefreshAction.stopAction();
                        resetFeatureStates();
                        break;
                    default:
                        showToastMessage(R.string.something_went_wrong_ble_message);
                        telematicsRefreshAction.stopAction();
                        resetFeatureStates();
                        break;
                }
                break;
            case CONNECTING:
                telematicsConnectionStatus.setText(R.string.connecting_cam);
                break;
            case EXECUTE:
                // Readings go to the presenter first; the lock is then freed, the screen reset and
                // the action stopped.
                presenter.evaluateTelematicsData(results);
                actionType = ActionType.NONE;
                resetFeatureStates();
                telematicsRefreshAction.stopAction();
                break;
            case DONE:
                resetFeatureStates();
                break;
            case ERROR_BLE_OUT_OF_RANGE:
                showVehicleNotFoundOnBleDialog();
                telematicsRefreshAction.stopAction();
                resetFeatureStates();
                break;
            case ERROR_CONNECT_FAIL:
                showToastMessage(R.string.general_error_message);
                telematicsRefreshAction.stopAction();
                resetFeatureStates();
                break;
            case ERROR_CAM_FAILED:
                showToastMessage(R.string.operation_failed_cfg_switch);
                telematicsRefreshAction.stopAction();
                resetFeatureStates();
                break;
            case ERROR_BLE_OTHER:
                showToastMessage(R.string.operation_failed_generic);
                telematicsRefreshAction.stopAction();
                resetFeatureStates();
                break;
        }
    }

    /**
     * Not cancelable by tapping outside; only the OK button closes it.
     */
    void showVehicleNotFoundOnBleDialog() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setCancelable(false)
                    .setTitle(R.string.out_of_range_dialog_title)
                    .setMessage(ViewUtils.getSpannedText(
                            getActivity().getResources().getString(R.string.out_of_range_dialog_body)))
                    .setPositiveButton(R.string.okay, null)
                    .show();
        }
    }

    void showMissingTelematicsDataDialog() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setCancelable(false)
                    .setTitle(R.string.missing_data_dialog_title)
                    .setMessage(ViewUtils.getSpannedText(
                            getActivity().getResources().getString(R.string.missing_data_dialog_body)))
                    .setPositiveButton(R.string.okay, null)
                    .show();
        }
    }

    /**
     * Yes continues the paused switch and updates its status text; No frees the lock, stops the
     * action and, with actionType NONE, updateFeatureState resets the screen.
     */
    void showSwitchConfigDialog() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setCancelable(false)
                    .setTitle(R.string.switch_config_dialog_title)
                    .setMessage(R.string.switch_config_dialog_message)
                    .setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                        switchConfigStatus.setText(R.string.switch_config_status_progress);
                        configSwitchAction.continueAction();
                    })
                    .setNegativeButton(R.string.dialog_no, (dialog, which) -> {
                        actionType = ActionType.NONE;
                        configSwitchAction.stopAction();
                        updateFeatureState();
                    })
                    .show();
        }
    }

    /**
     * Cancelable and informational only; shown when the presenter rejects the config id on a CAM
     * row tap.
     */
    void showConfigIdNotValidMessage() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setTitle(R.string.config_update_invalid_huf_vehicle_type_id_title)
                    .setMessage(R.string.config_update_invalid_huf_vehicle_type_id_message)
                    .setPositiveButton(R.string.okay, null)
                    .show();
        }
    }
}
