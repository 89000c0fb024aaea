/*
 * Full-screen camera QR scanner whose outcome reaches the caller through setResult, with the
 * result code chosen by the SCAN_TYPE extra. Camera and key-holder scans return the raw text in an
 * extra. An API scan is validated, parsed into a server link and customer name, stored as the
 * customer configuration, and answered with SCAN_RESULT_API and no data. In API mock mode,
 * onResume schedules mocked QR content to reach handleResult after 2000 ms; onPause stops the
 * camera and cancels that pending scan.
 */
package com.teldetec.sixsense.service.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.utils.ApiVersion;
import com.teldetec.sixsense.service.utils.CommissioningApiMock;
import com.teldetec.sixsense.service.utils.DeviceUtils;
import com.teldetec.sixsense.service.utils.ViewUtils;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeScanActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    ZXingScannerView mScannerView;

    Runnable mockRunnable;

    /**
     * Null when the launch intent has no extras; handleResult then ignores every scan and the
     * activity stays open, as it also does for an unmatched type.
     */
    String scanType;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            scanType = extras.getString(AppConstants.SCAN_TYPE);
        }

        setContentView(mScannerView);
    }

    private void scheduleDelayedMockQrCodeScan(Activity activity) {
        // Clears any earlier pending runnable first so repeated resumes never queue two mock
        // scans.
        cancelMockQrCodeScan();

        // Builds a Result with the mocked content, no raw bytes and no points, shows a toast and
        // passes it through handleResult like a camera scan.
        mockRunnable = () -> runOnUiThread(
            () -> {
                Result result = new Result(CommissioningApiMock.getMockedCustomerQRCodeContent(),
                    null, null, BarcodeFormat.QR_CODE);
                ViewUtils.showToast(activity,
                    getResources().getString(R.string.mock_qr_scan_toast),
                    AppConstants.TOAST_LENGTH_EXTRA_LONG);
                handleResult(result);
            });

        // Posted on the scanner view so removeCallbacks on the same view in cancelMockQrCodeScan
        // can withdraw it.
        mScannerView.postDelayed(mockRunnable, 2000);
    }

    private void cancelMockQrCodeScan() {
        if (mockRunnable != null) {
            mScannerView.removeCallbacks(mockRunnable);
            mockRunnable = null;
        }
    }

    /**
     * Unlike handleResult, skips isValidQrCodeContent and stores the configuration whenever both
     * parsed values are non-null; it finishes in both outcomes.
     */
    private void mockScanQrCode(String qrCodeContent) {
        Intent returnIntent;

        String serverLink = DeviceUtils.getServerLink(qrCodeContent);
        String customerName = DeviceUtils.getCustomerName(qrCodeContent);

        if (serverLink != null && customerName != null) {
            ServiceApp.getRepository().getStorageInterface().configureForCustomer(serverLink,
                customerName,
                new ApiVersion(qrCodeContent));

            returnIntent = new Intent();
            setResult(AppConstants.SCAN_RESULT_API, returnIntent);
        } else {
            ViewUtils.showToast(QRCodeScanActivity.this,
                getResources().getString(R.string.qr_code_scan_server_error),
                AppConstants.TOAST_LENGTH_EXTRA_LONG);
        }
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
        // Cancelling here keeps the mock from finishing a paused activity; onResume schedules it
        // again.
        cancelMockQrCodeScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();

        // Read on every resume, so a mode change takes effect the next time the scanner comes to
        // the foreground.
        boolean mockApiMode = ServiceApp.getRepository().getStorageInterface().isApiMockMode();

        if (AppConstants.SCAN_TYPE_API.equals(scanType) && mockApiMode) {
            scheduleDelayedMockQrCodeScan(this);
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent returnIntent;
        if (scanType != null) {
            switch (scanType) {
                case AppConstants.SCAN_TYPE_CAM:
                    returnIntent = new Intent();
                    returnIntent.putExtra(AppConstants.CAM_SCANNED_DATA, rawResult.getText());
                    setResult(AppConstants.SCAN_RESULT_CAM, returnIntent);
                    finish();
                    break;
                case AppConstants.SCAN_TYPE_API:
                    // A real scan that arrives first cancels the pending mock, so only one result
                    // is delivered.
                    cancelMockQrCodeScan();

                    if (DeviceUtils.isValidQrCodeContent(rawResult.getText())) {
                        String serverLink = DeviceUtils.getServerLink(rawResult.getText());
                        String customerName = DeviceUtils.getCustomerName(rawResult.getText());

                        if (serverLink != null && customerName != null) {
                            ServiceApp.getRepository().getStorageInterface().configureForCustomer(serverLink,
                                customerName,
                                new ApiVersion(rawResult.getText()));

                            returnIntent = new Intent();
                            setResult(AppConstants.SCAN_RESULT_API, returnIntent);
                        } else {
                            // Content passed validation but lacks a server link or customer name:
                            // toast and finish without a result, which Android reports as
                            // RESULT_CANCELED.
                            ViewUtils.showToast(QRCodeScanActivity.this,
                                getResources().getString(R.string.qr_code_scan_server_error),
                                AppConstants.TOAST_LENGTH_EXTRA_LONG);
                            finish();
                            return;
                        }
                    } else {
                        // Invalid content also finishes without setResult after the toast.
                        ViewUtils.showToast(QRCodeScanActivity.this,
                            getResources().getString(R.string.qr_code_scan_server_error),
                            AppConstants.TOAST_LENGTH_EXTRA_LONG);
                    }
                    finish();
                    break;
                case AppConstants.SCAN_TYPE_KEY_HOLDER:
                    returnIntent = new Intent();
                    returnIntent.putExtra(AppConstants.KEY_HOLDER_SCANNED_DATA, rawResult.getText());
                    setResult(AppConstants.SCAN_RESULT_KEY_HOLDER, returnIntent);
                    finish();
                    break;
            }
        }
    }
}
