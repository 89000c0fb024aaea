/*
 * Shows one vehicle as two pager tabs: control at index 0 and details at index 1. It opens on
 * control only when the SHOW_VEHICLE_CONTROL argument is true. Child fragments are reused from the
 * activity's fragment manager by tag or created new, and both get a listener that opens device
 * details. activePage follows page selection and decides which child receives EventBus events and
 * permission results. EventBus registration happens in onCreateView and is removed in onDestroy.
 */
package com.teldetec.sixsense.service.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.event.ReportInterfaceStatusEvent;
import com.teldetec.sixsense.service.event.ReportVehicleStatusEvent;
import com.teldetec.sixsense.service.utils.ViewUtils;

import de.greenrobot.event.EventBus;

public final class VehicleTabFragment extends BaseFragment {

	VehicleControlFragment vehicleControlFragment;
	VehicleDetailFragment vehicleDetailFragment;
	/**
	 * Starts at 0, the pager's first page, until onPageSelected reports a different one.
	 */
	int activePage = 0;
	EventBus eventBus;
	/**
	 * Defaults to false, so with no arguments the details tab opens.
	 */
	boolean showVehicleControlScreen = false;

	@BindView(R.id.bookings_tabBar) TabLayout tabs;
	@BindView(R.id.pager) ViewPager pager;

	void navigateToDeviceDetailsFragment(final String type, final String commissioningId) {
		if (getActivity() != null) {
			Bundle arguments = new Bundle();
			// Case-insensitive matching stores the constant's own spelling. Any other type leaves
			// DEVICE_TYPE unset but still passes the id.
			if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(type)) {
				arguments.putString(AppConstants.DEVICE_TYPE, AppConstants.DEVICE_TYPE_CAM);
			} else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(type)) {
				arguments.putString(AppConstants.DEVICE_TYPE, AppConstants.DEVICE_TYPE_KEY_HOLDER);
			}
			arguments.putString(AppConstants.DEVICE_ID, commissioningId);
			ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(), DeviceDetailFragment.class.getName(), R.id.container, true, arguments, false);
		}
	}

	@NonNull @Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vehicle_tab, container, false);
		ButterKnife.bind(this, view);
		eventBus = EventBus.getDefault();
		// The check keeps a recreated view from registering this fragment twice on the same bus.
		if (!eventBus.isRegistered(this)) {
			eventBus.register(this);
		}
		if (getActivity() != null) {
			// The title comes from the repository's current vehicle, which the list screen set
			// before navigating here.
			Vehicle vehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();
			getActivity().setTitle(ViewUtils.getVehicleName(vehicle, getActivity()));
			initChildFragments();
		}
		if (getArguments() != null) {
			// Read before initPager, which uses it to choose the first tab.
			showVehicleControlScreen = getArguments().getBoolean(AppConstants.SHOW_VEHICLE_CONTROL);
		}
		initPager();
		return view;
	}

	void initChildFragments() {
		if (getActivity() != null) {
			vehicleControlFragment = (VehicleControlFragment) getActivity().getSupportFragmentManager().findFragmentByTag(VehicleControlFragment.class.getSimpleName());
			vehicleDetailFragment = (VehicleDetailFragment) getActivity().getSupportFragmentManager().findFragmentByTag(VehicleDetailFragment.class.getSimpleName());
			// Only fragments created here get the navigation listener. Ones found by tag keep
			// whatever listener they already had.
			if (vehicleControlFragment == null) {
				vehicleControlFragment = new VehicleControlFragment();
				vehicleControlFragment.setListener(this::navigateToDeviceDetailsFragment);
			}
			if (vehicleDetailFragment == null) {
				vehicleDetailFragment = new VehicleDetailFragment();
				vehicleDetailFragment.setListener(this::navigateToDeviceDetailsFragment);
			}
		}
	}

	void initPager() {
		// Added before setCurrentItem, so moving to page 1 reaches onPageSelected and updates
		// activePage.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrollStateChanged(final int state) {
			}
			@Override public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			}
			@Override public void onPageSelected(final int position) {
				activePage = position;
				// Only one child is marked active at a time. Pages beyond index 1 change
				// activePage but neither flag.
				if (position == 0) {
					vehicleDetailFragment.setTabActive(false);
					vehicleControlFragment.setTabActive(true);
				} else if (position == 1) {
					vehicleControlFragment.setTabActive(false);
					vehicleDetailFragment.setTabActive(true);
				}
			}
		});
		pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
			@Override public int getCount() {
				return 2;
			}
			// Returning null means the pages' saved states are not kept for restore.
			@Override public Parcelable saveState() {
				// Hardcoded to "do not save state"
				return null;
			}
			@NonNull @Override public Fragment getItem(final int position) {
				switch (position) {
				case 0:
					// Returns the same instances each time instead of new fragments per call.
					return vehicleControlFragment;
				case 1:
					return vehicleDetailFragment;
				}
				return null;
			}
			@Override public CharSequence getPageTitle(final int position) {
				switch (position) {
				case 0:
					return getString(R.string.vehicleTab_controlLabel);
				case 1:
					return getString(R.string.vehicleTab_detailsLabel);
				}
				return null;
			}
			@Override public int getItemPosition(@NonNull final Object object) {
				// POSITION_NONE marks every page as changed, so the pager rebuilds the pages
				// whenever the adapter reports a change.
				return POSITION_NONE;
			}
		});
		tabs.setupWithViewPager(pager);
		// Index 0 is control and index 1 is details, matching getItem.
		pager.setCurrentItem(showVehicleControlScreen ? 0 : 1);
	}

	@Override public void onDestroy() {
		super.onDestroy();
		if (eventBus != null && eventBus.isRegistered(this)) {
			eventBus.unregister(this);
		}
	}

	/**
	 * Only the child on the active page receives the event. An activePage other than 0 or 1 drops
	 * it.
	 */
	public void onEvent(final ReportInterfaceStatusEvent event) {
		if (activePage == 0) {
			vehicleControlFragment.onEvent(event);
		} else if (activePage == 1) {
			vehicleDetailFragment.onEvent(event);
		}
	}

	public void onEvent(final ReportVehicleStatusEvent event) {
		if (activePage == 0) {
			vehicleControlFragment.onEvent(event);
		} else if (activePage == 1) {
			vehicleDetailFragment.onEvent(event);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		// Forwards the result to the visible child, then to the base class, because this fragment
		// receives the callback in place of its children.
		switch (activePage) {
			case 0:
				vehicleControlFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			case 1:
				vehicleDetailFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
