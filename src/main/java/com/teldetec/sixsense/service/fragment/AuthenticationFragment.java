/*
 * Shows the screen where a technician scans a customer QR code, with a help link and an About menu
 * entry. A scan tap first checks camera permission through DeviceUtils; if the check passes the
 * scanner activity starts at once, otherwise the scanner is opened only when a permission result
 * with the camera request code reports a grant. The help link shows a dialog whose positive button
 * swaps the container to the support details, and the About menu item swaps it to the About
 * screen. The @OnClick methods are wired by ButterKnife.bind in onCreateView.
 */
package com.teldetec.sixsense.service.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.activity.QRCodeScanActivity;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.utils.DeviceUtils;
import com.teldetec.sixsense.service.utils.ViewUtils;

public class AuthenticationFragment extends BaseFragment {

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // The About item is inflated before calling super so it is present whatever the base class
        // adds.
        inflater.inflate(R.menu.about_us, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configure_customer, container, false);
        // Binding here attaches the click handlers for the scan button and the help link; without
        // it neither @OnClick method would ever run.
        ButterKnife.bind(this, view);
        // Needed so onCreateOptionsMenu is called at all; without it the About item never appears.
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.customer_scanner_screen_title);
            // ADJUST_NOTHING keeps the layout from resizing or panning when a keyboard opens on
            // this screen.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        return view;
    }

    @OnClick(R.id.scan_customer_link)
    public void onCustomerQrCodeHelpClick() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setTitle(R.string.company_qr_code_unknown_dialog_title)
                    .setMessage(R.string.company_qr_code_unknown_dialog_message)
                    .setPositiveButton(R.string.contact_support, (dialog, which) -> {
                        // The bundle tells AboutDetailFragment which detail view to open, here the
                        // support view.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(AppConstants.ABOUT_DETAILS_VIEW,
                                AppConstants.AboutUsView.SUPPORT_VIEW);
                        // The false flags passed here and in showAboutScreen are passed straight
                        // to ViewUtils; their meaning is defined there.
                        ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(),
                                AboutDetailFragment.class.getName(), R.id.container,
                                false, bundle, false);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the About item is handled here; any other item goes to the superclass, which
        // decides whether it was consumed.
        if (R.id.about == item.getItemId()) {
            showAboutScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
         @NonNull int[] grantResults) {
       // Only the first grant result is checked, so a request that asked for several permissions
       // opens the scanner as long as the first was granted; an empty result array, which a
       // cancelled request may return, opens nothing.
       if (requestCode == DeviceUtils.MY_PERMISSIONS_REQUEST_CAMERA
                   && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               openCameraForQRCodeScan();
           }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @OnClick(R.id.scan_customer)
    public void onScanCustomerClick() {
        // When the check fails nothing starts here; the scanner then opens only through
        // onRequestPermissionsResult.
        if (DeviceUtils.checkPermissions(getActivity())) {
                    openCameraForQRCodeScan();
            }
    }

    final void openCameraForQRCodeScan() {
            if (getActivity() != null) {
                final Intent intent = new Intent(getActivity(), QRCodeScanActivity.class);
                // The scan type extra tells QRCodeScanActivity which kind of code this scan is
                // for.
                intent.putExtra(AppConstants.SCAN_TYPE, AppConstants.SCAN_TYPE_API);
                // The request is started on the activity, not the fragment, so the result with
                // request code 1 is delivered to the activity's onActivityResult.
                getActivity().startActivityForResult(intent, 1);
            }
    }

    final void showAboutScreen() {
           if (getActivity() != null) {
               ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(),
                       AboutFragment.class.getName(), R.id.container, false, null, false);
           }
       }
}
