/*
 * Base fragment that gives subclasses shared user feedback: a single toast, a single blocking
 * progress dialog, keyboard control and handlers for the presenter's network and general API
 * errors. Each helper checks getActivity() first and does nothing when the fragment is detached.
 * The progress dialog is shared state across showLoadingScreen, hideLoadingScreen and onPause, and
 * the error handlers close it before showing their message.
 */
package com.teldetec.sixsense.service.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.constants.StatusErrorCodes;
import com.teldetec.sixsense.service.presenter.BasePresenter;
import com.teldetec.sixsense.service.utils.DeviceUtils;
import com.teldetec.sixsense.service.utils.ViewUtils;

public class BaseFragment extends Fragment implements BasePresenter.BaseView {
    public static final String TAG = BaseFragment.class.getSimpleName();

    static {
        // Runs once when the class loads, letting vector drawables be used from resources on older
        // platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    protected ProgressDialog progressDialog;
    /**
     * Holds the last toast shown so a new message can cancel it instead of queueing behind it.
     */
    protected Toast toast;
    protected String title = "";

    public void cancelToast(){
        if(toast != null){
            toast.cancel();
        }
    }

    public void showToastMessage(int resourceId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            cancelToast();
            // Any toast still showing was cancelled just before, so rapid messages replace one
            // another rather than stacking.
            toast = Toast.makeText(activity, activity.getResources().getString(resourceId),  Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void setKeyboardHidden(boolean hidden){
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if(hidden)
                ViewUtils.hideKeypad(activity);
            else
                ViewUtils.showKeyboard(activity);
        }
    }

    public void showLoadingScreen() {
        Context context = getActivity();
        if (context != null) {
            // A non-null field means a dialog already exists, so repeated calls show at most one
            // dialog.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                // With outside touches not cancelling it, only hideLoadingScreen or onPause closes
                // the dialog.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }
    }

    public void hideLoadingScreen() {
        if(progressDialog != null){
            progressDialog.dismiss();
            // Clearing the field lets the next showLoadingScreen build and show a fresh dialog.
            progressDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            // The dialog is dismissed but the field is not cleared, so a later showLoadingScreen
            // will not create a new one while hideLoadingScreen still dismisses and clears it.
            progressDialog.dismiss();
        }
    }

    @Override
    public void showInternetDisabledMessage() {
        FragmentActivity activity = getActivity();
        // The progress dialog and keyboard are cleared even when detached, since neither step
        // needs the activity reference taken above.
        hideLoadingScreen();
        setKeyboardHidden(true);
        if (activity != null) {
            ViewUtils.displaySnackBar(activity.findViewById(android.R.id.content),
                            activity.getResources().getString(R.string.network_error),
                            StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString());
        }
    }

    @Override
    public void showAPIGeneralErrorMessage() {
        hideLoadingScreen();
        setKeyboardHidden(true);
        showToastMessage(R.string.general_error_message);
    }

    public boolean isInternetOn() {
        FragmentActivity activity = getActivity();
        // Reports false when detached, so callers treat a missing activity the same as no
        // connection.
        return (activity != null && DeviceUtils.isInternetOn(activity));
    }
}
