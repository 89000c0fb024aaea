/*
 * Runs the screen that connects to a vehicle's device over Bluetooth LE, sends door-lock and
 * immobilizer commands, and walks through configuration-update, maintenance-mode and permission
 * flows. The presenter decides the current state and calls setViewState, which picks the visible
 * containers and fills in the title, message, image and action button for that state. Taps on the
 * control buttons become BLEConnectionEvent posts on the default EventBus. Status events coming
 * back are handed to the presenter on the UI thread. The connection mode read from the fragment
 * arguments decides whether the screen works as live vehicle control, CAM installation or CAM
 * removal, and onCreate must run before onCreateView because the latter already uses the
 * presenter.
 */
package com.teldetec.sixsense.service.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.activity.MainActivity;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.constants.DeviceState;
import com.teldetec.sixsense.service.event.BLEConnectionEvent;
import com.teldetec.sixsense.service.event.ReportInterfaceStatusEvent;
import com.teldetec.sixsense.service.event.ReportVehicleStatusEvent;
import com.teldetec.sixsense.service.presenter.VehicleControlPresenter;
import com.teldetec.sixsense.service.utils.BluetoothUtils;
import com.teldetec.sixsense.service.utils.DeviceUtils;
import com.teldetec.sixsense.service.utils.VehicleControlButtonFactory;
import com.teldetec.sixsense.service.utils.ViewUtils;
import com.teldetec.sixsense.service.view.VehicleControlButton;

import de.greenrobot.event.EventBus;

import app.jalnoro.VehicleInterface;
import app.jalnoro.JalnoRo;

/**
 * Fragment that serves as the presenter's view and as the listener of the three control buttons,
 * so presenter callbacks and button taps both end up in this class.
 */
public final class VehicleControlFragment extends BaseFragment implements VehicleControlPresenter.VehicleControlView, VehicleControlButton.VehicleControlButtonListener {
    static final String TAG = VehicleControlFragment.class.getSimpleName();

    /**
     * Used both as the progress timeout of a tapped control button and as the length of the
     * countdown before Bluetooth is re-enabled and the app restarts: 3000 ms, which with the 1000
     * ms interval gives three ticks.
     */
    static final int CONTROL_BUTTON_UI_TIMEOUT_MS = 3000;

    @BindView(R.id.vehicleControlContainer)
    View controlContainer;
    @BindView(R.id.bluetooth_assistance_container)
    View bluetoothAssistanceContainer;
    @BindView(R.id.config_update_container)
    View configUpdateContainer;
    @BindView(R.id.progress_icon_container)
    View progressIconContainer;
    @BindView(R.id.connection_progress_container)
    View progressContainer;
    @BindView(R.id.vehicle_control_static_progress)
    View staticProgress;
    @BindView(R.id.vehicle_control_animated_progress)
    View animatedProgress;
    @BindView(R.id.vehicle_control_progress_image)
    ImageView statusImage;
    @BindView(R.id.vehicle_control_progress_title)
    TextView statusTitle;
    @BindView(R.id.vehicle_control_progress_message)
    TextView statusMessage;
    @BindView(R.id.vehicle_out_of_range_message)
    TextView outOfRangeMessage;
    @BindView(R.id.vehicle_control_progress_action_button)
    Button actionButton;
    @BindView(R.id.contact_customer_support)
    TextView contactCustomerSupport;
    @BindView(R.id.config_update_title)
    TextView configTitle;
    @BindView(R.id.config_update_message)
    TextView configMessage;
    @BindView(R.id.config_update_details)
    TextView configDetails;
    @BindView(R.id.config_top_title)
    TextView configProgressTitle;
    @BindView(R.id.maintenance_mode_title)
    TextView maintenanceModeTitle;
    @BindView(R.id.maintenance_mode_title_layout)
    RelativeLayout maintenanceModeTitleLayout;
    @BindView(R.id.test_lock_unlock_connection_failed_initialSteps)
    TextView connectFinalMessage;
    @BindView(R.id.test_lock_unlock_connection_failed_title)
    TextView connectFinalTitle;
    @BindView(R.id.vehicle_control_maintenance_mode_message)
    TextView vehicleControlMaintenanceModeMessage;

    /**
     * Empty parents into which VehicleControlButtonFactory places the lock, unlock and immobilizer
     * buttons.
     */
    @BindView(R.id.vehicleControl_lockDoorsButtonContainer)
    LinearLayout lockDoorsButtonContainer;
    @BindView(R.id.vehicleControl_unlockDoorsButtonContainer)
    LinearLayout unlockDoorsButtonContainer;
    @BindView(R.id.vehicleControl_immobilizerButtonContainer)
    LinearLayout immobilizerButtonContainer;

    /**
     * Built in onCreateView. The busy state of all three together decides whether a new command
     * may be sent.
     */
    VehicleControlButton doorLockButton;
    VehicleControlButton doorUnlockButton;
    VehicleControlButton immobilizerButton;

    /**
     * Created in onCreate with this fragment as its view. Every later lifecycle method assumes it
     * exists.
     */
    VehicleControlPresenter presenter;
    /**
     * Assigned only in onResume, and only when connectionMode is not VEHICLE_CONTROL; otherwise it
     * stays null, which is why onDestroyView checks it before unregistering.
     */
    EventBus eventBus;
    /**
     * Set through setListener by the host. onStartInstallationSelected calls it without a null
     * check, so the host must set it before installation can be started.
     */
    VehicleControlListener vehicleControlListener;

    /**
     * Defaults to live vehicle control and is replaced from the arguments in onCreateView.
     * Comparisons in this class put the constant first, so they also work when the value is null.
     */
    AppConstants.BleConnectionMode connectionMode = AppConstants.BleConnectionMode.VEHICLE_CONTROL;
    /**
     * Starting value; because setViewState ignores a state equal to the current one, a first call
     * with CHECK_COMMISSION renders nothing.
     */
    VehicleControlPresenter.VehicleControlState controlState = VehicleControlPresenter.VehicleControlState.CHECK_COMMISSION;

    /**
     * Copy of the user-visible hint. In VEHICLE_CONTROL mode, onResume only re-activates the
     * presenter while this is true.
     */
    boolean isVisible = false;

    /**
     * Starts installation only when the current vehicle has commissioning data with CAM details;
     * it then passes the CAM device type and that device id to the listener. Otherwise the tap has
     * no effect.
     */
    @Override
    public void onStartInstallationSelected() {
        Vehicle currentVehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();

        if (currentVehicle.getCommissioning() != null && currentVehicle.getCommissioning().getCamDetails() != null) {
            vehicleControlListener.onStartInstallationSelected(AppConstants.DEVICE_TYPE_CAM, currentVehicle.getCommissioning().getCamDetails().getDeviceId());
        }
    }

    /**
     * Callback through which the host is asked to open the installation flow for a given device
     * type and id.
     */
    public interface VehicleControlListener {
        void onStartInstallationSelected(String deviceType, String deviceId);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in onCreateView because onCreateView already calls
        // setConfigUpdateMode on it.
        presenter = new VehicleControlPresenter(this, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; binding has to come next, since the factory calls below need
        // the bound button containers.
        final View view = inflater.inflate(R.layout.fragment_vehicle_control_progress, container, false);
        ButterKnife.bind(this, view);

        // Without arguments the mode stays VEHICLE_CONTROL and the presenter is never told a mode.
        if (getArguments() != null) {
            connectionMode = (AppConstants.BleConnectionMode) getArguments().getSerializable(AppConstants.CONTROL_VIEW_BUNDLE_DATA);
            presenter.setConfigUpdateMode(connectionMode);
        }

        // Each button gets this fragment as listener, so every tap comes back through
        // onControlButtonClicked with its ButtonType.
        doorLockButton = VehicleControlButtonFactory.createButton(VehicleControlButton.ButtonType.DOOR_LOCK_BUTTON, getActivity(), lockDoorsButtonContainer, this);
        doorUnlockButton = VehicleControlButtonFactory.createButton(VehicleControlButton.ButtonType.DOOR_UNLOCK_BUTTON, getActivity(), unlockDoorsButtonContainer, this);
        immobilizerButton = VehicleControlButtonFactory.createButton(VehicleControlButton.ButtonType.IMMOBILIZER_BUTTON, getActivity(), immobilizerButtonContainer, this);

        // The menu is enabled for every mode except plain vehicle control, or when the stop option
        // applies; for example, CAM_REMOVAL gets a menu whose stop_process item stays hidden.
        if (showInstallationStopOption() || !AppConstants.BleConnectionMode.VEHICLE_CONTROL.equals(connectionMode)) {
            setHasOptionsMenu(true);
        }

        return view;
    }

    /**
     * Default handler for the shared action button; what it does depends on controlState, and
     * setViewState reinstalls it on every state change.
     */
    @OnClick(R.id.vehicle_control_progress_action_button)
    public void onActionButtonClicked() {

        switch (controlState) {
            // After a successful configuration update the button moves on to the device detail or
            // device removal screen.
            case CONFIG_UPDATE_SUCCESS -> continueAfterConfigUpdate();

            // For a permanent denial the permission is checked again first: BLUETOOTH_CONNECT on
            // Android 12 (S) and later, ACCESS_FINE_LOCATION before that. If it was granted
            // meanwhile, the presenter re-evaluates; otherwise the app's settings page is opened,
            // because the system request dialog will not appear again.
            case PERMISSION_ERROR_PERMANENT -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (getActivity() != null &&
                            ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        presenter.permissionChanged();
                    } else {
                        openAndroidPhoneSettings();
                    }
                } else {
                    if (getActivity() != null &&
                            ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        presenter.permissionChanged();
                    } else {
                        openAndroidPhoneSettings();
                    }
                }
            }
            // On the final connection error the button switches Bluetooth off, waits, switches it
            // on and restarts the app.
            case CONNECTION_ERROR_FINAL -> resetBluetooth();
            // All other states, including PERMISSION_ERROR and CONFIG_UPDATE_CONFIRM, leave the
            // decision to the presenter.
            default -> presenter.actionButtonClicked();
        }
    }

    /**
     * Turns a control-button tap into BLE commands on the event bus and starts that button's
     * progress indicator.
     */
    @Override
    public void onControlButtonClicked(VehicleControlButton.ButtonType buttonType) {

        switch (buttonType) {
            case DOOR_LOCK_BUTTON -> {

                // While any of the three buttons shows progress the tap is dropped entirely, so at
                // most one command group is in flight from this screen.
                if (bleBusy()) {
                    return;
                }
                // Progress ends after 3000 ms unless a connected vehicle status event hides it
                // earlier.
                doorLockButton.showProgress(CONTROL_BUTTON_UI_TIMEOUT_MS);
                // Locking posts two events in order: lock doors, then immobilizer on. Unlocking
                // below mirrors this with unlock, then immobilizer off.
                postEventBusMessage(BLEConnectionEvent.lockDoor());
                postEventBusMessage(BLEConnectionEvent.immobilizerOn());
            }

            case DOOR_UNLOCK_BUTTON -> {

                if (bleBusy()) {
                    return;
                }
                doorUnlockButton.showProgress(CONTROL_BUTTON_UI_TIMEOUT_MS);
                postEventBusMessage(BLEConnectionEvent.unlockDoor());
                postEventBusMessage(BLEConnectionEvent.immobilizerOff());
            }

            case IMMOBILIZER_BUTTON -> {

                if (bleBusy()) {
                    return;
                }
                immobilizerButton.showProgress(CONTROL_BUTTON_UI_TIMEOUT_MS);

                // Toggles against the state shown on the button, which vehicle status events keep
                // current; for example, an active immobilizer leads to an immobilizerOff event.
                if (immobilizerButton.isActive()) {
                    postEventBusMessage(BLEConnectionEvent.immobilizerOff());
                } else {
                    postEventBusMessage(BLEConnectionEvent.immobilizerOn());
                }
            }
        }
    }

    /**
     * True if any control button is still showing its timed progress.
     */
    private boolean bleBusy() {

        return doorLockButton.busy() || doorUnlockButton.busy() || immobilizerButton.busy();
    }

    /**
     * Re-activates the presenter each time the screen returns. In vehicle-control mode this only
     * happens while the tab is visible; in every other mode the fragment also subscribes to the
     * bus.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!AppConstants.BleConnectionMode.VEHICLE_CONTROL.equals(connectionMode)) {
            eventBus = EventBus.getDefault();

            // The isRegistered check keeps repeated resumes from registering the same subscriber
            // twice.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }

            // The user may have changed the permission in system settings while away, so
            // permission states are checked again instead of simply resuming.
            if (controlState.equals(VehicleControlPresenter.VehicleControlState.PERMISSION_ERROR) ||
                    controlState.equals(VehicleControlPresenter.VehicleControlState.PERMISSION_ERROR_PERMANENT)) {
                presenter.permissionChanged();
            } else {
                presenter.setTabActive(true);
            }

        } else if (isVisible) {
            if (controlState.equals(VehicleControlPresenter.VehicleControlState.PERMISSION_ERROR) ||
                    controlState.equals(VehicleControlPresenter.VehicleControlState.PERMISSION_ERROR_PERMANENT)) {
                presenter.permissionChanged();
            } else {
                presenter.setTabActive(true);
            }
        }
    }

    /**
     * Inflates the control menu and shows stop_process only while showInstallationStopOption is
     * true.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.control, menu);
        MenuItem item = menu.findItem(R.id.stop_process);

        if (showInstallationStopOption()) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The stop item asks for confirmation. On yes it disconnects, removes this screen and opens a
     * new instance of it in CAM_REMOVAL mode. The item counts as handled even when no activity is
     * attached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.stop_process) {

            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                        .setMessage(R.string.cancel_installation_process_dialog_message)
                        .setPositiveButton(R.string.dialog_yes, (dialog, which) -> {

                            // Disconnect the BLE
                            eventBus.post(BLEConnectionEvent.disconnectBLE());

                            final Bundle bundle = new Bundle();
                            bundle.putSerializable(AppConstants.CONTROL_VIEW_BUNDLE_DATA, AppConstants.BleConnectionMode.CAM_REMOVAL);

                            // The current back-stack entry is popped before the removal-mode
                            // instance is shown.
                            getActivity().getSupportFragmentManager().popBackStack();

                            // After stopping the install process reopen this screen in removal mode
                            ViewUtils.performFragmentTransition(
                                    getActivity().getSupportFragmentManager(),
                                    VehicleControlFragment.class.getName(),
                                    R.id.container, false, bundle, true);
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * True only when the BLE configuration feature is supported, the stored CAM status for the
     * current vehicle is INSTALLED, and the screen runs in CAM_INSTALLATION mode.
     */
    private boolean showInstallationStopOption() {

        if (DeviceUtils.supportFeatureBleConfig()) {
            String camStatus = ServiceApp.getRepository().getStorageInterface().getCamStatusForCurrentVehicle();
            return DeviceState.INSTALLED.equalsDeviceState(camStatus) && AppConstants.BleConnectionMode.CAM_INSTALLATION.equals(connectionMode);
        }

        return false;
    }

    /**
     * EventBus subscriber for interface status. The presenter is called on the UI thread because
     * it ends up changing views. The event is dropped when the fragment is detached.
     */
    public void onEvent(final ReportInterfaceStatusEvent event) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> presenter.bleInterfaceEvent(event.getDeviceStatus()));
        }
    }

    /**
     * EventBus subscriber for vehicle status. It is ignored unless the current state reports
     * isSorcManagerActive, so events arriving in other states never reach the presenter.
     */
    public void onEvent(final ReportVehicleStatusEvent event) {

        if (!controlState.isSorcManagerActive()) {
            return;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Pass the current sorc status to the presenter
                    presenter.updateSorcStatus(event);

                    // The buttons are only updated in vehicle-control mode, for a non-null status
                    // whose connection state is CONNECTED.
                    if (event.getVehicleStatus() != null && AppConstants.BleConnectionMode.VEHICLE_CONTROL.equals(connectionMode)) {

                        if (event.getVehicleStatus().getState().equals(VehicleInterface.ConnectionState.CONNECTED)) {

                            // Update the UI representation of engine and door status
                            JalnoRo.EngineStartState engineStartState = event.getVehicleStatus().getVehicleStartState();
                            JalnoRo.DoorsState doorsState = event.getVehicleStatus().getDoorsState();
                            // The immobilizer shows as active whenever engine start is not
                            // possible, and the second flag is true when the doors are unlocked;
                            // for example, start possible with doors locked gives setState(false,
                            // false). Lock and unlock progress is cleared here because this event
                            // confirms the command.
                            immobilizerButton.setState(!engineStartState.equals(JalnoRo.EngineStartState.VEHICLE_START_POSSIBLE), doorsState.equals(JalnoRo.DoorsState.DOORS_UNLOCKED));
                            doorLockButton.hideProgress();
                            doorUnlockButton.hideProgress();
                        }
                    }
                }
            });
        }
    }

    /**
     * Lets the host switch the presenter on or off. The null check covers calls made before
     * onCreate has built the presenter.
     */
    public void setTabActive(final boolean isTabActive) {

        if (presenter != null) {
            presenter.setTabActive(isTabActive);
        }
    }

    /**
     * Only the request code from BluetoothUtils triggers a re-check, and it happens whatever the
     * grant results are; the presenter reads the current permission state itself.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {

        if (requestCode == BluetoothUtils.MY_PERMISSIONS_REQUEST) {
            presenter.permissionChanged();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Posts to the default bus directly rather than through the eventBus field, so commands also
     * go out in vehicle-control mode, where that field stays null.
     */
    @Override
    public void postEventBusMessage(final BLEConnectionEvent event) {

        EventBus.getDefault().post(event);
    }

    /**
     * Pops everything up to and including the vehicle list entry, then pushes a fresh vehicle list
     * screen.
     */
    @Override
    public void openVehicleListScreen() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack(VehicleListFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(), VehicleListFragment.class.getName(), R.id.container, false, null, false);
        }
    }

    /**
     * True when an activity is attached and no rationale should be shown for fine location. The
     * platform returns false for the rationale both before the first request and after a permanent
     * denial, so both cases give true here. Detached gives false.
     */
    @Override
    public boolean permissionDialogSuppressed() {
        return getActivity() != null && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Single place where a presenter state becomes UI. A call with the current state returns
     * immediately, so a state is rendered only once per entry; for example, a second OUT_OF_RANGE
     * in a row changes nothing.
     */
    @Override
    public void setViewState(final VehicleControlPresenter.VehicleControlState state) {

        if (state == controlState) {
            return;
        }
        controlState = state;
        // Containers are chosen before the reset and the per-state setup below, which then only
        // fill in widgets inside them.
        toggleViewContainers(state);
        // Restores the icon and the plain message and hides the out-of-range text on every change,
        // because OUT_OF_RANGE swaps them, and the action button's own handler, which
        // ERROR_NO_INTERNET replaces. The other states depend on this reset.
        actionButton.setOnClickListener(view -> onActionButtonClicked());
        progressIconContainer.setVisibility(View.VISIBLE);
        statusMessage.setVisibility(View.VISIBLE);
        outOfRangeMessage.setVisibility(View.GONE);

        // Each case sets only the widgets it needs. A state with no case, or a case whose
        // conditions fail, keeps the texts of the previous state and only gets the container
        // toggle and reset above.
        switch (state) {

            // Only acts in vehicle-control mode. With BLE configuration support, NOT_INSTALLED or
            // INSTALLED offers to start installation and RESETTED offers to finish deinstallation;
            // without it, only NOT_INSTALLED is handled. Any other CAM status leaves the screen as
            // it was.
            case COMMISSION_MISSING -> {
                if (AppConstants.BleConnectionMode.VEHICLE_CONTROL.equals(connectionMode)) {
                    String camStatus = ServiceApp.getRepository().getStorageInterface().getCamStatusForCurrentVehicle();

                    if (DeviceUtils.supportFeatureBleConfig()) {

                        if (DeviceState.NOT_INSTALLED.equalsDeviceState(camStatus) || DeviceState.INSTALLED.equalsDeviceState(camStatus)) {
                            statusTitle.setText(R.string.vehicleControl_noHardware_title);
                            statusMessage.setText(R.string.vehicleControl_noHardware_message);
                            statusImage.setImageResource(R.drawable.error_exclamation);
                            actionButton.setText(R.string.start_installation);
                            actionButton.setVisibility(View.VISIBLE);
                            setProgressAnimation(false);

                        } else if (DeviceState.RESETTED.equalsDeviceState(camStatus)) {
                            statusTitle.setText(R.string.vehicleControl_resetHardware_title);
                            statusMessage.setText(R.string.vehicleControl_resetHardware_message);
                            statusImage.setImageResource(R.drawable.error_exclamation);
                            actionButton.setText(R.string.finish_deinstallation);
                            actionButton.setVisibility(View.VISIBLE);
                            setProgressAnimation(false);
                        }

                    } else {

                        if (DeviceState.NOT_INSTALLED.equalsDeviceState(camStatus)) {
                            statusTitle.setText(R.string.vehicleControl_noHardware_title);
                            statusMessage.setText(R.string.vehicleControl_noHardware_message);
                            statusImage.setImageResource(R.drawable.error_exclamation);
                            actionButton.setText(R.string.start_installation);
                            actionButton.setVisibility(View.VISIBLE);
                            setProgressAnimation(false);
                        }
                    }
                }
            }

            case ERROR_GENERIC -> {
                statusTitle.setText(R.string.vehicleControl_digitalKeyMissing_title);
                statusMessage.setText(R.string.vehicleControl_digitalKeyMissing_message);
                statusImage.setImageResource(R.drawable.error_exclamation);
                actionButton.setText(R.string.common_retry_button);
                actionButton.setVisibility(View.VISIBLE);
                setProgressAnimation(false);
            }

            case ERROR_NO_INTERNET -> {
                statusTitle.setText(R.string.vehicleControl_checkWww_title);
                statusMessage.setText(R.string.network_error);
                statusImage.setImageResource(R.drawable.error_exclamation);
                actionButton.setText(R.string.common_retry_button);
                actionButton.setVisibility(View.VISIBLE);
                setProgressAnimation(false);

                // Retry first checks internet access and, if it is available, restarts the
                // presenter's pre-condition check directly instead of going through
                // actionButtonClicked. This listener stays until the next state change reinstalls
                // the default.
                actionButton.setOnClickListener(view -> {
                    if (getActivity() != null) {

                        if (DeviceUtils.isInternetOn(getActivity())) {
                            presenter.startPreConditionCheck();
                        } else {
                            showInternetDisabledMessage();
                        }
                    }
                });

            }

            // Bluetooth is being switched on: the message is cleared, there is no button, and the
            // animated progress runs.
            case ENABLE_BT -> {
                statusTitle.setText(R.string.turning_on_bluetooth);
                statusMessage.setText("");
                statusImage.setImageResource(R.drawable.icon_nobluetooth);
                actionButton.setVisibility(View.GONE);
                setProgressAnimation(true);
            }

            case CONNECTING -> {
                statusTitle.setText(R.string.test_lock_unlock_connecting_title);
                statusMessage.setText(R.string.test_lock_unlock_connecting_message);
                statusImage.setImageResource(R.drawable.vehicle_common);
                actionButton.setVisibility(View.GONE);
                setProgressAnimation(true);
            }

            case SEARCHING -> {
                statusTitle.setText(R.string.test_lock_unlock_conn_searching_title);
                statusMessage.setText(R.string.test_lock_unlock_conn_searching_message);
                statusImage.setImageResource(R.drawable.vehicle_common);
                actionButton.setVisibility(View.GONE);
                setProgressAnimation(true);
            }

            case BT_ERROR -> {
                statusTitle.setText(R.string.bluetooth_off);
                statusMessage.setText(R.string.bluetooth_off_text);
                statusImage.setImageResource(R.drawable.error_exclamation);
                actionButton.setText(R.string.common_retry_button);
                actionButton.setVisibility(View.VISIBLE);
                setProgressAnimation(false);
            }

            // Needs the activity for resources and navigation, so nothing is shown if it is
            // detached. The icon area and the plain message are swapped for the formatted
            // out-of-range body.
            case OUT_OF_RANGE -> {
                if (getActivity() != null) {
                    statusTitle.setText(R.string.vehicle_control_vehicle_not_found_title);

                    progressIconContainer.setVisibility(View.GONE);
                    statusMessage.setVisibility(View.GONE);
                    outOfRangeMessage.setVisibility(View.VISIBLE);
                    outOfRangeMessage.setText(ViewUtils.getSpannedText(getActivity().getResources().getString(R.string.out_of_range_dialog_body)));

                    statusImage.setImageResource(R.drawable.error_exclamation);
                    actionButton.setText(R.string.common_retry_button);
                    actionButton.setVisibility(View.VISIBLE);
                    setProgressAnimation(false);

                    contactCustomerSupport.setVisibility(View.VISIBLE);
                    // The support link opens the about screen on its support view. The lambda
                    // reads the activity again at tap time.
                    contactCustomerSupport.setOnClickListener(view -> {
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable(AppConstants.ABOUT_DETAILS_VIEW, AppConstants.AboutUsView.SUPPORT_VIEW);
                        ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(), AboutDetailFragment.class.getName(), R.id.container, false, bundle, false);
                    });
                }
            }

            case FETCH_KEY -> {
                statusTitle.setText(R.string.vehicleControl_fetchingKey_title);
                statusMessage.setText("");
                statusImage.setImageResource(R.drawable.icon_nokey);
                actionButton.setVisibility(View.GONE);
                setProgressAnimation(true);
            }

            // The progress container is hidden for this state by toggleViewContainers. Only when
            // the stored CAM status is CONFIGURED is the action button shown and the immobilizer
            // reset to inactive with doors locked.
            case CONNECTED -> {
                String camStatus = ServiceApp.getRepository().getStorageInterface().getCamStatusForCurrentVehicle();

                if (getActivity() != null) {

                    if (DeviceState.CONFIGURED.equalsDeviceState(camStatus)) {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(R.string.button_vehicle_control_configured_state);
                        immobilizerButton.setState(false, false);
                    }
                }
            }

            // The three configuration-update stages (fetching, uploading, finalizing) differ only
            // in their texts; all hide the button and animate.
            case CONFIG_UPDATE_FETCH_BULKS -> {
                statusTitle.setText(R.string.config_update_fetching_title);
                statusMessage.setText(R.string.config_update_fetching_body);
                statusImage.setImageResource(R.drawable.config_file);
                actionButton.setVisibility(View.GONE);
                setProgressAnimation(true);
            }

            case CONFIG_UPDATE_APPLY -> {
                statusTitle.setText(R.string.config_update_uploading_title);
                statusMessage.setText(R.string.config_update_uploading_body);
                statusImage.setImageResource(R.drawable.config_file);
                actionButton.setVisibility(View.GONE);
                setProgressAnimation(true);
            }

            case CONFIG_UPDATE_SEND_TO_API -> {
                statusTitle.setText(R.string.config_update_finalizing_title);
                statusMessage.setText(R.string.config_update_finalizing_body);
                statusImage.setImageResource(R.drawable.config_file);
                actionButton.setVisibility(View.GONE);
                setProgressAnimation(true);
            }

            // Maintenance-mode steps set only title and image, so the message from the previous
            // state stays visible.
            case MAINTENANCE_MODE_CHECK -> {
                statusTitle.setText(R.string.maintenance_mode_checking_title);
                statusImage.setImageResource(R.drawable.maintenance);
                actionButton.setVisibility(View.GONE);
                setProgressAnimation(true);
            }

            case MAINTENANCE_MODE_ENABLING -> {
                statusTitle.setText(R.string.maintenance_mode_turning_on_title);
                statusImage.setImageResource(R.drawable.maintenance);
                actionButton.setVisibility(View.GONE);
                setProgressAnimation(true);
            }

            // Only refreshes the options menu so that the menu contents are built again; the rest
            // of the screen is left unchanged.
            case MAINTENANCE_MODE_ENABLED_API -> {
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            case MAINTENANCE_MODE_DISABLING -> {
                statusTitle.setText(R.string.maintenance_mode_turning_off_title);
                statusImage.setImageResource(R.drawable.maintenance);
                actionButton.setVisibility(View.GONE);
                setProgressAnimation(true);
            }

            // Shows the warning banner, a success image and a return-to-vehicles button in the
            // accent colour. The button tap is left to the presenter.
            case MAINTENANCE_MODE_DISABLED -> {
                if (getActivity() != null) {
                    maintenanceModeTitleLayout.setVisibility(View.VISIBLE);
                    maintenanceModeTitle.setText(getActivity().getResources().getString(R.string.production_mode_warning_title));
                    maintenanceModeTitle.setTextColor(getActivity().getResources().getColor(R.color.accentColor));
                    statusImage.setImageResource(R.drawable.ic_ok);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.return_to_vehicles);
                    statusTitle.setText(R.string.maintenance_mode_turned_off_title);
                    statusMessage.setTextColor(getActivity().getResources().getColor(R.color.accentColor));
                    statusMessage.setText(R.string.maintenance_mode_turned_off_message);
                    setProgressAnimation(false);

                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }

            case MAINTENANCE_MODE_API_ERROR -> {
                statusTitle.setText(R.string.maintenance_mode_failed_title);
                statusMessage.setText(R.string.maintenance_mode_failed_api_body);
                statusImage.setImageResource(R.drawable.error_exclamation);
                actionButton.setText(R.string.common_retry_button);
                actionButton.setVisibility(View.VISIBLE);
                setProgressAnimation(false);
            }

            case MAINTENANCE_MODE_BLE_ERROR_GENERIC -> {
                statusTitle.setText(R.string.maintenance_mode_failed_title);
                statusMessage.setText(R.string.maintenance_mode_failed_ble_error_generic_body);
                statusImage.setImageResource(R.drawable.error_exclamation);
                actionButton.setText(R.string.common_retry_button);
                actionButton.setVisibility(View.VISIBLE);
                setProgressAnimation(false);
            }

            case MAINTENANCE_MODE_BLE_ERROR_PRECONDITIONS -> {
                statusTitle.setText(R.string.maintenance_mode_failed_title);
                statusMessage.setText(R.string.maintenance_mode_failed_ble_error_preconditions_body);
                statusImage.setImageResource(R.drawable.error_exclamation);
                actionButton.setText(R.string.common_retry_button);
                actionButton.setVisibility(View.VISIBLE);
                setProgressAnimation(false);
            }

            case CONFIG_UPDATE_ERROR_BLE -> {
                statusTitle.setText(R.string.config_update_failed_title);
                statusMessage.setText(R.string.config_update_failed_ble_body);
                statusImage.setImageResource(R.drawable.error_exclamation);
                actionButton.setText(R.string.common_retry_button);
                actionButton.setVisibility(View.VISIBLE);
                setProgressAnimation(false);
            }

            // Same layout as the BLE failure above, plus a toast.
            case CONFIG_UPDATE_ERROR_API -> {
                statusTitle.setText(R.string.config_update_failed_title);
                statusMessage.setText(R.string.config_update_failed_api_body);
                statusImage.setImageResource(R.drawable.error_exclamation);
                actionButton.setText(R.string.common_retry_button);
                actionButton.setVisibility(View.VISIBLE);
                setProgressAnimation(false);
                showToastMessage(R.string.config_update_failure_toast);
            }

            // No action button is offered, so this screen provides no way on from this state.
            case CONFIG_UPDATE_ERROR_INVALID_HUF_VEHICLE_TYPE_ID -> {
                statusTitle.setText(R.string.config_update_invalid_huf_vehicle_type_id_title);
                statusMessage.setText(R.string.config_update_invalid_huf_vehicle_type_id_message);
                statusImage.setImageResource(R.drawable.error_exclamation);
                actionButton.setVisibility(View.GONE);
                setProgressAnimation(false);
            }

            // Shows the key-destruction notice without any action button.
            case KEY_DESTROYED_NOTICE -> {
                statusTitle.setText(R.string.anti_theft_destroyed_the_key_title);
                statusMessage.setText(R.string.anti_theft_destruction_explanation);
                statusImage.setImageResource(R.drawable.theft_protection);
                actionButton.setVisibility(View.GONE);
                setProgressAnimation(false);
            }

            case CONNECTION_ERROR -> {
                statusTitle.setText(R.string.something_went_wrong_ble);
                statusMessage.setText(R.string.vehicleControl_bleError_message);
                statusImage.setImageResource(R.drawable.error_exclamation);
                actionButton.setText(R.string.common_retry_button);
                actionButton.setVisibility(View.VISIBLE);
                setProgressAnimation(false);
            }

            // The configuration container becomes visible through toggleViewContainers. Its texts
            // depend on the mode: installation names the current vehicle, while any other mode
            // shows the reset wording. The apply button then goes through the default handler to
            // the presenter.
            case CONFIG_UPDATE_CONFIRM -> {
                if (getActivity() != null) {
                    configProgressTitle.setVisibility(View.VISIBLE);
                    configProgressTitle.setText(getActivity().getResources().getString(R.string.maintenance_mode_warning_title));
                    configProgressTitle.setTextColor(getActivity().getResources().getColor(R.color.blue));
                    statusMessage.setVisibility(View.GONE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.apply_config);

                    Vehicle vehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();

                    if (AppConstants.BleConnectionMode.CAM_INSTALLATION.equals(connectionMode)) {
                        configTitle.setText(R.string.config_update_screen_title_config);
                        String message = getActivity().getResources().getString(R.string.config_update_screen_message, ViewUtils.getVehicleName(vehicle, getActivity()));
                        configMessage.setText(message);
                        String ready = getActivity().getResources().getString(R.string.config_update_ready_message);
                        configDetails.setText(ViewUtils.getSpannedText(ready));
                    } else {
                        configTitle.setText(R.string.config_update_screen_title_reset);
                        configMessage.setText(ViewUtils.getSpannedText(getActivity().getResources().getString(R.string.config_update_screen_message_reset)));
                        configDetails.setText(getActivity().getResources().getString(R.string.config_update_screen_details_reset));
                    }
                    setProgressAnimation(false);
                }
            }

            // The continue button leads to continueAfterConfigUpdate. Its label and texts differ
            // between installation, which names the vehicle and shows an extra maintenance
            // message, and removal.
            case CONFIG_UPDATE_SUCCESS -> {
                if (getActivity() != null) {
                    statusImage.setImageResource(R.drawable.ic_ok);
                    actionButton.setVisibility(View.VISIBLE);
                    maintenanceModeTitleLayout.setVisibility(View.VISIBLE);
                    maintenanceModeTitle.setText(getActivity().getResources().getString(R.string.maintenance_mode_warning_title));
                    maintenanceModeTitle.setTextColor(getActivity().getResources().getColor(R.color.blue));

                    if (AppConstants.BleConnectionMode.CAM_INSTALLATION.equals(connectionMode)) {
                        actionButton.setText(R.string.config_update_continue);
                        statusTitle.setText(R.string.config_update_applied_title);

                        if (getActivity() != null) {
                            Vehicle vehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();
                            String message = getActivity().getResources().getString(R.string.config_update_applied_body, ViewUtils.getVehicleName(vehicle, getActivity()));
                            statusMessage.setText(message);

                            vehicleControlMaintenanceModeMessage.setVisibility(View.VISIBLE);
                            vehicleControlMaintenanceModeMessage.setText(getActivity().getResources().getString(R.string.config_update_applied_message));
                        }
                    } else {
                        actionButton.setText(R.string.config_update_continue_with_removal);
                        statusTitle.setText(R.string.config_update_reset_title);
                        statusMessage.setText(R.string.config_update_reset_body);
                    }
                    setProgressAnimation(false);
                }
            }

            // Same texts as the permanent case; only the button label differs. Here the tap goes
            // to the presenter, while in the permanent case it checks again or opens settings.
            case PERMISSION_ERROR -> {
                statusTitle.setText(R.string.dialog_location_permission_info_title);
                statusMessage.setText(R.string.dialog_location_permission_denied_text);
                statusImage.setImageResource(R.drawable.error_exclamation);
                actionButton.setText(R.string.vehicleControl_permissionErrorRetryButton);
                actionButton.setVisibility(View.VISIBLE);
                setProgressAnimation(false);
            }

            case PERMISSION_ERROR_PERMANENT -> {
                statusTitle.setText(R.string.dialog_location_permission_info_title);
                statusMessage.setText(R.string.dialog_location_permission_denied_text);
                statusImage.setImageResource(R.drawable.error_exclamation);
                actionButton.setText(R.string.vehicleControl_permissionErrorSettingsButton);
                actionButton.setVisibility(View.VISIBLE);
                setProgressAnimation(false);
            }

            // Shows the Bluetooth assistance container with support link; the action button then
            // resets Bluetooth through onActionButtonClicked.
            case CONNECTION_ERROR_FINAL -> {
                if (getActivity() != null) {
                    actionButton.setVisibility(View.VISIBLE);
                    contactCustomerSupport.setVisibility(View.VISIBLE);

                    connectFinalTitle.setText(getActivity().getResources().getString(R.string.test_lock_unlock_connection_failed_title));
                    connectFinalMessage.setText(ViewUtils.getSpannedText(getActivity().getResources().getString(R.string.test_lock_unlock_connection_failed_text)));

                    contactCustomerSupport.setOnClickListener(view -> {
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable(AppConstants.ABOUT_DETAILS_VIEW, AppConstants.AboutUsView.SUPPORT_VIEW);
                        ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(), AboutDetailFragment.class.getName(), R.id.container, false, bundle, false);
                    });

                    actionButton.setText(R.string.test_lock_unlock_connection_failed_execute);
                }
            }
        }
    }

    /**
     * Picks the containers for a state. For example, CONNECTED in VEHICLE_CONTROL mode shows the
     * control buttons and hides progress, while CONNECTED in CAM_INSTALLATION mode hides both. The
     * progress container is visible for every state except CONNECTED, CONFIG_UPDATE_CONFIRM and
     * CONNECTION_ERROR_FINAL.
     */
    private void toggleViewContainers(VehicleControlPresenter.VehicleControlState state) {
        controlContainer.setVisibility(state.equals(VehicleControlPresenter.VehicleControlState.CONNECTED) &&
                AppConstants.BleConnectionMode.VEHICLE_CONTROL.equals(connectionMode) ? View.VISIBLE : View.GONE);

        bluetoothAssistanceContainer.setVisibility(state.equals(VehicleControlPresenter.VehicleControlState.CONNECTION_ERROR_FINAL) ? View.VISIBLE : View.GONE);
        configUpdateContainer.setVisibility(state.equals(VehicleControlPresenter.VehicleControlState.CONFIG_UPDATE_CONFIRM) ? View.VISIBLE : View.GONE);
        final boolean hideProgress =
                state.equals(VehicleControlPresenter.VehicleControlState.CONNECTED) ||
                        state.equals(VehicleControlPresenter.VehicleControlState.CONFIG_UPDATE_CONFIRM) ||
                        state.equals(VehicleControlPresenter.VehicleControlState.CONNECTION_ERROR_FINAL);
        progressContainer.setVisibility(hideProgress ? View.GONE : View.VISIBLE);
    }

    /**
     * Exactly one of the two progress views is visible: the animated one while waiting, the static
     * one otherwise.
     */
    private void setProgressAnimation(final boolean animation) {
        staticProgress.setVisibility(animation ? View.GONE : View.VISIBLE);
        animatedProgress.setVisibility(animation ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves on only when the current vehicle has CAM commissioning details, whose device id and
     * type go into the bundle. Installation mode opens the device detail screen; any other mode
     * opens the removal screen, and both replace this screen on the back stack.
     */
    private void continueAfterConfigUpdate() {

        if (getActivity() != null) {
            if (ServiceApp.getRepository().getStorageInterface().getCurrentVehicle().getCommissioning() != null &&
                    ServiceApp.getRepository().getStorageInterface().getCurrentVehicle().getCommissioning().getCamDetails() != null) {

                Bundle bundle = new Bundle();
                bundle.putString(AppConstants.DEVICE_ID, ServiceApp.getRepository().getStorageInterface().getCurrentVehicle().getCommissioning().getCamDetails().getDeviceId());
                bundle.putString(AppConstants.DEVICE_TYPE, AppConstants.DEVICE_TYPE_CAM);

                if (AppConstants.BleConnectionMode.CAM_INSTALLATION.equals(connectionMode)) {
                    getActivity().getSupportFragmentManager().popBackStack();

                    ViewUtils.performFragmentTransition(
                            getActivity().getSupportFragmentManager(),
                            DeviceDetailFragment.class.getName(),
                            R.id.container, false, bundle, true);

                } else {
                    openDeviceRemovalScreen(bundle);
                }
            }
        }
    }

    /**
     * Opens this app's system settings page in a new task. A detached fragment makes getActivity
     * return null, and the resulting exception is caught and logged.
     */
    private void openAndroidPhoneSettings() {

        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getActivity().getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);

        } catch (NullPointerException exception) {
            Log.e(TAG, "Exception = " + exception.getMessage());
        }
    }

    /**
     * Open device removal screen
     *
     * @param bundle - bundle including device id and device type
     */
    private void openDeviceRemovalScreen(Bundle bundle) {

        if (this.getActivity() != null) {
            this.getActivity().getSupportFragmentManager().popBackStack();

            ViewUtils.performFragmentTransition(
                    this.getActivity().getSupportFragmentManager(),
                    DeviceRemovalFragment.class.getName(),
                    R.id.container, false, bundle, true);
        }
    }

    /**
     * Switches the default adapter off if it is on, then starts the timer that switches it back on
     * and restarts the app.
     */
    private void resetBluetooth() {

        if (getActivity() != null) {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter.isEnabled()) {
                adapter.disable();
            }
            startEnableBTTimer();
        }
    }

    /**
     * A timer for restarting the app after the user has {@link #resetBluetooth()}
     * regardless of the previous state.
     */
    private void startEnableBTTimer() {

        // The ticks do nothing; only onFinish matters, after 3000 ms.
        new CountDownTimer(CONTROL_BUTTON_UI_TIMEOUT_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                // The fragment may have been detached during the countdown, so the activity is
                // fetched again and the restart is skipped if it is null.
                Activity activity = getActivity();

                if (activity != null) {
                    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                    if (!adapter.isEnabled()) {
                        adapter.enable();
                    }

                    Intent intent = new Intent(activity, MainActivity.class);
                    // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending restart
                    // intent. Android 12 and later require an explicit mutability flag.
                    PendingIntent pendingIntent = PendingIntent.getActivity(activity, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

                    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                    if (alarmManager != null) {
                        // The alarm launches MainActivity 100 ms later and the process then exits.
                        // Without an AlarmManager, Bluetooth is re-enabled but no restart happens.
                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                        System.exit(0);
                        activity.finish();
                    }
                }
            }
        }.start();
    }

    /**
     * Keeps isVisible in step with the hint that onResume consults in vehicle-control mode.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = getUserVisibleHint();
    }

    /**
     * Each time the view is destroyed a BLE disconnect is posted in every mode, the bus
     * subscription made in onResume is released, and the stored vehicle configuration is cleared.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().post(BLEConnectionEvent.disconnectBLE());

        if (!AppConstants.BleConnectionMode.VEHICLE_CONTROL.equals(connectionMode)) {

            if (eventBus != null && eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        }

        ServiceApp.getRepository().getStorageInterface().clearVehicleConfiguration();
    }

    /**
     * The listener has to be set before the installation callback can fire.
     */
    public void setListener(VehicleControlListener vehicleControlListener) {
        this.vehicleControlListener = vehicleControlListener;
    }
}
