/*
 * Connects VehicleTabFragment's pager and tab bar fields to views in its inflated layout. The
 * constructor looks up each id with a type check. unbind sets both fields back to null and works
 * only once.
 */
package com.teldetec.sixsense.service.fragment;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.teldetec.sixsense.service.R;

public final class VehicleTabFragment_ViewBinding implements Unbinder {

	private VehicleTabFragment target;

	@UiThread
	public VehicleTabFragment_ViewBinding(final VehicleTabFragment target, View source) {
		this.target = target;

		// Fails with the quoted field name if the id is missing or is not a ViewPager.
		target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", ViewPager.class);
		target.tabs = Utils.findRequiredViewAsType(source, R.id.bookings_tabBar, "field 'tabs'", TabLayout.class);
	}

	@Override
	public void unbind() {
		VehicleTabFragment target = this.target;
		if (target == null) {
			// A second unbind throws, because the first call cleared the target.
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		target.pager = null;
		target.tabs = null;
	}

}
