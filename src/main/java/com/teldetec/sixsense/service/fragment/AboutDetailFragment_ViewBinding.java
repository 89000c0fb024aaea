/*
 * Connects AboutDetailFragment's bound fields to the views of its inflated layout and disconnects
 * them again; ButterKnife.bind in onCreateView creates it.
 */
package com.teldetec.sixsense.service.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldetec.sixsense.service.R;

public class AboutDetailFragment_ViewBinding implements Unbinder {
  private AboutDetailFragment target;

  @UiThread
  public AboutDetailFragment_ViewBinding(AboutDetailFragment target, View source) {
    this.target = target;

    // Each lookup searches source by id and casts to the field's type. A missing view fails here
    // with a message naming the field, so layout ids and fields must stay in step.
    target.webView = Utils.findRequiredViewAsType(source, R.id.webview_description, "field 'webView'", WebView.class);
    target.supportPageContainer = Utils.findRequiredViewAsType(source, R.id.support_page_container, "field 'supportPageContainer'", RelativeLayout.class);
    target.emailAddress = Utils.findRequiredViewAsType(source, R.id.email_address, "field 'emailAddress'", TextView.class);
    target.hotLineNumberOne = Utils.findRequiredViewAsType(source, R.id.telephone_number_1, "field 'hotLineNumberOne'", TextView.class);
    target.hotLineNumberTwo = Utils.findRequiredViewAsType(source, R.id.telephone_number_2, "field 'hotLineNumberTwo'", TextView.class);
    target.telephoneOneDetails = Utils.findRequiredViewAsType(source, R.id.telephone_1_details, "field 'telephoneOneDetails'", TextView.class);
    target.telephoneTwoDetails = Utils.findRequiredViewAsType(source, R.id.telephone_2_details, "field 'telephoneTwoDetails'", TextView.class);
    target.telephoneOneIcon = Utils.findRequiredViewAsType(source, R.id.telephone_1, "field 'telephoneOneIcon'", ImageView.class);
    target.telephoneTwoIcon = Utils.findRequiredViewAsType(source, R.id.telephone_2, "field 'telephoneTwoIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AboutDetailFragment target = this.target;
    // Clearing target first makes a second unbind fail fast instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the fragment's references to the old views, so they must not be
    // used after unbind.
    target.webView = null;
    target.supportPageContainer = null;
    target.emailAddress = null;
    target.hotLineNumberOne = null;
    target.hotLineNumberTwo = null;
    target.telephoneOneDetails = null;
    target.telephoneTwoDetails = null;
    target.telephoneOneIcon = null;
    target.telephoneTwoIcon = null;
  }
}
