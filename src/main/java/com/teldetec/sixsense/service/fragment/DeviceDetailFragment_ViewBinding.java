/*
 * Binds DeviceDetailFragment's containers, buttons, progress bar and text views from its layout
 * and routes the scan-device and manual-entry buttons to its handlers. The constructor fills the
 * fragment's fields and keeps both buttons so unbind can detach their listeners. unbind may run
 * once: it clears every bound field, then removes the two click listeners, and a second call
 * throws. The class is final, so no subclass can add to the binding.
 */
package com.teldetec.sixsense.service.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.teldetec.sixsense.service.R;

public final class DeviceDetailFragment_ViewBinding implements Unbinder {
  private DeviceDetailFragment target;

  private View scanHardwareButtonClick;

  private View manualEntryClick;

  @UiThread
  public DeviceDetailFragment_ViewBinding(final DeviceDetailFragment target, View source) {
    this.target = target;

    View view;
    // Throws IllegalStateException naming the field if the layout has no top_container view or it
    // is not a LinearLayout.
    target.mainContainer = Utils.findRequiredViewAsType(source, R.id.top_container, "field 'mainContainer'", LinearLayout.class);
    target.pairContainer = Utils.findRequiredViewAsType(source, R.id.hardware_pair_container, "field 'pairContainer'", LinearLayout.class);
    // The scan button is both a field and a click target, so it is found once and then cast to
    // Button.
    view = Utils.findRequiredView(source, R.id.scan_device, "field 'scanHardwareButton' and method 'onScanDeviceClicked'");
    target.scanHardwareButton = Utils.castView(view, R.id.scan_device, "field 'scanHardwareButton'", Button.class);
    scanHardwareButtonClick = view;
    // DebouncingOnClickListener drops a click that arrives while an earlier debounced click is
    // still being handled, so a double tap starts one scan.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScanDeviceClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.enter_code_manually, "field 'manualEntry' and method 'onManualCodeEntryClick'");
    target.manualEntry = Utils.castView(view, R.id.enter_code_manually, "field 'manualEntry'", Button.class);
    manualEntryClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onManualCodeEntryClick();
      }
    });
    // The remaining views are display-only and need no listener, so they are not kept for unbind.
    target.pairProgress = Utils.findRequiredViewAsType(source, R.id.progress_pair, "field 'pairProgress'", ProgressBar.class);
    target.verificationScreenTitle = Utils.findRequiredViewAsType(source, R.id.verification_title, "field 'verificationScreenTitle'", TextView.class);
    target.verificationModuleMessage = Utils.findRequiredViewAsType(source, R.id.verification_module_msg, "field 'verificationModuleMessage'", TextView.class);
    target.camHelpMessage = Utils.findRequiredViewAsType(source, R.id.cam_verification_help, "field 'camHelpMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    DeviceDetailFragment target = this.target;
    // The local copy is taken so target can be nulled first, making a repeated call fail here
    // before the views are touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainContainer = null;
    target.pairContainer = null;
    target.scanHardwareButton = null;
    target.manualEntry = null;
    target.pairProgress = null;
    target.verificationScreenTitle = null;
    target.verificationModuleMessage = null;
    target.camHelpMessage = null;

    // Listeners are removed after the fields are cleared; both stored views are still non-null
    // because this point is reached only on the first unbind.
    scanHardwareButtonClick.setOnClickListener(null);
    scanHardwareButtonClick = null;
    manualEntryClick.setOnClickListener(null);
    manualEntryClick = null;
  }
}
