package com.teldetec.sixsense.service.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.fragment.AuthenticationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start in its host: ServiceApp is created, MainActivity opens and picks its first screen.
 * Run alone (mvn -q test -Dtest=StartTest), it prints the texts of that first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstScreenIsCustomerConfiguration() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ServiceApp);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(screen(activity) instanceof AuthenticationFragment);
        System.out.println("First screen: " + String.join(" | ", texts(activity.getWindow().getDecorView(), new ArrayList<>())));
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The texts of the shown views, in layout order. */
    static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
