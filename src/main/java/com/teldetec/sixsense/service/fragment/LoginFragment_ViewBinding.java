/*
 * Binds the login layout's views into a LoginFragment and routes taps on five views to the
 * fragment's handler methods. The constructor looks up each view in the given root, assigns most
 * of them to the fragment's fields and installs debouncing click listeners. It keeps the clickable
 * views in its own fields. unbind reverses this exactly once: it nulls the fragment's fields,
 * detaches the listeners and drops its own references, so neither side keeps the other's views
 * reachable.
 */
package com.teldetec.sixsense.service.fragment;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatCheckBox;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.teldetec.sixsense.service.R;

public class LoginFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by the first unbind; that null is how a repeated unbind is
   * detected.
   */
  private LoginFragment target;

  /**
   * Views that carry the listeners installed in the constructor, kept only so unbind can remove
   * them; each is the same instance as the matching fragment field, except the credentials
   * container, which has no fragment field.
   */
  private View changeCustomerClick;
  private View loginButtonClick;
  private View credentialsUnknownContainerClick;
  private View termsPageLinkClick;
  private View dataPrivacyPolicyPageLinkClick;
  @UiThread
  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup throws, with the quoted description in its message, if the id is absent
    // from source or the view is not of the given class, so a layout change that drops or retypes
    // a view fails at bind time rather than as a later null field.
    target.emailInputLayout = Utils.findRequiredViewAsType(source, R.id.login_email_txt, "field 'emailInputLayout'", TextInputLayout.class);
    target.passwordInputLayout = Utils.findRequiredViewAsType(source, R.id.etPasswordLayout, "field 'passwordInputLayout'", TextInputLayout.class);
    target.emailInput = Utils.findRequiredViewAsType(source, R.id.user, "field 'emailInput'", AutoCompleteTextView.class);
    target.passwordInput = Utils.findRequiredViewAsType(source, R.id.password, "field 'passwordInput'", EditText.class);
    // Looked up untyped first so one instance can be both cast into the field and given the
    // listener; the description names both uses so a failure points at either.
    view = Utils.findRequiredView(source, R.id.change_customer, "field 'changeCustomer' and method 'onChangeCustomerClick'");
    target.changeCustomer = Utils.castView(view, R.id.change_customer, "field 'changeCustomer'", Button.class);
    changeCustomerClick = view;
    // The debouncing wrapper filters rapid repeated taps before forwarding to the fragment, so a
    // quick double tap does not normally run onChangeCustomerClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeCustomerClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.login, "field 'loginButton' and method 'onLoginClick'");
    target.loginButton = Utils.castView(view, R.id.login, "field 'loginButton'", Button.class);
    loginButtonClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginClick();
      }
    });
    target.appTitle = Utils.findRequiredViewAsType(source, R.id.title_app, "field 'appTitle'", TextView.class);
    target.customerTitle = Utils.findRequiredViewAsType(source, R.id.title_customer, "field 'customerTitle'", TextView.class);
    target.termsAcceptCheckBox = Utils.findRequiredViewAsType(source, R.id.terms_accept_toggle, "field 'termsAcceptCheckBox'", AppCompatCheckBox.class);
    target.privacyPolicyAcceptCheckBox = Utils.findRequiredViewAsType(source, R.id.privacy_accept_toggle, "field 'privacyPolicyAcceptCheckBox'", AppCompatCheckBox.class);
    view = Utils.findRequiredView(source, R.id.terms, "field 'termsPageLink' and method 'onTermsLinkClick'");
    target.termsPageLink = Utils.castView(view, R.id.terms, "field 'termsPageLink'", TextView.class);
    termsPageLinkClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTermsLinkClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.data_privacy_policy, "field 'dataPrivacyPolicyPageLink' and method 'onDataPrivacyPolicyLinkClick'");
    target.dataPrivacyPolicyPageLink = Utils.castView(view, R.id.data_privacy_policy, "field 'dataPrivacyPolicyPageLink'", TextView.class);
    dataPrivacyPolicyPageLinkClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDataPrivacyPolicyLinkClick();
      }
    });
    // Only a listener is bound here: the container is never stored on the fragment, which is why
    // it appears among the click fields but not in unbind's list of fragment fields.
    view = Utils.findRequiredView(source, R.id.credentials_unknown_container, "method 'onCredentialsUnknownLinkClick'");
    credentialsUnknownContainerClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCredentialsUnknownLinkClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginFragment target = this.target;
    // After the first unbind target is null, so a second call throws instead of silently repeating
    // the cleanup.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emailInputLayout = null;
    target.passwordInputLayout = null;
    target.emailInput = null;
    target.passwordInput = null;
    target.changeCustomer = null;
    target.loginButton = null;
    target.appTitle = null;
    target.customerTitle = null;
    target.termsAcceptCheckBox = null;
    target.privacyPolicyAcceptCheckBox = null;
    target.termsPageLink = null;
    target.dataPrivacyPolicyPageLink = null;

    // Each anonymous listener captures target, so leaving it on the view would keep the fragment
    // reachable from the layout. These fields are used without null checks because the constructor
    // sets all five before it returns.
    changeCustomerClick.setOnClickListener(null);
    changeCustomerClick = null;
    loginButtonClick.setOnClickListener(null);
    loginButtonClick = null;
    termsPageLinkClick.setOnClickListener(null);
    termsPageLinkClick = null;
    dataPrivacyPolicyPageLinkClick.setOnClickListener(null);
    dataPrivacyPolicyPageLinkClick = null;
    credentialsUnknownContainerClick.setOnClickListener(null);
    credentialsUnknownContainerClick = null;
  }
}
