/*
 * Login screen where the user enters email and password and must accept both the terms and the
 * privacy policy. A presenter performs the login and reports back through the LoginView callbacks.
 * onCreate builds the presenter, registers this fragment as its view and enables the options menu.
 * onCreateView binds the views, sets the titles, shows the stored customer name and offers stored
 * email ids as suggestions. The login click validates through the presenter, checks both boxes,
 * then shows a loading screen and sends the request. The result callbacks hide that screen and
 * either hand over to MainActivity or show an error. Links open AboutDetailFragment pages, and
 * changing the customer clears the back stack and shows AuthenticationFragment.
 */
package com.teldetec.sixsense.service.fragment;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.activity.MainActivity;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.presenter.LoginPresenter;
import com.teldetec.sixsense.service.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends BaseFragment implements LoginPresenter.LoginView {

    @BindView(R.id.title_app)
    TextView appTitle;

    @BindView(R.id.title_customer)
    TextView customerTitle;

    @BindView(R.id.login_email_txt)
    TextInputLayout emailInputLayout;

    @BindView(R.id.etPasswordLayout)
    TextInputLayout passwordInputLayout;

    @BindView(R.id.user)
    AutoCompleteTextView emailInput;

    @BindView(R.id.password)
    EditText passwordInput;

    @BindView(R.id.terms_accept_toggle)
    AppCompatCheckBox termsAcceptCheckBox;

    @BindView(R.id.privacy_accept_toggle)
    AppCompatCheckBox privacyPolicyAcceptCheckBox;

    @BindView(R.id.login)
    Button loginButton;

    @BindView(R.id.change_customer)
    Button changeCustomer;

    @BindView(R.id.data_privacy_policy)
    TextView dataPrivacyPolicyPageLink;

    @BindView(R.id.terms)
    TextView termsPageLink;

    /**
     * Created in onCreate and registered as this fragment's view before any input can reach it.
     */
    LoginPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new LoginPresenter();
        presenter.setView(this);
        // Needed for the framework to call onCreateOptionsMenu and route menu taps to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.about_us, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.bind(this, view);
        if (getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.login_title));
            // With ADJUST_PAN the window pans to keep the focused field visible instead of
            // resizing the layout.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
        String customerName = ServiceApp.getRepository().getStorageInterface().getCustomerName();
        appTitle.setText(getResources().getString(R.string.login_title));
        customerTitle.setText(customerName);
        // The stored email ids are copied into a new list that backs the suggestion adapter.
        List<String> list = new ArrayList<>();
        list.addAll(ServiceApp.getRepository().getStorageInterface().getEmailIds());
        // The adapter is only attached when stored ids exist. AutoCompleteTextView treats a
        // threshold of 0 as 1, so suggestions appear after the first typed character.
        if (!ServiceApp.getRepository().getStorageInterface().getEmailIds().isEmpty()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, list);
            emailInput.setAdapter(adapter);
            emailInput.setThreshold(0);
        }
        ViewUtils.setupUI(view, getActivity());
        return view;
    }

    /**
     * Invoked when user taps on the link for unknown login credentials; offers to open the support page
     *
     */
    @OnClick(R.id.credentials_unknown_container)
    void onCredentialsUnknownLinkClick() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setTitle(R.string.login_unknown_dialog_title)
                    .setMessage(R.string.login_unknown_dialog_message)
                    .setPositiveButton(R.string.contact_support, (dialog, selection) -> {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(AppConstants.ABOUT_DETAILS_VIEW, AppConstants.AboutUsView.SUPPORT_VIEW);
                        ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(),
                                AboutDetailFragment.class.getName(), R.id.container, false, bundle, false);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Performs login operation on tapping log in
     */
    @OnClick(R.id.login)
    void onLoginClick() {
        // The keyboard is hidden first so it does not cover the toast or loading screen that may
        // follow.
        setKeyboardHidden(true);
        // The email is trimmed but the password is not, so leading or trailing spaces stay part of
        // the password.
        String emailAddress = emailInput.getText().toString().trim();
        String userPassword = passwordInput.getText().toString();
        // The checkboxes are only checked when validateEmptyCredentials returns false; otherwise
        // the click ends here.
        if (!presenter.validateEmptyCredentials(emailAddress, userPassword)) {
            int message;
            // The four checkbox states choose the outcome: terms only gives the privacy error,
            // privacy only gives the terms error, neither gives the combined error, and both start
            // the login.
            if (termsAcceptCheckBox.isChecked() && !privacyPolicyAcceptCheckBox.isChecked()) {
                message = R.string.privacy_policy_not_accepted_error;
            } else if (!termsAcceptCheckBox.isChecked() && privacyPolicyAcceptCheckBox.isChecked()) {
                message = R.string.terms_not_accepted_error;
            } else if (!termsAcceptCheckBox.isChecked() && !privacyPolicyAcceptCheckBox.isChecked()) {
                message = R.string.terms_privacy_policy_not_accepted_error;
            } else if (termsAcceptCheckBox.isChecked() && privacyPolicyAcceptCheckBox.isChecked()) {
                // The loading screen shown here is hidden by onUserLoggedInSuccess,
                // showLoginFailedMessage, or an invalid-field callback called with true.
                showLoadingScreen();
                presenter.processLoginRequest(emailAddress, userPassword);
                return;
            } else {
                return;
            }
            // Only the three error branches reach this toast.
            showToastMessage(message);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.about == item.getItemId()) {
            if (getActivity() != null) {
                // Adding the transaction to the back stack lets the back button return to the
                // login screen.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new AboutFragment()).
                        addToBackStack(null).
                        commit();
            }
            // Returning true marks the About item as handled; other items go to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserLoggedInSuccess() {
        hideLoadingScreen();
        // Hands control to the host activity, which this cast expects to be a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.onUserLoggedInAction();
        }
    }

    @Override
    public void showInvalidEmailMessage(boolean show) {
        if (getActivity() != null) {
            if (show) {
                hideLoadingScreen();
                // Passing false only disables the error on the layout, which removes its error
                // text.
                emailInputLayout.setErrorEnabled(true);
                emailInputLayout.setError(getString(R.string.login_email_invalid));
            } else {
                emailInputLayout.setErrorEnabled(false);
            }
        }
    }

    @Override
    public void showInvalidPasswordMessage(boolean show) {
        if (getActivity() != null) {
            if (show) {
                hideLoadingScreen();
                passwordInputLayout.setErrorEnabled(true);
                passwordInputLayout.setError(getString(R.string.login_pwd_empty));
            } else {
                passwordInputLayout.setErrorEnabled(false);
            }
        }
    }

    @Override
    public void showLoginFailedMessage(int responseCode, String message) {
        if (getActivity() != null) {
            hideLoadingScreen();
            String text = getActivity().getResources().getString(R.string.general_error_message);
            // Only 401 and 403 get the credentials message; any other code, including 0, gets the
            // general error text.
            if (responseCode == HTTP_UNAUTHORIZED || responseCode == HTTP_FORBIDDEN) {
                text = getActivity().getResources().getString(R.string.login_error_cle_001);
            }
            ViewUtils.showToast(getActivity(), text, AppConstants.TOAST_LENGTH_EXTRA_LONG);
        }
    }

    /**
     * Called when Change Customer button is tapped.
     */
    @OnClick(R.id.change_customer)
    public void onChangeCustomerClick() {
        showChangeCustomerDialog();
    }

    private void showChangeCustomerDialog() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setMessage(R.string.change_customer_message)
                    .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                        // The presenter handles the customer change first, then the keyboard is
                        // hidden before the authentication screen replaces everything.
                        presenter.changeCustomer();
                        setKeyboardHidden(true);
                        showAuthenticationScreen();
                    })
                    .setNegativeButton(R.string.not_now, null)
                    .show();
        }
    }

    /**
     * Invoked when user taps on the link to the data privacy policy
     *
     */
    @OnClick(R.id.data_privacy_policy)
    void onDataPrivacyPolicyLinkClick() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(AppConstants.ABOUT_DETAILS_VIEW, AppConstants.AboutUsView.PRIVACY_POLICY_VIEW);
            ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(),
                    AboutDetailFragment.class.getName(), R.id.container, false, bundle, false);
        }
    }

    /**
     * Invoked when user taps on the link to the terms of use
     *
     */
    @OnClick(R.id.terms)
    void onTermsLinkClick() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(AppConstants.ABOUT_DETAILS_VIEW, AppConstants.AboutUsView.TERMS_VIEW);
            ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(),
                    AboutDetailFragment.class.getName(), R.id.container, false, bundle, false);
        }
    }

    /**
     * Clears the back stack and launches AuthenticationFragment
     */
    final void showAuthenticationScreen() {
        if (getActivity() != null) {
            // Popping with a null name and the inclusive flag removes every back-stack entry, so
            // back cannot return to login afterwards.
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(),
                    AuthenticationFragment.class.getName(), R.id.container, false, null, false);
        }
    }
}
