/*
 * Lists the vehicles and opens the tab screen for the one the user picks, with search, refresh,
 * About and logout. The presenter is created in onCreate with this fragment as its view. Each
 * onResume or swipe calls refreshVehicleList, which turns the refresh spinner on and asks the
 * presenter for vehicles. The presenter answers through refreshVehicles,
 * showBookingLoadFailureMessage or onLoginExpired, and each of these turns the spinner off. Text
 * typed in the search field goes through onFilterTextChanged to the adapter, and each result path
 * ends in updateVehicleListVisibility.
 */
package com.teldetec.sixsense.service.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.adapter.VehicleListAdapter;
import com.teldetec.sixsense.service.presenter.VehicleListPresenter;
import com.teldetec.sixsense.service.utils.DeviceUtils;
import com.teldetec.sixsense.service.utils.ViewUtils;
import com.teldetec.sixsense.service.view.SearchView;

public final class VehicleListFragment extends BaseListFragment implements VehicleListPresenter.VehicleView, SearchView.SearchListener {

	static final String TAG = VehicleListFragment.class.getSimpleName();

	/**
	 * Made in onCreate, so it exists before any view callback. Loading, selecting a vehicle and
	 * logging out all go through it.
	 */
	VehicleListPresenter presenter;
	/**
	 * Assigned in onCreateView only when an activity is attached. The filter, refresh and
	 * visibility methods call it without a null check.
	 */
	VehicleListAdapter adapter;

	@BindView(R.id.swipe_refresh) SwipeRefreshLayout vehicleListContainer;
	@BindView(R.id.search) SearchView searchField;
	@BindView(R.id.filter_empty_list) TextView emptyVehicleListNotice;

	@Override public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter = new VehicleListPresenter();
		// Registers this fragment as the presenter's view, so the presenter's results come back to
		// the VehicleView callbacks below.
		presenter.setView(this);
		setHasOptionsMenu(true);
	}

	@Override public void onCreateOptionsMenu(@NonNull final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.vehicle_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Nullable @Override public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vehicle_list, container, false);
		// Binding must come before the refresh listener is set here and before onViewCreated uses
		// searchField, since those fields are null until then.
		ButterKnife.bind(this, view);
		if (getActivity() != null) {
			adapter = new VehicleListAdapter(getActivity(), this);
			getActivity().setTitle(R.string.main_vehicle_list_screen_title);
			setListAdapter(adapter);
		}
		// A pull-to-refresh runs the same path as onResume.
		vehicleListContainer.setOnRefreshListener(this::refreshVehicleList);
		return view;
	}

	@Override public void onFilterTextChanged(@Nullable final String filter) {
		adapter.applyNewFilterPattern(filter);
		// Updates the notice text and visibility, because a filter can leave zero matches while
		// the stored list still has vehicles.
		updateVehicleListVisibility();
	}

	@Override public void onListItemClick(@NonNull final ListView listView, @NonNull final View itemView, final int position, final long id) {
		super.onListItemClick(listView, itemView, position, id);
		if (getActivity() != null) {
			// Uses the position in the filtered adapter, so the stored vehicle is the one shown in
			// that row, not the one at that index in the full list.
			presenter.setSelectedVehicleInList(adapter.getItem(position));
			ViewUtils.performFragmentTransition(getActivity().getSupportFragmentManager(), VehicleTabFragment.class.getName(), R.id.container, false, null, false);
		}
	}

	@Override public void onLoginExpired() {
		if (getActivity() != null) {
			ViewUtils.hideKeypad(getActivity());
			// Only stops the spinner and hides the keypad.
			vehicleListContainer.setRefreshing(false);
		}
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.about:
			// Navigate to About screen
			if (getActivity() != null) {
				// Added to the back stack, so Back returns to this list.
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new AboutFragment()).addToBackStack(null).commit();
			}
			return true;
		case R.id.logout:
			showLogoutConfirmationDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public void onResume() {
		super.onResume();
		// Reloads every time the fragment comes back into view, including on return from the tab
		// screen or About.
		refreshVehicleList();
	}

	@Override public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
		searchField.setSearchListener(this);
		// The scroll callback calls hideKeyBoardDuringScroll for the list and all of its child
		// views. This attaches touch listeners to rows as they appear.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override public void onScrollStateChanged(final AbsListView view, final int scrollState) { }
			@Override public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				hideKeyBoardDuringScroll(view, getActivity());
			}
		});
	}

	/**
	 * Shows the refresh indicator and loads the vehicles.
	 */
	void refreshVehicleList() {
		// The spinner stays on until one of the presenter callbacks turns it off.
		vehicleListContainer.setRefreshing(true);
		presenter.getVehicles();
	}

	@Override public void refreshVehicles() {
		vehicleListContainer.setRefreshing(false);
		// Applies the current filter pattern again to the newly loaded data before the visibility
		// check.
		adapter.runFilter();
		updateVehicleListVisibility();
	}

	@Override public void showBookingLoadFailureMessage() {
		vehicleListContainer.setRefreshing(false);
		FragmentActivity activity = getActivity();
		// Without an activity, or while offline, the spinner stops but no toast is shown.
		if (null == activity || !DeviceUtils.isInternetOn(activity)) {
			return;
		}
		showToastMessage(R.string.refresh_vehicle_list_failed);
	}

	void showLogoutConfirmationDialog() {
		if (getActivity() == null) {
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.setMessage(getActivity().getResources().getString(R.string.navigation_dialog_logout));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.navigation_dialog_logout_yes),
				(d, which) -> presenter.logOut()
		);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.cancel),
				(d, which) -> d.dismiss()
		);
		dialog.show();
	}

	@Override public void showUserLoggedOut() {
		if (getActivity() == null) {
			return;
		}
		ViewUtils.hideKeypad(getActivity());
		// Pops every back stack entry, then puts the login screen in the container, so Back cannot
		// reach screens from the old session.
		getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new LoginFragment()).addToBackStack(null).commit();
	}

	/**
	 * Hide notice and show vehicles if any vehicles were found.
	 */
	private void updateVehicleListVisibility() {
		// Reads the stored list, not the adapter. For example, 5 stored vehicles with 0 filter
		// matches show the notice with filter_empty_list and keep the search field. An empty or
		// null store shows api_empty_list and hides search.
		boolean isServerListEmpty = ServiceApp.getRepository().getStorageInterface().getVehicles() == null || ServiceApp.getRepository().getStorageInterface().getVehicles().isEmpty();
		// The list is hidden whenever the notice is shown, so the two are never both visible.
		boolean isShowEmptyVehicleListNotice = isServerListEmpty || adapter.getCount() == 0;
		emptyVehicleListNotice.setVisibility(isShowEmptyVehicleListNotice ? View.VISIBLE : View.GONE);
		vehicleListContainer.setVisibility(isShowEmptyVehicleListNotice ? View.GONE : View.VISIBLE);
		searchField.setVisibility(isServerListEmpty ? View.GONE : View.VISIBLE);
		emptyVehicleListNotice.setText(isServerListEmpty ? R.string.api_empty_list : R.string.filter_empty_list);
	}

	/**
	 * Hides the keyboard when any view other than an EditText in the hierarchy is touched.
	 */
	@SuppressLint("ClickableViewAccessibility") void hideKeyBoardDuringScroll(final View view, final Activity activity) {
		// Every view except an EditText gets a listener that hides the keypad and clears focus
		// from search. It returns false, so the touch is still handled normally.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener((v, event) -> {
				ViewUtils.hideKeypad(activity);
				searchField.removeFocus();
				return false;
			});
		}
		// Recurses through each ViewGroup, so nested row views get the same listener.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				hideKeyBoardDuringScroll(innerView, activity);
			}
		}
	}

}
