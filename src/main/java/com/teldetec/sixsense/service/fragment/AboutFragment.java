/*
 * Shows the About menu: app title, version and five entries. Each entry's click opens
 * AboutDetailFragment in R.id.container with the matching AboutUsView. The choice travels as a
 * serializable Bundle argument under ABOUT_DETAILS_VIEW, which AboutDetailFragment reads in its
 * own onCreateView.
 */
package com.teldetec.sixsense.service.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.teldetec.sixsense.service.BuildConfig;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.utils.ViewUtils;

public class AboutFragment extends BaseFragment {

    @BindView(R.id.version)
    TextView version;

    @BindView(R.id.service_app_title)
    TextView appTitle;

    @BindView(R.id.terms_container)
    RelativeLayout termsLayout;

    @BindView(R.id.privacy_container)
    RelativeLayout privacyLayout;

    @BindView(R.id.company_details_container)
    RelativeLayout companyDetailsLayout;

    @BindView(R.id.license_container)
    RelativeLayout licenceLayout;

    @BindView(R.id.support_container)
    RelativeLayout supportLayout;

    /**
     * Skips the transition when no activity is attached, since its fragment manager is needed.
     */
    private void openAboutDetailFragment(AppConstants.AboutUsView aboutUsView) {
        if (getActivity() != null) {
            final Bundle args = new Bundle();
            // Stored as Serializable because AboutDetailFragment reads it with get and casts it
            // back to AboutUsView, so key and type must stay in step.
            args.putSerializable(AppConstants.ABOUT_DETAILS_VIEW, aboutUsView);

            ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(), AboutDetailFragment.class.getName(), R.id.container, false, args, false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        ButterKnife.bind(this, view);

        if (getActivity() != null) {
            // The title is the stored customer name and the login_title text on two lines; for a
            // customer name N it shows N, then login_title on the next line.
            final String appTitleString = ServiceApp.getRepository().getStorageInterface().getCustomerName()
                    + "\n" + getActivity().getResources().getString(R.string.login_title);

            appTitle.setText(appTitleString);
            getActivity().setTitle(R.string.about);
            // The version resource is a format string filled with BuildConfig.VERSION_NAME.
            version.setText(getString(R.string.version, BuildConfig.VERSION_NAME));
        }
        return view;
    }

    /**
     * Each handler is bound by ButterKnife to its container id and differs only in the AboutUsView
     * it passes.
     */
    @OnClick(R.id.company_details_container)
    public void onCompanyDetailsClicked() {
        openAboutDetailFragment(AppConstants.AboutUsView.COMPANY_DETAILS_VIEW);
    }

    @OnClick(R.id.license_container)
    public void onLicenseClicked() {
        openAboutDetailFragment(AppConstants.AboutUsView.THIRD_PARTY_LICENSE_VIEW);
    }

    @OnClick(R.id.privacy_container)
    public void onPrivacyPolicyClicked() {
        openAboutDetailFragment(AppConstants.AboutUsView.PRIVACY_POLICY_VIEW);
    }

    @OnClick(R.id.support_container)
    public void onSupportDetailsClicked() {
        openAboutDetailFragment(AppConstants.AboutUsView.SUPPORT_VIEW);
    }

    @OnClick(R.id.terms_container)
    public void onTermsClicked() {
        openAboutDetailFragment(AppConstants.AboutUsView.TERMS_VIEW);
    }
}
