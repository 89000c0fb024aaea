/*
 * Connects DeviceRemovalFragment's annotated fields and click handlers to the views of an inflated
 * layout, and undoes this on unbind. The constructor looks up each required view by id, stores it
 * in the target's field, and installs debouncing click listeners that call the fragment's handler
 * methods. It keeps the clickable views so unbind can remove those listeners later. Unbinding
 * works once: a second call throws because target has already been cleared.
 */
package com.teldetec.sixsense.service.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.teldetec.sixsense.service.R;

public final class DeviceRemovalFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the bindings as cleared.
   */
  private DeviceRemovalFragment target;

  /**
   * Kept only so unbind can detach the listener from this view.
   */
  private View confirmClick;

  private View cancelClick;

  private View contactCustomerSupportClick;

  @UiThread
  public DeviceRemovalFragment_ViewBinding(final DeviceRemovalFragment target, View source) {
    this.target = target;

    View view;
    // The description string names the field in the error raised when the view is missing or has a
    // different type.
    target.removalTitle = Utils.findRequiredViewAsType(source, R.id.removal_title, "field 'removalTitle'", TextView.class);
    target.removalMessage = Utils.findRequiredViewAsType(source, R.id.removal_message, "field 'removalMessage'", TextView.class);
    target.removalImage = Utils.findRequiredViewAsType(source, R.id.removal_image, "field 'removalImage'", ImageView.class);
    // Looked up once and then used both as the confirm field and as the click source for
    // onConfirmRemovalClick.
    view = Utils.findRequiredView(source, R.id.confirm, "field 'confirm' and method 'onConfirmRemovalClick'");
    target.confirm = Utils.castView(view, R.id.confirm, "field 'confirm'", Button.class);
    confirmClick = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // quick double tap does not start two confirmations.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onConfirmRemovalClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel, "field 'cancel' and method 'onCancelRemovalClick'");
    target.cancel = Utils.castView(view, R.id.cancel, "field 'cancel'", Button.class);
    cancelClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCancelRemovalClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.contact_customer_support, "field 'contactCustomerSupport' and method 'onContactCustomerLinkClick'");
    target.contactCustomerSupport = Utils.castView(view, R.id.contact_customer_support, "field 'contactCustomerSupport'", TextView.class);
    contactCustomerSupportClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onContactCustomerLinkClick();
      }
    });
  }

  @Override
  public void unbind() {
    DeviceRemovalFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before any other work, so a repeated unbind fails at the guard above instead of
    // nulling fields twice.
    this.target = null;

    target.removalTitle = null;
    target.removalMessage = null;
    target.removalImage = null;
    target.confirm = null;
    target.cancel = null;
    target.contactCustomerSupport = null;

    // Removing the listeners stops the views from holding references to the fragment through the
    // anonymous classes.
    confirmClick.setOnClickListener(null);
    confirmClick = null;
    cancelClick.setOnClickListener(null);
    cancelClick = null;
    contactCustomerSupportClick.setOnClickListener(null);
    contactCustomerSupportClick = null;
  }
}
