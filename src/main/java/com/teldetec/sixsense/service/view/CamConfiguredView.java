/*
 * Builds the status panel for the current vehicle's CAM and keeps it up to date.
 * setUpCAMConfiguredOverview inflates the panel into a status container and binds its widgets. It
 * then reads the stored CAM status to decide which links, messages and buttons appear. INSTALLED,
 * CONFIGURED and COMPLETED each get their own arrangement, and user actions go out through
 * CamConfiguredOverviewCallback, with removal passing through showCamRemovalWarningDialog. The
 * widget fields are unbound until setUpCAMConfiguredOverview has run, so
 * updateCommissioningProgress relies on that call coming first.
 */
package com.teldetec.sixsense.service.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.DeviceState;
import com.teldetec.sixsense.service.utils.DeviceUtils;
import com.teldetec.sixsense.service.utils.ViewUtils;

public class CamConfiguredView {

    /**
     * ButterKnife.bind in setUpCAMConfiguredOverview fills these widget fields, and they stay null
     * before that call.
     */
    @BindView(R.id.progress)
    ProgressBar progressBar;

    @BindView(R.id.vehicle_control_link)
    TextView vehicleControlLink;

    @BindView(R.id.vehicle_details_link)
    TextView vehicleDetailsLink;

    @BindView(R.id.btn_finish)
    Button finishProcessButton;

    @BindView(R.id.finish_installataion_message)
    TextView message;

    @BindView(R.id.cam_destroy_message)
    TextView camDestroyMessage;

    @BindView(R.id.btn_remove)
    Button removeButton;

    @BindView(R.id.remove)
    TextView removeLink;

    @BindView(R.id.maintenance_mode_message)
    TextView maintenanceModeMessage;

    @BindView(R.id.vehicle_control_static_progress)
    ProgressBar vehicleCircularView;

    @BindView(R.id.vehicle_control_progress_image)
    AppCompatImageView vehicleImageView;

    /**
     * Supplies inflation, resources and dialogs; setUpCAMConfiguredOverview and the removal dialog
     * do nothing when it is null.
     */
    Context context;
    /**
     * Receives finish, removal and vehicle-screen events; it is used without a null check.
     */
    CamConfiguredOverviewCallback camConfiguredOverviewCallback;

    public CamConfiguredView(Context context, CamConfiguredOverviewCallback camConfiguredOverviewCallback) {
        this.context = context;
        this.camConfiguredOverviewCallback = camConfiguredOverviewCallback;
    }

    /**
     * Sets up the CONFIGURED state. The maintenance warning shows in blue, both vehicle links are
     * active, and the finish-installation and tampering messages show. Removal uses the text link,
     * not the button. The finish button appears with the same key-destruction title that heads the
     * panel. checkView is the header text view the caller looked up.
     */
    private void handleCamConfiguredView(TextView checkView) {
        maintenanceModeMessage.setVisibility(View.VISIBLE);
        maintenanceModeMessage.setText(context.getResources().getString(R.string.maintenance_mode_warning_title));
        maintenanceModeMessage.setTextColor(context.getResources().getColor(R.color.blue));
        vehicleControlLink.setVisibility(View.VISIBLE);
        vehicleDetailsLink.setVisibility(View.VISIBLE);
        vehicleControlLink.setText(ViewUtils.getSpannedText(context.getResources().getString(R.string.vehicle_control_link)));
        vehicleDetailsLink.setText(ViewUtils.getSpannedText(context.getResources().getString(R.string.vehicle_details_link)));

        message.setVisibility(View.VISIBLE);
        message.setText(ViewUtils.getSpannedText(context.getResources().getString(R.string.finish_installation_message)));
        camDestroyMessage.setVisibility(View.VISIBLE);
        camDestroyMessage.setText(context.getResources().getString(R.string.cam_configured_tampering_message_configured_state));
        vehicleControlLink.setOnClickListener(
                v -> camConfiguredOverviewCallback.onUserSelectedVehicleScreenType(
                        CamConfiguredOverviewCallback.VehicleScreenType.VEHICLE_CONTROL));
        vehicleDetailsLink.setOnClickListener(
                v -> camConfiguredOverviewCallback.onUserSelectedVehicleScreenType(
                        CamConfiguredOverviewCallback.VehicleScreenType.VEHICLE_DETAILS));
        message.setVisibility(View.VISIBLE);
        camDestroyMessage.setVisibility(View.VISIBLE);
        removeLink.setVisibility(View.VISIBLE);
        removeButton.setVisibility(View.GONE);
        removeLink.setOnClickListener(v -> showCamRemovalWarningDialog());
        checkView.setText(context.getResources().getString(R.string.cam_setup_title_enable_key_destruction));
        finishProcessButton.setVisibility(View.VISIBLE);
        finishProcessButton.setText(context.getResources().getString(R.string.cam_setup_title_enable_key_destruction));
    }

    /**
     * With the BLE configuration feature, only a yes in the confirmation dialog reaches
     * onDeviceRemovalSelected. Without that feature, removal is reported at once. No has no
     * listener, so it only closes the dialog.
     */
    private void showCamRemovalWarningDialog() {
        if (context != null) {
            if (DeviceUtils.supportFeatureBleConfig()) {
                new AlertDialog.Builder(context, R.style.DialogTheme)
                        .setTitle(R.string.maintenance_mode_enabled_label)
                        .setMessage(R.string.cam_removal_warning_dialog_message)
                        .setPositiveButton(R.string.dialog_yes,
                                (dialog, which) -> camConfiguredOverviewCallback.onDeviceRemovalSelected())
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
            } else {
                camConfiguredOverviewCallback.onDeviceRemovalSelected();
            }
        }
    }

    /**
     * Replaces whatever statusRoot holds with a newly inflated panel, hides dashBoard and shows
     * statusRoot. root only serves as the parent for inflation, since the panel is not attached to
     * it. Calling this again rebinds the fields to the new panel.
     */
    public void setUpCAMConfiguredOverview(ViewGroup root, LinearLayout statusRoot, LinearLayout dashBoard) {
        if (context != null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // The layout params are replaced right after inflation so the panel fills
                // statusRoot.
                LinearLayout layout = (LinearLayout) inflater.inflate(
                        R.layout.fragment_cam_configured_overview, root, false);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layout.setLayoutParams(layoutParams);
                statusRoot.removeAllViews();
                statusRoot.addView(layout);
                dashBoard.setVisibility(View.GONE);
                statusRoot.setVisibility(View.VISIBLE);
                // Binding has to come after inflation and before any field access below, because
                // the fields point at widgets in this layout.
                ButterKnife.bind(this, layout);
                // The header text is looked up directly, not through a bound field, and is handed
                // to handleCamConfiguredView in the CONFIGURED case.
                TextView checkView = layout.findViewById(R.id.cam_check);
                DeviceState currentState = DeviceState.fromString(
                        ServiceApp.getRepository().getStorageInterface().getCamStatusForCurrentVehicle());

                switch (currentState) {
                    // INSTALLED shows active vehicle links and removal by text link, with no
                    // maintenance warning, messages or finish button.
                    case INSTALLED:
                        maintenanceModeMessage.setVisibility(View.GONE);
                        vehicleControlLink.setVisibility(View.VISIBLE);
                        vehicleDetailsLink.setVisibility(View.VISIBLE);
                        vehicleControlLink.setText(ViewUtils.getSpannedText(
                                context.getResources().getString(R.string.vehicle_control_link)));
                        vehicleDetailsLink.setText(ViewUtils.getSpannedText(
                                context.getResources().getString(R.string.vehicle_details_link)));

                        vehicleControlLink.setOnClickListener(
                                v -> camConfiguredOverviewCallback.onUserSelectedVehicleScreenType(
                                        CamConfiguredOverviewCallback.VehicleScreenType.VEHICLE_CONTROL));
                        vehicleDetailsLink.setOnClickListener(
                                v -> camConfiguredOverviewCallback.onUserSelectedVehicleScreenType(
                                        CamConfiguredOverviewCallback.VehicleScreenType.VEHICLE_DETAILS));

                        removeLink.setVisibility(View.VISIBLE);
                        removeButton.setVisibility(View.GONE);
                        removeLink.setOnClickListener(v -> showCamRemovalWarningDialog());
                        checkView.setText(context.getResources().getString(R.string.cam_setup_title_installed));
                        message.setVisibility(View.GONE);
                        camDestroyMessage.setVisibility(View.GONE);
                        finishProcessButton.setVisibility(View.GONE);
                        break;
                    case CONFIGURED:
                        handleCamConfiguredView(checkView);
                        break;
                    // COMPLETED shows the static progress ring and grey OK image. The warning
                    // switches to the production title in the accent colour, the vehicle links and
                    // finish message are hidden, and removal moves from the text link to the
                    // button.
                    case COMPLETED:
                        vehicleCircularView.setVisibility(View.VISIBLE);
                        vehicleImageView.setVisibility(View.VISIBLE);
                        vehicleImageView.setBackgroundResource(R.drawable.ic_ok_grey);
                        maintenanceModeMessage.setVisibility(View.VISIBLE);
                        removeLink.setVisibility(View.GONE);
                        removeButton.setVisibility(View.VISIBLE);
                        removeButton.setOnClickListener(v -> showCamRemovalWarningDialog());
                        maintenanceModeMessage.setText(
                                context.getResources().getString(R.string.production_mode_warning_title));
                        maintenanceModeMessage.setTextColor(context.getResources().getColor(R.color.accentColor));
                        checkView.setText(context.getResources()
                                .getString(R.string.cam_setup_title_key_destruction_enabled));

                        vehicleControlLink.setVisibility(View.GONE);
                        vehicleDetailsLink.setVisibility(View.GONE);
                        message.setVisibility(View.GONE);
                        camDestroyMessage.setVisibility(View.VISIBLE);
                        camDestroyMessage.setText(context.getResources()
                                .getString(R.string.maintenance_mode_turned_off_message));
                        finishProcessButton.setVisibility(View.GONE);
                        break;
                    // Any other state leaves every widget as inflated, with no listeners on the
                    // links or remove controls.
                    default:
                        break;
                }

                // This is set in every state, but among the handled states only CONFIGURED leaves
                // the button visible.
                finishProcessButton.setOnClickListener(v -> camConfiguredOverviewCallback.onFinishProcessSelected());
            }
        }

    }

    /**
     * Passes the panel's user actions to the owner of this view.
     */
    public interface CamConfiguredOverviewCallback {
        /**
         * Tells onUserSelectedVehicleScreenType which of the two vehicle links was tapped.
         */
        enum VehicleScreenType {
            VEHICLE_CONTROL,
            VEHICLE_DETAILS
        }

        void onFinishProcessSelected();

        void onDeviceRemovalSelected();

        void onUserSelectedVehicleScreenType(VehicleScreenType vehicleScreenType);
    }


    /**
     * Sets 100 when the state string matches COMPLETED and 80 otherwise, so null or any other
     * state gives 80. Needs setUpCAMConfiguredOverview to have bound progressBar first.
     */
    public void updateCommissioningProgress(String commissioningState) {
        progressBar.setProgress((commissioningState != null &&
                DeviceState.COMPLETED.equalsDeviceState(commissioningState)) ? 100 : 80);
    }
}
