/*
 * Drives the About screen of MainActivity through the ScreenTest helpers. With a customer
 * configured, the test opens About from the menu and checks the header texts, then taps each row
 * in turn. assertPage opens one row, checks the AboutDetailFragment's title and the URL its
 * WebView loaded, then goes back, so every row is tapped from the About list. The support row is
 * checked in place, together with the mail and dial intents that its entries start.
 */
package com.teldetec.sixsense.service.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.teldetec.sixsense.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest extends ScreenTest {

    @Test
    public void aboutRowsOpenTheirPages() {
        configureCustomer();
        start();
        // The click goes through the activity's shadow, and idle() runs the fragment transaction
        // it starts.
        shadowOf(activity).clickMenuItem(R.id.about);
        idle();
        assertTrue(screen() instanceof AboutFragment);
        assertEquals("Stand-in\n" + string(R.string.login_title), text(R.id.service_app_title));
        assertEquals(string(R.string.version, "1.10.0"), text(R.id.version));

        // Three rows load bundled asset pages. The privacy row loads the URL held in the
        // privacy_policy string resource instead.
        assertPage(R.id.terms_container, R.string.terms_page, "file:///android_asset/terms.html");
        assertPage(R.id.privacy_container, R.string.privacy_page, string(R.string.privacy_policy));
        assertPage(R.id.company_details_container, R.string.about_imprint_header, "file:///android_asset/imprint.html");
        assertPage(R.id.license_container, R.string.licence_page, "file:///android_asset/licenses.html");

        click(R.id.support_container);
        assertEquals(string(R.string.support_page), activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.support_page_container).getVisibility());
        // The shown address must equal the one in storage, and the mailto intent below is built
        // from the same value.
        assertEquals(storage.getSupportEmailAddress(), text(R.id.email_address));
        click(R.id.email_address);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + storage.getSupportEmailAddress(), mail.getDataString());
        // The first number entry dials element 0 of the stored telephone numbers.
        click(R.id.telephone_number_1);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + storage.getSupportTelephoneNumbers().get(0), call.getDataString());
    }

    private void assertPage(int row, int title, String url) {
        click(row);
        assertTrue(screen() instanceof AboutDetailFragment);
        assertEquals(string(title), activity.getTitle().toString());
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webview_description)).getLastLoadedUrl());
        // Going back must return to AboutFragment, or the next assertPage click would find no row
        // to tap.
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof AboutFragment);
    }
}
