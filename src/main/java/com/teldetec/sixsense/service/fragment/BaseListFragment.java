/*
 * List-based counterpart of BaseFragment that gives ListFragment subclasses the same single-toast
 * helper and presenter error handlers. Unlike BaseFragment it has no progress dialog or keyboard
 * handling, so its error handlers only show a message. Each method does nothing when the fragment
 * has no activity.
 */
package com.teldetec.sixsense.service.fragment;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.constants.StatusErrorCodes;
import com.teldetec.sixsense.service.presenter.BasePresenter;
import com.teldetec.sixsense.service.utils.ViewUtils;

public class BaseListFragment extends ListFragment implements BasePresenter.BaseView {
    public static final String TAG = BaseListFragment.class.getSimpleName();

    static {
        // Runs once when the class loads, letting vector drawables be used from resources on older
        // platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    protected Toast toast;
    protected String title = "";

    public void cancelToast(){
        if(toast != null){
            toast.cancel();
        }
    }

    public void showToastMessage(int resourceId) {
        Context context = getActivity();
        if (context != null) {
            cancelToast();
            // The previous toast was cancelled first, so only the newest message stays on screen.
            toast = Toast.makeText(context, context.getResources().getString(resourceId),  Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void showInternetDisabledMessage() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The snackbar is attached to the activity's root content view; the error type string
            // is passed through to ViewUtils.
            ViewUtils.displaySnackBar(activity.findViewById(android.R.id.content),
                    activity.getResources().getString(R.string.network_error),
                    StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString());
        }
    }

    @Override
    public void showAPIGeneralErrorMessage() {
        showToastMessage(R.string.general_error_message);
    }
}
