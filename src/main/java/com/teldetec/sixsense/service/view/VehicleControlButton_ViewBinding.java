/*
 * Connects a VehicleControlButton to the child views of its inflated layout and later disconnects
 * them. The constructor looks up four views by id and stores them in the button's package-visible
 * fields. unbind() nulls those fields and the stored target, so each binding can be cleared only
 * once.
 */
package com.teldetec.sixsense.service.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.teldetec.sixsense.service.R;

/**
 * Butter knife View binding for {@link VehicleControlButton}.
 */
public final class VehicleControlButton_ViewBinding implements Unbinder {
  private VehicleControlButton target;

  @UiThread
  public VehicleControlButton_ViewBinding(VehicleControlButton target) {
    // Uses the button itself as the root to search, which matches init() inflating the layout into
    // the button.
    this(target, target);
  }

  @UiThread
  public VehicleControlButton_ViewBinding(VehicleControlButton target, View source) {
    this.target = target;

    // Each lookup throws, naming the quoted field, if the id is missing or the view has another
    // type, so a layout change fails here instead of as a later null.
    target.controlButtonContainer = Utils.findRequiredViewAsType(source, R.id.control_button_container, "field 'controlButtonContainer'", LinearLayout.class);
    target.controlButtonText = Utils.findRequiredViewAsType(source, R.id.control_button_text, "field 'controlButtonText'", TextView.class);
    target.controlButtonIcon = Utils.findRequiredViewAsType(source, R.id.control_button_icon, "field 'controlButtonIcon'", AppCompatImageView.class);
    target.controlButtonProgress = Utils.findRequiredViewAsType(source, R.id.control_button_progress, "field 'controlButtonProgress'", CircularProgressView.class);
  }

  @Override
  public void unbind() {
    VehicleControlButton target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.controlButtonContainer = null;
    target.controlButtonText = null;
    target.controlButtonIcon = null;
    target.controlButtonProgress = null;
  }
}
