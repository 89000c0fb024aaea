/*
 * Connects VehicleListFragment's three annotated fields to views in its inflated layout. The
 * constructor looks up each id, checks its type and assigns it. unbind clears the fields again and
 * may be called once. A missing view or a view of the wrong type makes the lookup fail.
 */
package com.teldetec.sixsense.service.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.view.SearchView;

public final class VehicleListFragment_ViewBinding implements Unbinder {

	private VehicleListFragment target;

	@UiThread
	public VehicleListFragment_ViewBinding(final VehicleListFragment target, View source) {
		this.target = target;

		// The string names the field in the error thrown if the id is missing or has another type.
		target.vehicleListContainer = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'vehicleListContainer'", SwipeRefreshLayout.class);
		target.searchField = Utils.findRequiredViewAsType(source, R.id.search, "field 'searchField'", SearchView.class);
		target.emptyVehicleListNotice = Utils.findRequiredViewAsType(source, R.id.filter_empty_list, "field 'emptyVehicleListNotice'", TextView.class);
	}

	@Override
	public void unbind() {
		VehicleListFragment target = this.target;
		if (target == null) {
			// A second unbind is an error, because the target was cleared on the first call.
			throw new IllegalStateException("Bindings already cleared.");
		}
		// Clearing the target first is what makes any later unbind reach the check above.
		this.target = null;

		target.vehicleListContainer = null;
		target.searchField = null;
		target.emptyVehicleListNotice = null;
	}

}
