package com.teldetec.sixsense.service.presenter;

import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.StatusErrorCodes;
import com.teldetec.sixsense.shared.model.account.LoginCredential;
import com.teldetec.sixsense.shared.model.account.LoginResponse;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * The Class LoginPresenter(Interface between activity and model for user login)
 */
public class LoginPresenter extends BasePresenter<LoginPresenter.LoginView> {

    /**
     * The User login subscription.
     */
    Subscription userLoginSubscription = Subscriptions.unsubscribed();

    /**
     * Login user(Performs the actual login operation with HTTP network call)
     *
     * @param loginCredential the login credential
     */
    private void loginUser(LoginCredential loginCredential) {
        // The request runs on the io scheduler and the callbacks run on the main thread.
        userLoginSubscription = ServiceApp.getUserspaceRepository().login(loginCredential).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<LoginResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (isViewAttached()) {
                            if (StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString().equalsIgnoreCase(throwable
                                    .getMessage())) {
                                getAttachedView().showInternetDisabledMessage();
                            } else {
                                try {
                                    // Either extraction may throw for an error without HTTP
                                    // details. Any exception there falls back to the general
                                    // message.
                                    String errorCode = StatusErrorCodes.getErrorSubCode(throwable);
                                    int httpStatusCode = StatusErrorCodes.getHttpErrorCode(throwable);
                                    getAttachedView().showLoginFailedMessage(httpStatusCode, errorCode);
                                } catch (Exception err) {
                                    getAttachedView().showAPIGeneralErrorMessage();
                                }
                            }
                        }
                    }

                    @Override
                    public void onNext(LoginResponse loginResponse) {
                        if (isViewAttached()) {
                            // Unsubscribes only while a view is attached.
                            userLoginSubscription.unsubscribe();
                            getAttachedView().onUserLoggedInSuccess();
                        }
                    }
                });
    }

    /**
     * Change the customer space.
     */
    public void changeCustomer() {
        ServiceApp.getRepository().getStorageInterface().changeCustomerSpace();
    }

    /**
     * Process login request.
     *
     * @param email_id the email id
     * @param password The Password of the user
     */
    public void processLoginRequest(String email_id, String password) {
        LoginCredential loginCredential = new LoginCredential();
        // Both values are trimmed before sending, and null arguments throw NullPointerException.
        // The email is stored before the request, so it is kept even if login fails.
        loginCredential.setEmail(email_id.trim());
        loginCredential.setPassword(password.trim());
        //Store the email id of the last login attempt
        ServiceApp.getRepository().getStorageInterface().storeEmailId(email_id.trim());
        loginUser(loginCredential);
    }

    /**
     * Check user input credentials is empty and update the UI.
     *
     * @param email_id The Email id of the user
     * @param password Of the user
     * @return true, if either credential is empty
     */
    public boolean validateEmptyCredentials(String email_id, String password) {
        // Requires an attached view, which is not checked here. Both flags are sent on every call
        // so each message is set or cleared. Input is not trimmed here, so whitespace-only values
        // pass this check.
        getAttachedView().showInvalidEmailMessage(email_id.isEmpty());
        getAttachedView().showInvalidPasswordMessage(password.isEmpty());
        return email_id.isEmpty() || password.isEmpty();
    }

    /**
     * The Interface LoginView(Interface between activity and presenter for login)
     */
    public interface LoginView extends BasePresenter.BaseView {

        /**
         * Show invalid email message.
         *
         * @param emailIdEmpty true if the email id is empty
         */
        void showInvalidEmailMessage(boolean emailIdEmpty);

        /**
         * Show invalid password message.
         *
         * @param passwordEmpty true if the password is empty
         */
        void showInvalidPasswordMessage(boolean passwordEmpty);

        /**
         * This method displays message when login fails and notifies the UI.
         *
         * @param httpErrorStatusCode  the error status code from the server
         * @param httpErrorStatusSubCode the error status sub code from the server
         */
        void showLoginFailedMessage(int httpErrorStatusCode, String httpErrorStatusSubCode);

        /**
         * Called once the user has successfully logged in.
         */
        void onUserLoggedInSuccess();
    }
}
