/*
 * Covers the first screen of a fresh install, where a customer's company QR code is scanned. The
 * test captures the scanner intent MainActivity starts, then runs QRCodeScanActivity itself
 * through scan() with a chosen text. Robolectric does not run the started activity, so the
 * scanner's result is then handed back with receiveResult. A second test checks that the help link
 * leads to the support page.
 */
package com.teldetec.sixsense.service.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.activity.QRCodeScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CustomerConfigurationScreenTest extends ScreenTest {

    @Test
    public void scannedCompanyCodeConfiguresTheCustomerAndOpensLogin() {
        start();
        assertTrue(screen() instanceof AuthenticationFragment);
        assertEquals(string(R.string.customer_scanner_screen_title), activity.getTitle().toString());

        click(R.id.scan_customer);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRCodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan_type extra tells the scanner which kind of code this screen expects.
        assertEquals("scan_type_api", scan.intent.getStringExtra("scan_type"));

        // The scanner reads a code that is no company code, then the company code.
        Intent result = scan(scan.intent, "cam;CAM-1;x", Activity.RESULT_CANCELED);
        assertEquals(string(R.string.qr_code_scan_server_error), toast());
        assertNull(storage.getUserSpaceApi());
        // The scanner stores the base URL itself, before MainActivity ever receives the result, so
        // the storage check comes ahead of receiveResult.
        result = scan(scan.intent, "server;Stand-in;" + baseUrl + ";API_VERSION=1.1", 1);
        assertEquals(baseUrl, storage.getUserSpaceApi());

        // Passes back the same code 1 that scan() asserted the scanner set, with its result data.
        shadowOf(activity).receiveResult(scan.intent, 1, result);
        idle();
        assertTrue(screen() instanceof LoginFragment);
        assertEquals("Stand-in", text(R.id.title_customer));
    }

    @Test
    public void helpLinkLeadsToSupport() {
        start();
        click(R.id.scan_customer_link);
        press(YES);
        assertTrue(screen() instanceof AboutDetailFragment);
        assertEquals(string(R.string.support_page), activity.getTitle().toString());
    }

    /** Runs QRCodeScanActivity on one scanned text; returns the result data it set. */
    private static Intent scan(Intent intent, String text, int expectedCode) {
        // setup() runs the scanner through create, start and resume with the intent MainActivity
        // built, so it sees that intent's scan_type extra.
        ActivityController<QRCodeScanActivity> controller = Robolectric.buildActivity(QRCodeScanActivity.class, intent).setup();
        controller.get().handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // Every handled text must finish the scanner. Only after that are its result code and data
        // read from its shadow.
        assertTrue(controller.get().isFinishing());
        assertEquals(expectedCode, shadowOf(controller.get()).getResultCode());
        return shadowOf(controller.get()).getResultIntent();
    }
}
