/*
 * Binds the About screen's views to an AboutFragment and routes their clicks to its handler
 * methods. The constructor looks up each view by id in the inflated layout, stores it in the
 * fragment's field and keeps the clickable ones so their listeners can be removed later. unbind
 * must be called at most once after construction: it clears the fragment's fields and detaches
 * every click listener, and a second call throws.
 */
package com.teldetec.sixsense.service.fragment;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.teldetec.sixsense.service.R;

/**
 * Holds the bound fragment until unbind, which uses a null target to detect a repeated call.
 */
public class AboutFragment_ViewBinding implements Unbinder {
  private AboutFragment target;

  /**
   * Kept only so unbind can remove the click listener; the fragment's own supportLayout field is
   * nulled separately.
   */
  private View supportLayoutClick;

  private View termsLayoutClick;

  private View privacyLayoutClick;

  private View licenceLayoutClick;

  private View companyDetailsLayoutClick;

  @UiThread
  public AboutFragment_ViewBinding(final AboutFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException, naming the field, if the layout lacks
    // this id or the view is not a TextView, so a layout edit that drops it fails at bind time
    // rather than later.
    target.version = Utils.findRequiredViewAsType(source, R.id.version, "field 'version'", TextView.class);
    // The same view serves as both a field and a click target, so it is found once and then cast;
    // the description string names both uses for the error message.
    view = Utils.findRequiredView(source, R.id.support_container, "field 'supportLayout' and method 'onSupportDetailsClicked'");
    target.supportLayout = Utils.castView(view, R.id.support_container, "field 'supportLayout'", RelativeLayout.class);
    supportLayoutClick = view;
    // DebouncingOnClickListener drops a click that arrives while an earlier debounced click is
    // still being handled, so a fast double tap opens the support details only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSupportDetailsClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.terms_container, "field 'termsLayout' and method 'onTermsClicked'");
    target.termsLayout = Utils.castView(view, R.id.terms_container, "field 'termsLayout'", RelativeLayout.class);
    termsLayoutClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTermsClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.privacy_container, "field 'privacyLayout' and method 'onPrivacyPolicyClicked'");
    target.privacyLayout = Utils.castView(view, R.id.privacy_container, "field 'privacyLayout'", RelativeLayout.class);
    privacyLayoutClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrivacyPolicyClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.license_container, "field 'licenceLayout' and method 'onLicenseClicked'");
    target.licenceLayout = Utils.castView(view, R.id.license_container, "field 'licenceLayout'", RelativeLayout.class);
    licenceLayoutClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLicenseClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.company_details_container, "field 'companyDetailsLayout' and method 'onCompanyDetailsClicked'");
    target.companyDetailsLayout = Utils.castView(view, R.id.company_details_container, "field 'companyDetailsLayout'", RelativeLayout.class);
    companyDetailsLayoutClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompanyDetailsClicked();
      }
    });
    // The title is bound last but has no click handler, so it is not kept for unbind.
    target.appTitle = Utils.findRequiredViewAsType(source, R.id.service_app_title, "field 'appTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AboutFragment target = this.target;
    // The local copy is taken first so target can be nulled before the fields are cleared, making
    // any later call fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.version = null;
    target.supportLayout = null;
    target.termsLayout = null;
    target.privacyLayout = null;
    target.licenceLayout = null;
    target.companyDetailsLayout = null;
    target.appTitle = null;

    // Removing each listener matters because the anonymous listeners hold the fragment; leaving
    // them on a surviving view would keep the fragment reachable.
    supportLayoutClick.setOnClickListener(null);
    supportLayoutClick = null;
    termsLayoutClick.setOnClickListener(null);
    termsLayoutClick = null;
    privacyLayoutClick.setOnClickListener(null);
    privacyLayoutClick = null;
    licenceLayoutClick.setOnClickListener(null);
    licenceLayoutClick = null;
    companyDetailsLayoutClick.setOnClickListener(null);
    companyDetailsLayoutClick = null;
  }
}
