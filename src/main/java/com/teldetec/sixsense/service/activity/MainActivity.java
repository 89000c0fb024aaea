/*
 * Single host activity that chooses the root fragment from stored login state, keeps toolbar
 * up-navigation in step with the back stack, and routes back presses through per-fragment rules
 * before falling back to a double-press exit. A broadcast for an expired token opens a
 * non-cancelable dialog that logs the user off and shows login. Results from QRCodeScanActivity
 * arrive in onActivityResult: scanned text goes to DeviceDetailFragment, while an API scan
 * rebuilds API clients and shows login.
 */
package com.teldetec.sixsense.service.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.constants.DeviceState;
import com.teldetec.sixsense.service.fragment.AuthenticationFragment;
import com.teldetec.sixsense.service.fragment.DeviceDetailFragment;
import com.teldetec.sixsense.service.fragment.DeviceRemovalFragment;
import com.teldetec.sixsense.service.fragment.LoginFragment;
import com.teldetec.sixsense.service.fragment.VehicleControlFragment;
import com.teldetec.sixsense.service.fragment.VehicleListFragment;
import com.teldetec.sixsense.service.fragment.VehicleTabFragment;
import com.teldetec.sixsense.service.service.SorcManager;
import com.teldetec.sixsense.service.utils.AppUpdateNotice;
import com.teldetec.sixsense.service.utils.DeviceUtils;
import com.teldetec.sixsense.service.utils.ViewUtils;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    static final String TAG = "MainActivity";

    FragmentManager fm;

    /**
     * Set by the first back press at the root and cleared by a posted runnable 2000 ms later; a
     * second press inside that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    SorcManager sorcManager;

    static {
        // Runs once when the class loads and lets AppCompat inflate vector drawables from
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Non-null only while the forced-logout dialog is showing, which keeps repeated broadcasts
     * from stacking dialogs; cleared by its OK button or by onPause.
     */
    AlertDialog sessionExpiredDialog = null;
    AppUpdateNotice appUpdateNotice;

    /**
     * Updated by fragments through setCurrentDisplayedScreen; INSTALLATION_VIEW makes a back press
     * on DeviceDetailFragment ask for confirmation instead of leaving.
     */
    AppConstants.DeviceDetailView screenInFocus;

    /**
     * No user-space API configured leads to AuthenticationFragment, a configured API without a
     * logged-in user to LoginFragment, and otherwise VehicleListFragment.
     */
    final void openFragment() {
        Class classRequired;
        if (ServiceApp.getRepository().getStorageInterface().getUserSpaceApi() != null) {
            if (ServiceApp.getRepository().getStorageInterface().isUserLoggedIn())
            {
                classRequired = VehicleListFragment.class;
            } else {
                classRequired = LoginFragment.class;
            }
        } else {
            classRequired = AuthenticationFragment.class;
        }
        manageFragmentTransaction(classRequired.getName());
    }


    /**
     * Clears the whole back stack first so the given fragment becomes the only screen, as used for
     * the start screen, login and the vehicle list. Relies on fm, so it must not run before
     * onCreate assigns it.
     */
    final void manageFragmentTransaction(String fragmentClassName) {
        // pop all fragments from back stack
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ViewUtils.performFragmentTransition(getSupportFragmentManager(), fragmentClassName,
            R.id.container, false, null, false);
    }

    /**
     * Shows the dialog only when none is open and a user is logged in. Because it cannot be
     * cancelled, leaving it takes OK, which logs off and resets to LoginFragment; dismissal in
     * onPause leaves the user logged in.
     */
    final void forceLogOutUser() {
        if (sessionExpiredDialog == null && ServiceApp.getRepository().getStorageInterface().isUserLoggedIn()) {
            sessionExpiredDialog = new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(R.string.dialog_title_force_logout)
                .setMessage(R.string.dialog_force_logout)
                .setPositiveButton(R.string.okay, (dialogInterface, i) -> {
                    sessionExpiredDialog = null;
                    ServiceApp.getRepository().getStorageInterface().logOffUser();
                    manageFragmentTransaction(LoginFragment.class.getName());
                })
                .setCancelable(false)
                .create();
            sessionExpiredDialog.show();
        }
    }

    /**
     * BroadcastReceiver in case that authentication is informed for logout of the user
     */
    BroadcastReceiver userSpaceTokenExpiredListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConstants.EXPIRED_TOKEN_ACTION.equals(intent.getAction())) {
                if (ServiceApp.getRepository().getStorageInterface().isUserLoggedIn()) {
                    forceLogOutUser();
                }
            }
        }
    };

    /**
     * OnBackStackChangedListener to manage the back stack change
     */
    FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener () {

        @Override
        public void onBackStackChanged () {
            // With more than one back stack entry the toolbar shows an up button: a close icon for
            // DeviceRemovalFragment when BLE config is unsupported, otherwise the theme default
            // via null. Clicks go through onBackPressed so its rules apply. At one entry or fewer
            // the button is hidden; a null fragment leaves the toolbar unchanged.
            Fragment fragment = fm.findFragmentById(R.id.container);

            if (fragment != null) {
                if (fm.getBackStackEntryCount() > 1) {
                    if (fragment instanceof DeviceRemovalFragment && !DeviceUtils.supportFeatureBleConfig()
                        && getSupportActionBar() != null) {
                        getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    } else if (getSupportActionBar() != null) {
                        getSupportActionBar().setHomeAsUpIndicator(null);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    }
                    toolbar.setNavigationOnClickListener(view -> onBackPressed());
                } else {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the window is created with AppTheme; VisualDesign is
        // set only after the layout is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        if (sorcManager == null) {
            sorcManager = new SorcManager(this);
        }

        if (appUpdateNotice == null) {
            appUpdateNotice = new AppUpdateNotice(this);
        }

        // Unregistered in onDestroy, where the field is nulled so it is not unregistered twice.
        // Not exported where the system allows it, so no other app can send this broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED exists from API 33; older releases use the two-argument
            // overload.
            registerReceiver(userSpaceTokenExpiredListener, new IntentFilter(AppConstants.EXPIRED_TOKEN_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(userSpaceTokenExpiredListener, new IntentFilter(AppConstants.EXPIRED_TOKEN_ACTION));
        }
        ServiceApp.getUserspaceRepository().rebuildApiClients();
        // fm must be assigned before openFragment, which pops its back stack through
        // manageFragmentTransaction.
        fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener (backStackChangedListener);

        openFragment();

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        setTheme(R.style.VisualDesign);

        //register activity for debug drawer instructions when running ninja flavor
        if (AppConstants.isNinjaBuildFlavor()) {
            ServiceApp.getRepository().registerActivityForDebugDrawer(this);
        }
    }

    /**
     * This is the PersistableBundle overload, which Android calls only for activities set to
     * persist across reboots; the single-argument overload is not overridden.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        // intentionally does not call super
    }


    @Override
    public void onPause() {
       // Dismisses and forgets the forced-logout dialog so a later broadcast can show a fresh one.
       if (sessionExpiredDialog != null) {
            sessionExpiredDialog.dismiss();
            sessionExpiredDialog = null;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {

        // IllegalArgumentException, raised when the receiver is not registered, is logged and the
        // field is kept.
        if (userSpaceTokenExpiredListener != null) {
            try {
               unregisterReceiver(userSpaceTokenExpiredListener);
                userSpaceTokenExpiredListener = null;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Error = " + e.getMessage());
            }
        }

        if (appUpdateNotice != null) {
            appUpdateNotice.stop();
        }

        if (sorcManager != null) {
            sorcManager.onDestroy();
            sorcManager = null;
        }

        super.onDestroy();
    }

    public void setCurrentDisplayedScreen(AppConstants.DeviceDetailView currentScreen) {
        screenInFocus = currentScreen;
    }

    /**
     * Yes clears screenInFocus and calls onBackPressed again, so the installation check no longer
     * matches and ordinary back handling runs; No only closes the dialog.
     */
    final void showCancelInstallationProcess() {
        AlertDialog cancelInstallationDialog = new AlertDialog.Builder(this, R.style.DialogTheme)
            .setMessage(R.string.cancel_installation_process_dialog_message)
            .setPositiveButton(R.string.dialog_yes, ((dialog, which) -> {
                screenInFocus = null;
                onBackPressed();
            }))
            .setNegativeButton(R.string.dialog_no,null)
            .create();

        cancelInstallationDialog.show();
    }

    /**
     * For each visible top-level fragment the first matching rule wins: pop its child back stack
     * if non-empty, confirm before leaving an installation, return from VehicleControlFragment to
     * VehicleTabFragment when BLE config is supported and the camera is RESETTED, or pop
     * DeviceRemovalFragment under BLE config. Only when no rule returns does the activity-level
     * handling run.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> fragmentList = fm.getFragments();

        for (Fragment fragment: fragmentList) {
            if (fragment != null && fragment.isVisible()) {
                FragmentManager manager = fragment.getChildFragmentManager();
                if (manager.getBackStackEntryCount() > 0) {
                    manager.popBackStack();
                    return;
                }
                if (fragment instanceof DeviceDetailFragment &&
                    AppConstants.DeviceDetailView.INSTALLATION_VIEW.equals(screenInFocus)) {
                    showCancelInstallationProcess();
                    return;
                }
                try {
                    // The getter chain runs only when BLE config is supported and the fragment is
                    // a VehicleControlFragment; any exception it throws is caught below.
                    if (DeviceUtils.supportFeatureBleConfig() && fragment instanceof VehicleControlFragment &&
                        DeviceState.RESETTED.equalsDeviceState(ServiceApp.getRepository().getStorageInterface()
                            .getCurrentVehicle().getCommissioning().getCamDetails().getState())) {
                        // Removes VehicleTabFragment and everything above it before adding a fresh
                        // one, so the tab screen is not stacked twice.
                        getSupportFragmentManager().popBackStack(VehicleTabFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        ViewUtils.performFragmentTransition(getSupportFragmentManager(), VehicleTabFragment.class.getName(),
                            R.id.container, false, null, false);
                        return;
                    }
                } catch (Exception e) {
                    // vehicle data not available, fall back to the vehicle list
                    getSupportFragmentManager().popBackStack(VehicleListFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ViewUtils.performFragmentTransition(getSupportFragmentManager(), VehicleListFragment.class.getName(),
                        R.id.container, false, null, false);
                    return;
                }
                if (DeviceUtils.supportFeatureBleConfig() && fragment instanceof DeviceRemovalFragment) {
                    fm.popBackStack();
                    return;
                }
            }
        }

        // More than one entry pops a screen; at the root the first press shows a toast, and a
        // second press within 2000 ms calls the default back handling and finish.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else if (!doubleBackToExitPressedOnce) {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.app_exit_press_back_again, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Dispatches on resultCode rather than requestCode. Scan text goes to the DeviceDetailFragment
     * tagged with its class name; if none is found, a new unattached instance receives it instead.
     * The API case needs no data, since the scan activity has already stored the customer
     * configuration.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DeviceDetailFragment fragment =
            (DeviceDetailFragment) getSupportFragmentManager().findFragmentByTag(DeviceDetailFragment.class.getName());
        if (fragment == null) {
            fragment = new DeviceDetailFragment();
        }

        switch(resultCode)
        {
            case AppConstants.SCAN_RESULT_CAM:
                fragment.applyQRCodeScanData(data.getStringExtra(AppConstants.CAM_SCANNED_DATA));
                break;
            case AppConstants.SCAN_RESULT_KEY_HOLDER:
                fragment.applyQRCodeScanData(data.getStringExtra(AppConstants.KEY_HOLDER_SCANNED_DATA));
                break;
            case AppConstants.SCAN_RESULT_API:
                ServiceApp.getUserspaceRepository().rebuildApiClients();
                manageFragmentTransaction(LoginFragment.class.getName());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result to every top-level fragment, regardless of which one asked.
        List<Fragment> fragments = fm.getFragments();
        if(fragments != null){
            for(Fragment fragment: fragments){
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void onUserLoggedInAction() {
        manageFragmentTransaction(VehicleListFragment.class.getName());
    }
}
