/*
 * Shows one of five About pages, chosen by an AboutUsView stored under ABOUT_DETAILS_VIEW in the
 * fragment arguments. onCreateView binds the views and passes that value to
 * populateAboutDetailsView, which sets the activity title and shows either the WebView or the
 * support container. The four web pages go through loadWebView, whose client hands followed links
 * to another app. populateSupportPage fills the support page from the repository's storage
 * interface, and its click listeners open a mail app or the dialer.
 */
package com.teldetec.sixsense.service.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;

import java.util.List;

public class AboutDetailFragment extends BaseFragment {

    @BindView(R.id.webview_description)
    WebView webView;

    @BindView(R.id.support_page_container)
    RelativeLayout supportPageContainer;

    @BindView(R.id.email_address)
    TextView emailAddress;

    @BindView(R.id.telephone_number_1)
    TextView hotLineNumberOne;

    @BindView(R.id.telephone_number_2)
    TextView hotLineNumberTwo;

    @BindView(R.id.telephone_1_details)
    TextView telephoneOneDetails;

    @BindView(R.id.telephone_2_details)
    TextView telephoneTwoDetails;

    @BindView(R.id.telephone_1)
    ImageView telephoneOneIcon;

    @BindView(R.id.telephone_2)
    ImageView telephoneTwoIcon;

    /**
     * Does nothing without an attached activity, since the title and one resource lookup need it.
     * Each web case hides the support container and shows the WebView, and the support case does
     * the reverse, so after a known view only one of the two is visible.
     */
    private void populateAboutDetailsView(AppConstants.AboutUsView aboutUsView) {
        if (getActivity() != null) {
            switch (aboutUsView) {
                case TERMS_VIEW:
                    getActivity().setTitle(R.string.terms_page);
                    supportPageContainer.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    loadWebView(AppConstants.TERMS_PAGE_URL);
                    break;
                case PRIVACY_POLICY_VIEW:
                    getActivity().setTitle(R.string.privacy_page);
                    supportPageContainer.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // Unlike the other pages, the privacy URL comes from a string resource rather
                    // than AppConstants.
                    loadWebView(getActivity().getResources().getString(R.string.privacy_policy));
                    break;
                case COMPANY_DETAILS_VIEW:
                    getActivity().setTitle(R.string.about_imprint_header);
                    supportPageContainer.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    loadWebView(AppConstants.IMPRINT_PAGE_URL);
                    break;
                case THIRD_PARTY_LICENSE_VIEW:
                    getActivity().setTitle(R.string.licence_page);
                    supportPageContainer.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    loadWebView(AppConstants.LICENSE_PAGE_URL);
                    break;
                case SUPPORT_VIEW:
                    getActivity().setTitle(R.string.support_page);
                    supportPageContainer.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    populateSupportPage();
                default:
                    //No implementation
            }
        }
    }


    final void loadWebView(String url) {
        // Any URL the page then navigates to goes out as ACTION_VIEW, so links open in another
        // app; returning true keeps the WebView from loading it itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(intent);
                return true;
            }
        });
        webView.loadUrl(url);
        // Enables pinch zoom while hiding the on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_us_details, container, false);
        // Binding must come first, because populateAboutDetailsView touches the bound views, which
        // are null before this call.
        ButterKnife.bind(this, view);

        if (getArguments() != null) {
            // get returns null when the key is absent, and a switch on a null enum throws
            // NullPointerException, so callers must set the key, as AboutFragment does.
            populateAboutDetailsView((AppConstants.AboutUsView) getArguments().get(AppConstants.ABOUT_DETAILS_VIEW));
        }
        return view;
    }

    final void openPhoneApp(String mobileNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in and places no call, so no
        // call permission is needed. A failure to start it, for example with no dialer installed,
        // is logged and ignored.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobileNumber));

        try {
            getActivity().startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error = " + e.getMessage());
        }
    }


    final void populateSupportPage() {
        final String contactEmailAddress = ServiceApp.getRepository().getStorageInterface().getSupportEmailAddress();
        final List<String> contactTelephoneNumbers = ServiceApp.getRepository().getStorageInterface().getSupportTelephoneNumbers();
        // The list must hold at least two entries, or get throws IndexOutOfBoundsException. An
        // empty string marks a number that should be hidden.
        final String hotLineNumberOneString = contactTelephoneNumbers.get(0);
        final String hotLineNumberTwoString = contactTelephoneNumbers.get(1);

        emailAddress.setPaintFlags(emailAddress.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        hotLineNumberOne.setPaintFlags(emailAddress.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        hotLineNumberTwo.setPaintFlags(emailAddress.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        emailAddress.setText(contactEmailAddress);

        // An empty number hides its text, its detail label and its icon together, leaving no
        // clickable empty row.
        if (!hotLineNumberOneString.isEmpty()) {
            hotLineNumberOne.setText(hotLineNumberOneString);
        } else {
            hotLineNumberOne.setVisibility(View.GONE);
            telephoneOneDetails.setVisibility(View.GONE);
            telephoneOneIcon.setVisibility(View.GONE);
        }

        if (!hotLineNumberTwoString.isEmpty()) {
            hotLineNumberTwo.setText(hotLineNumberTwoString);
        } else {
            hotLineNumberTwo.setVisibility(View.GONE);
            telephoneTwoDetails.setVisibility(View.GONE);
            telephoneTwoIcon.setVisibility(View.GONE);
        }

        emailAddress.setOnClickListener(v -> {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a mailto: URI targets only email apps. The address is captured
            // when the page is filled, not read again on click.
            emailIntent.setData(Uri.parse("mailto:" + contactEmailAddress));
            try {
                startActivity(emailIntent);
            } catch (Exception e) {
                Log.e(TAG, "Error = " + e.getMessage());
            }
        });

        hotLineNumberOne.setOnClickListener(v -> openPhoneApp(hotLineNumberOneString));

        hotLineNumberTwo.setOnClickListener(v -> openPhoneApp(hotLineNumberTwoString));
    }
}
