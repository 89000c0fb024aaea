/*
 * Connects the two clickable views of the customer-scan layout to AuthenticationFragment's
 * handlers. No fragment fields are assigned, so the binder only keeps the views to detach their
 * listeners in unbind, which may run once.
 */
package com.teldetec.sixsense.service.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.teldetec.sixsense.service.R;

public class AuthenticationFragment_ViewBinding implements Unbinder {
  private AuthenticationFragment target;

  private View scanCustomerLinkClick;

  private View scanCustomerClick;

  @UiThread
  public AuthenticationFragment_ViewBinding(final AuthenticationFragment target, View source) {
    this.target = target;

    View view;
    // Throws IllegalStateException naming the handler method if the layout has no
    // scan_customer_link view.
    view = Utils.findRequiredView(source, R.id.scan_customer_link, "method 'onCustomerQrCodeHelpClick'");
    scanCustomerLinkClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCustomerQrCodeHelpClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.scan_customer, "method 'onScanCustomerClick'");
    scanCustomerClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScanCustomerClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind fails here, before the stored views, already null, would be dereferenced.
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    scanCustomerLinkClick.setOnClickListener(null);
    scanCustomerLinkClick = null;
    scanCustomerClick.setOnClickListener(null);
    scanCustomerClick = null;
  }
}
