/*
 * Binds the vehicle control layout into a VehicleControlFragment. Twenty-five views are looked up
 * once in the constructor, on the UI thread, and assigned to the fragment's fields. Only the
 * action button also gets a debouncing listener that calls onActionButtonClicked. unbind may run
 * once: it nulls every field it set, removes that single listener and drops its own references, so
 * the views and the fragment stop referencing each other. Construction fails immediately if the
 * layout lacks one of the ids or holds a view of the wrong class at a typed one.
 */
package com.teldetec.sixsense.service.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.teldetec.sixsense.service.R;

public final class VehicleControlFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; the null left by unbind makes a second unbind throw.
   */
  private VehicleControlFragment target;

  /**
   * The action button, kept only so unbind can detach its listener; it is the same instance the
   * constructor stores in the fragment's actionButton field.
   */
  private View actionButtonClick;

  @UiThread
  public VehicleControlFragment_ViewBinding(final VehicleControlFragment target, View source) {
    this.target = target;

    View view;
    // These containers use the untyped lookup, so any View subclass at these ids satisfies the
    // binding and the fragment fields only need to accept a plain View.
    target.progressContainer = Utils.findRequiredView(source, R.id.connection_progress_container, "field 'progressContainer'");
    target.controlContainer = Utils.findRequiredView(source, R.id.vehicleControlContainer, "field 'controlContainer'");
    target.bluetoothAssistanceContainer = Utils.findRequiredView(source, R.id.bluetooth_assistance_container, "field 'bluetoothAssistanceContainer'");
    target.progressIconContainer = Utils.findRequiredView(source, R.id.progress_icon_container, "field 'progressIconContainer'");
    target.configUpdateContainer = Utils.findRequiredView(source, R.id.config_update_container, "field 'configUpdateContainer'");
    // Typed lookups check the found view's class. For example, if the layout puts a non-ImageView
    // at the progress image id, construction throws with a message naming 'statusImage' instead of
    // leaving a wrong-typed field.
    target.statusImage = Utils.findRequiredViewAsType(source, R.id.vehicle_control_progress_image, "field 'statusImage'", ImageView.class);
    target.statusTitle = Utils.findRequiredViewAsType(source, R.id.vehicle_control_progress_title, "field 'statusTitle'", TextView.class);
    target.maintenanceModeTitleLayout = Utils.findRequiredViewAsType(source, R.id.maintenance_mode_title_layout, "field 'maintenanceModeTitleLayout'", RelativeLayout.class);
    target.maintenanceModeTitle = Utils.findRequiredViewAsType(source, R.id.maintenance_mode_title, "field 'maintenanceModeTitle'", TextView.class);
    target.statusMessage = Utils.findRequiredViewAsType(source, R.id.vehicle_control_progress_message, "field 'statusMessage'", TextView.class);
    target.vehicleControlMaintenanceModeMessage = Utils.findRequiredViewAsType(source, R.id.vehicle_control_maintenance_mode_message, "field 'vehicleControlMaintenanceModeMessage'", TextView.class);
    target.outOfRangeMessage = Utils.findRequiredViewAsType(source, R.id.vehicle_out_of_range_message, "field 'outOfRangeMessage'", TextView.class);
    // Looked up untyped first so the same instance is both cast into actionButton and given the
    // listener; a cast failure is reported against the field name.
    view = Utils.findRequiredView(source, R.id.vehicle_control_progress_action_button, "field 'actionButton' and method 'onActionButtonClicked'");
    target.actionButton = Utils.castView(view, R.id.vehicle_control_progress_action_button, "field 'actionButton'", Button.class);
    actionButtonClick = view;
    // Taps pass through the debouncing wrapper, which filters rapid repeats, then call
    // onActionButtonClicked with no argument; the view handed to doClick is not used.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionButtonClicked();
      }
    });
    // Both progress indicators are bound as plain Views, so the layout may use any view type for
    // them.
    target.staticProgress = Utils.findRequiredView(source, R.id.vehicle_control_static_progress, "field 'staticProgress'");
    target.animatedProgress = Utils.findRequiredView(source, R.id.vehicle_control_animated_progress, "field 'animatedProgress'");
    target.immobilizerButtonContainer = Utils.findRequiredViewAsType(source, R.id.vehicleControl_immobilizerButtonContainer, "field 'immobilizerButtonContainer'", LinearLayout.class);
    target.lockDoorsButtonContainer = Utils.findRequiredViewAsType(source, R.id.vehicleControl_lockDoorsButtonContainer, "field 'lockDoorsButtonContainer'", LinearLayout.class);
    target.unlockDoorsButtonContainer = Utils.findRequiredViewAsType(source, R.id.vehicleControl_unlockDoorsButtonContainer, "field 'unlockDoorsButtonContainer'", LinearLayout.class);
    target.configTitle = Utils.findRequiredViewAsType(source, R.id.config_update_title, "field 'configTitle'", TextView.class);
    target.configProgressTitle = Utils.findRequiredViewAsType(source, R.id.config_top_title, "field 'configProgressTitle'", TextView.class);
    target.configMessage = Utils.findRequiredViewAsType(source, R.id.config_update_message, "field 'configMessage'", TextView.class);
    target.configDetails = Utils.findRequiredViewAsType(source, R.id.config_update_details, "field 'configDetails'", TextView.class);
    target.contactCustomerSupport = Utils.findRequiredViewAsType(source, R.id.contact_customer_support, "field 'contactCustomerSupport'", TextView.class);
    // The fragment field names differ from the layout ids here. The ids in these lookups are the
    // ones the layout must contain, whatever the fields are called.
    target.connectFinalTitle = Utils.findRequiredViewAsType(source, R.id.test_lock_unlock_connection_failed_title, "field 'connectFinalTitle'", TextView.class);
    target.connectFinalMessage = Utils.findRequiredViewAsType(source, R.id.test_lock_unlock_connection_failed_initialSteps, "field 'connectFinalMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    VehicleControlFragment target = this.target;
    // target is nulled by the first unbind, so calling unbind twice throws rather than clearing an
    // already cleared fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field it set lets the fragment outlive its view hierarchy without holding
    // views; after this point the fragment must not touch these fields until it is bound again.
    target.progressContainer = null;
    target.controlContainer = null;
    target.bluetoothAssistanceContainer = null;
    target.progressIconContainer = null;
    target.configUpdateContainer = null;
    target.statusImage = null;
    target.statusTitle = null;
    target.maintenanceModeTitleLayout = null;
    target.maintenanceModeTitle = null;
    target.statusMessage = null;
    target.vehicleControlMaintenanceModeMessage = null;
    target.outOfRangeMessage = null;
    target.actionButton = null;
    target.staticProgress = null;
    target.animatedProgress = null;
    target.immobilizerButtonContainer = null;
    target.lockDoorsButtonContainer = null;
    target.unlockDoorsButtonContainer = null;
    target.configTitle = null;
    target.configProgressTitle = null;
    target.configMessage = null;
    target.configDetails = null;
    target.contactCustomerSupport = null;
    target.connectFinalTitle = null;
    target.connectFinalMessage = null;

    // The listener captures target, so it is removed from the view as well. actionButtonClick is
    // dereferenced without a check because the constructor always assigns it.
    actionButtonClick.setOnClickListener(null);
    actionButtonClick = null;
  }
}
