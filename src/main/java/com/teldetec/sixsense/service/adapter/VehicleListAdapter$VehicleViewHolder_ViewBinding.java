/*
 * Wires a VehicleViewHolder's six TextView fields to the child views of one inflated row and later
 * clears them. The constructor looks up each view by resource id inside source and casts it to
 * TextView. unbind drops the holder reference and nulls every field, so each binding can be
 * cleared only once.
 */
package com.teldetec.sixsense.service.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldetec.sixsense.service.R;

public class VehicleListAdapter$VehicleViewHolder_ViewBinding implements Unbinder {
  private VehicleListAdapter.VehicleViewHolder target;

  /**
   * findRequiredViewAsType fails with an exception when an id is absent from source or the view is
   * not a TextView; the quoted string names the field in that error.
   */
  @UiThread
  public VehicleListAdapter$VehicleViewHolder_ViewBinding(VehicleListAdapter.VehicleViewHolder target,
      View source) {
    this.target = target;

    target.licencePlate = Utils.findRequiredViewAsType(source, R.id.licence_plate, "field 'licencePlate'", TextView.class);
    target.camStatus = Utils.findRequiredViewAsType(source, R.id.cam_status, "field 'camStatus'", TextView.class);
    target.keyHolderStatus = Utils.findRequiredViewAsType(source, R.id.key_holder_status, "field 'keyHolderStatus'", TextView.class);
    target.modelName = Utils.findRequiredViewAsType(source, R.id.vehicle_name, "field 'modelName'", TextView.class);
    target.customerOrgUnit = Utils.findRequiredViewAsType(source, R.id.customer_org_unit, "field 'customerOrgUnit'", TextView.class);
    target.orgUnitLabel = Utils.findRequiredViewAsType(source, R.id.org_unit_label, "field 'orgUnitLabel'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VehicleListAdapter.VehicleViewHolder target = this.target;
    // A second unbind call finds target already null and throws here instead of nulling the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the holder from keeping references to the row's views.
    target.licencePlate = null;
    target.camStatus = null;
    target.keyHolderStatus = null;
    target.modelName = null;
    target.customerOrgUnit = null;
    target.orgUnitLabel = null;
  }
}
