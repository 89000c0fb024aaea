/*
 * Connects CamConfiguredView's widget fields to the views of an inflated panel and later
 * disconnects them. The constructor fills every field from the source view. unbind clears them,
 * and after that this binding cannot be used again.
 */
package com.teldetec.sixsense.service.view;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldetec.sixsense.service.R;

public class CamConfiguredView_ViewBinding implements Unbinder {
  private CamConfiguredView target;

  /**
   * Each lookup fails through ButterKnife's Utils if source lacks the id or the view has another
   * type. The quoted text names the field in that failure.
   */
  @UiThread
  public CamConfiguredView_ViewBinding(CamConfiguredView target, View source) {
    this.target = target;

    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.vehicleControlLink = Utils.findRequiredViewAsType(source, R.id.vehicle_control_link, "field 'vehicleControlLink'", TextView.class);
    target.vehicleDetailsLink = Utils.findRequiredViewAsType(source, R.id.vehicle_details_link, "field 'vehicleDetailsLink'", TextView.class);
    target.finishProcessButton = Utils.findRequiredViewAsType(source, R.id.btn_finish, "field 'finishProcessButton'", Button.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.finish_installataion_message, "field 'message'", TextView.class);
    target.camDestroyMessage = Utils.findRequiredViewAsType(source, R.id.cam_destroy_message, "field 'camDestroyMessage'", TextView.class);
    target.removeButton = Utils.findRequiredViewAsType(source, R.id.btn_remove, "field 'removeButton'", Button.class);
    target.removeLink = Utils.findRequiredViewAsType(source, R.id.remove, "field 'removeLink'", TextView.class);
    target.maintenanceModeMessage = Utils.findRequiredViewAsType(source, R.id.maintenance_mode_message, "field 'maintenanceModeMessage'", TextView.class);
    target.vehicleCircularView = Utils.findRequiredViewAsType(source, R.id.vehicle_control_static_progress, "field 'vehicleCircularView'", ProgressBar.class);
    target.vehicleImageView = Utils.findRequiredViewAsType(source, R.id.vehicle_control_progress_image, "field 'vehicleImageView'", AppCompatImageView.class);
  }

  /**
   * Clearing target first makes a second unbind throw instead of repeating the work. Afterwards
   * every widget field is null, so the view's widget-touching methods must not run until it is
   * bound again.
   */
  @Override
  @CallSuper
  public void unbind() {
    CamConfiguredView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.vehicleControlLink = null;
    target.vehicleDetailsLink = null;
    target.finishProcessButton = null;
    target.message = null;
    target.camDestroyMessage = null;
    target.removeButton = null;
    target.removeLink = null;
    target.maintenanceModeMessage = null;
    target.vehicleCircularView = null;
    target.vehicleImageView = null;
  }
}
