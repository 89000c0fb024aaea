/*
 * Binds the vehicle detail layout into a VehicleDetailFragment. The constructor looks up
 * twenty-eight views in the given root and assigns them to fragment fields. It wires four of them
 * to fragment handlers through debouncing click listeners: the CAM and key holder containers, the
 * config switch button and the telematics refresh button, and keeps those four views itself.
 * unbind, allowed once, nulls all twenty-eight fields, detaches the four listeners and clears its
 * own references, so the layout no longer holds the fragment through the listeners.
 */
package com.teldetec.sixsense.service.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.teldetec.sixsense.service.R;

public final class VehicleDetailFragment_ViewBinding implements Unbinder {
  /**
   * Holds the bound fragment until unbind; its null state afterwards makes a repeated unbind
   * throw.
   */
  private VehicleDetailFragment target;

  /**
   * Each of these four is the same instance as the matching fragment field and is kept only so
   * unbind can remove its listener without going through the fragment, whose fields are nulled
   * first.
   */
  private View camLayoutClick;
  private View keyHolderLayoutClick;
  private View switchConfigButtonClick;
  private View telematicsRefreshButtonClick;
  @UiThread
  public VehicleDetailFragment_ViewBinding(final VehicleDetailFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws, naming the quoted field, if the id is missing from source or
    // the view is not of the given class. A layout that omits any of these ids therefore cannot be
    // bound at all.
    target.vin = Utils.findRequiredViewAsType(source, R.id.vin, "field 'vin'", TextView.class);
    target.licencePlate = Utils.findRequiredViewAsType(source, R.id.licence_plate, "field 'licencePlate'", TextView.class);
    target.customerOrgUnit = Utils.findRequiredViewAsType(source, R.id.customer_org_unit, "field 'customerOrgUnit'", TextView.class);
    // Bound untyped, so the fragment gets a plain View and the layout may use any view class for
    // the label.
    target.orgUnitLabel = Utils.findRequiredView(source, R.id.org_unit_label, "field 'orgUnitLabel'");
    // One untyped lookup serves both the camLayout field and the click handler, so the field and
    // the clickable view are always the same object.
    view = Utils.findRequiredView(source, R.id.cam_container, "field 'camLayout' and method 'onCamModuleClicked'");
    target.camLayout = Utils.castView(view, R.id.cam_container, "field 'camLayout'", RelativeLayout.class);
    camLayoutClick = view;
    // The debouncing wrapper filters rapid repeat taps; the forwarded handler takes no argument,
    // so the clicked view is not passed on.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCamModuleClicked();
      }
    });
    // Same pattern as the CAM container: field and listener share one instance, with the cast to
    // RelativeLayout checked against the key holder id.
    view = Utils.findRequiredView(source, R.id.key_holder_container, "field 'keyHolderLayout' and method 'onKeyHolderModuleClicked'");
    target.keyHolderLayout = Utils.castView(view, R.id.key_holder_container, "field 'keyHolderLayout'", RelativeLayout.class);
    keyHolderLayoutClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onKeyHolderModuleClicked();
      }
    });
    target.camStatus = Utils.findRequiredViewAsType(source, R.id.cam_status, "field 'camStatus'", TextView.class);
    target.keyHolderStatus = Utils.findRequiredViewAsType(source, R.id.key_holder_status, "field 'keyHolderStatus'", TextView.class);
    target.vehicleName = Utils.findRequiredViewAsType(source, R.id.vehicle_name, "field 'vehicleName'", TextView.class);
    target.fuelType = Utils.findRequiredViewAsType(source, R.id.fuel_type, "field 'fuelType'", TextView.class);
    // The refresh container and progress view are typed to their library classes, so the fragment
    // can call their specific methods; a plain layout view at these ids would fail the check.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.switchConfigProgressView = Utils.findRequiredViewAsType(source, R.id.switch_config_progress, "field 'switchConfigProgressView'", CircularProgressView.class);
    target.switchConfigLayout = Utils.findRequiredViewAsType(source, R.id.switch_config_layout, "field 'switchConfigLayout'", RelativeLayout.class);
    target.switchConfigImage = Utils.findRequiredViewAsType(source, R.id.switch_config_img, "field 'switchConfigImage'", ImageView.class);
    target.switchConfigStatus = Utils.findRequiredViewAsType(source, R.id.switch_config_status, "field 'switchConfigStatus'", TextView.class);
    target.switchConfigTitle = Utils.findRequiredViewAsType(source, R.id.switch_config_title, "field 'switchConfigTitle'", TextView.class);
    // Although named as a button, it is cast only to TextView, so any TextView subclass at this id
    // passes and a non-text view fails construction.
    view = Utils.findRequiredView(source, R.id.switch_config_button, "field 'switchConfigButton' and method 'onSwitchConfigButtonClicked'");
    target.switchConfigButton = Utils.castView(view, R.id.switch_config_button, "field 'switchConfigButton'", TextView.class);
    switchConfigButtonClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSwitchConfigButtonClicked();
      }
    });
    target.telematicsConnectionStatus = Utils.findRequiredViewAsType(source, R.id.telematics_connection_status, "field 'telematicsConnectionStatus'", TextView.class);
    // Both telematics progress indicators are untyped Views, unlike the value fields bound as
    // TextViews below.
    target.telematicsProgressOdometer = Utils.findRequiredView(source, R.id.telematics_progress_odometer, "field 'telematicsProgressOdometer'");
    target.telematicsProgressFuel = Utils.findRequiredView(source, R.id.telematics_progress_fuel, "field 'telematicsProgressFuel'");
    view = Utils.findRequiredView(source, R.id.telematics_refresh_button, "field 'telematicsRefreshButton' and method 'onTelematicsRefreshClicked'");
    target.telematicsRefreshButton = Utils.castView(view, R.id.telematics_refresh_button, "field 'telematicsRefreshButton'", TextView.class);
    telematicsRefreshButtonClick = view;
    // Tapping refresh goes through the same debouncing wrapper as the other handlers before
    // calling onTelematicsRefreshClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTelematicsRefreshClicked();
      }
    });
    target.odometerValue = Utils.findRequiredViewAsType(source, R.id.odometer_value, "field 'odometerValue'", TextView.class);
    target.fuelLevelValue = Utils.findRequiredViewAsType(source, R.id.fuel_value, "field 'fuelLevelValue'", TextView.class);
    target.telematicsContainer = Utils.findRequiredView(source, R.id.telematics_container, "field 'telematicsContainer'");
    // Bound as a TextView only; no listener is attached here, so any click handling for it is left
    // to the fragment.
    target.switchTelematicsUnitSystem = Utils.findRequiredViewAsType(source, R.id.switch_unit, "field 'switchTelematicsUnitSystem'", TextView.class);
    target.camAction = Utils.findRequiredViewAsType(source, R.id.cam_action, "field 'camAction'", TextView.class);
    target.keyHolderAction = Utils.findRequiredViewAsType(source, R.id.key_holder_action, "field 'keyHolderAction'", TextView.class);
    target.viewLineConfigSwitch = Utils.findRequiredView(source, R.id.view_line_config_switch, "field 'viewLineConfigSwitch'");
  }

  @Override
  public void unbind() {
    VehicleDetailFragment target = this.target;
    // Throws on a second call, because the first unbind leaves target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fragment fields are cleared before the listeners are detached; the order does not matter for
    // correctness because the listeners are reached through this binding's own click fields.
    target.vin = null;
    target.licencePlate = null;
    target.customerOrgUnit = null;
    target.orgUnitLabel = null;
    target.camLayout = null;
    target.keyHolderLayout = null;
    target.camStatus = null;
    target.keyHolderStatus = null;
    target.vehicleName = null;
    target.fuelType = null;
    target.swipeRefreshLayout = null;
    target.switchConfigProgressView = null;
    target.switchConfigLayout = null;
    target.switchConfigImage = null;
    target.switchConfigStatus = null;
    target.switchConfigTitle = null;
    target.switchConfigButton = null;
    target.telematicsConnectionStatus = null;
    target.telematicsProgressOdometer = null;
    target.telematicsProgressFuel = null;
    target.telematicsRefreshButton = null;
    target.odometerValue = null;
    target.fuelLevelValue = null;
    target.telematicsContainer = null;
    target.switchTelematicsUnitSystem = null;
    target.camAction = null;
    target.keyHolderAction = null;
    target.viewLineConfigSwitch = null;

    // Each listener captures target, so all four are removed and their views released; none is
    // null-checked because the constructor always sets all four before returning.
    camLayoutClick.setOnClickListener(null);
    camLayoutClick = null;
    keyHolderLayoutClick.setOnClickListener(null);
    keyHolderLayoutClick = null;
    switchConfigButtonClick.setOnClickListener(null);
    switchConfigButtonClick = null;
    telematicsRefreshButtonClick.setOnClickListener(null);
    telematicsRefreshButtonClick = null;
  }
}
