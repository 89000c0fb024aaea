/*
 * Walks the login form's checks in the order the screen applies them: field errors first, then the
 * terms and privacy consents, then the server rejecting a wrong password, and finally a successful
 * login that opens the vehicle list. A second test opens the terms page from the login screen. It
 * then checks that changing the customer asks first and, on YES, clears the stored API URL. The
 * private helpers read a TextInputLayout's error and set a field's text.
 */
package com.teldetec.sixsense.service.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.teldetec.sixsense.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends ScreenTest {

    @Test
    public void loginNeedsCredentialsAndBothConsentsAndOpensTheVehicleList() {
        configureCustomer();
        start();
        assertTrue(screen() instanceof LoginFragment);
        assertEquals(string(R.string.login_title), activity.getTitle().toString());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Stand-in", text(R.id.title_customer));

        // An empty form sets errors on both the email layout and the password layout.
        click(R.id.login);
        assertEquals(string(R.string.login_email_invalid), error(R.id.login_email_txt));
        assertEquals(string(R.string.login_pwd_empty), error(R.id.etPasswordLayout));

        type(R.id.user, "installer@example.com");
        type(R.id.password, "guess");
        click(R.id.login);
        // With a valid email, that field's error is cleared, and the missing consents are reported
        // by a toast instead.
        assertNull(error(R.id.login_email_txt));
        assertEquals(string(R.string.terms_privacy_policy_not_accepted_error), toast());
        ((CheckBox) activity.findViewById(R.id.terms_accept_toggle)).setChecked(true);
        click(R.id.login);
        assertEquals(string(R.string.privacy_policy_not_accepted_error), toast());

        ((CheckBox) activity.findViewById(R.id.privacy_accept_toggle)).setChecked(true);
        click(R.id.login);
        // The wrong password reaches the server, whose rejection shows the login_error_cle_001
        // text while the user stays logged out.
        await(() -> string(R.string.login_error_cle_001).equals(toast()));
        assertFalse(storage.isUserLoggedIn());

        type(R.id.password, "installer");
        click(R.id.login);
        await(() -> screen() instanceof VehicleListFragment);
        assertTrue(storage.isUserLoggedIn());
    }

    @Test
    public void changeCustomerReturnsToTheCompanyCodeScreen() {
        configureCustomer();
        start();
        click(R.id.terms);
        assertTrue(screen() instanceof AboutDetailFragment);
        assertEquals(string(R.string.terms_page), activity.getTitle().toString());
        activity.onBackPressed();
        idle();

        click(R.id.change_customer);
        // NO must leave the login screen in place.
        press(NO);
        assertTrue(screen() instanceof LoginFragment);
        click(R.id.change_customer);
        press(YES);
        assertTrue(screen() instanceof AuthenticationFragment);
        // YES clears the customer, so the stored API URL is null again.
        assertNull(storage.getUserSpaceApi());
    }

    private String error(int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        // Returns null when there is no error, so assertNull can check that an error was removed.
        return error == null ? null : error.toString();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
