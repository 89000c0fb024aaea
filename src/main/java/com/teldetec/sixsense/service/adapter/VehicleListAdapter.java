/*
 * Feeds a list view with vehicles from the app repository, narrowed by a free-text search, with
 * the first matched word shown in bold. applyNewFilterPattern splits the search into lower-case
 * words and calls runFilter. runFilter reloads the vehicles, keeps those in which every word
 * occurs in the name, plate, org unit or a device status, and notifies the list. getView reuses or
 * inflates a row, caches its VehicleViewHolder in the view tag, and bindView fills it.
 * filterPatterns is state shared by filtering and highlighting, so it must be set before runFilter
 * runs.
 */
package com.teldetec.sixsense.service.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.fragment.VehicleListFragment;
import com.teldetec.sixsense.service.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VehicleListAdapter extends BaseAdapter {
    static final String TAG = VehicleListAdapter.class.getSimpleName();

    Context context;

    /**
     * Vehicles that passed the last runFilter; getCount, getItem and getView index into it, so it
     * stays empty until runFilter has run once.
     */
    List<Vehicle> filteredVehicleList = new ArrayList<>();
    /**
     * Lower-cased search words from the last applyNewFilterPattern; an empty list means no
     * filtering and no highlights.
     */
    List<String> filterPatterns = new ArrayList<>();

    VehicleListFragment fragment;

    /**
     * Caches a row's TextViews so a recycled row skips the view lookups; its constructor binds the
     * fields through ButterKnife.
     */
    class VehicleViewHolder {
        @BindView(R.id.licence_plate)
        TextView licencePlate;
        @BindView(R.id.cam_status)
        TextView camStatus;
        @BindView(R.id.key_holder_status)
        TextView keyHolderStatus;
        @BindView(R.id.vehicle_name)
        TextView modelName;
        @BindView(R.id.customer_org_unit)
        TextView customerOrgUnit;
        @BindView(R.id.org_unit_label)
        TextView orgUnitLabel;

        VehicleViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public VehicleListAdapter(Context context, VehicleListFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Returns the uninstalled text when the vehicle has no commissioning or no cam details, which
     * also keeps getState from being called on null; otherwise ViewUtils translates the cam state.
     */
    private String getTranslatedCamDeviceStatus(@NonNull Vehicle vehicle) {
        if (vehicle.getCommissioning() == null || vehicle.getCommissioning().getCamDetails() == null) {
            return context.getResources().getString(R.string.status_uninstalled);
        }
        return ViewUtils.getTranslatedDeviceStatusString(vehicle.getCommissioning().getCamDetails().getState(),
                context, AppConstants.DEVICE_TYPE_CAM, false);
    }

    /**
     * Same fallback as the cam status, but checks the key holder details and passes the key holder
     * device type.
     */
    private String getTranslatedKeyholderDeviceStatus(@NonNull Vehicle vehicle) {
        if (vehicle.getCommissioning() == null || vehicle.getCommissioning().getKeyHolderDetails() == null) {
            return context.getResources().getString(R.string.status_uninstalled);
        }
        return ViewUtils.getTranslatedDeviceStatusString(vehicle.getCommissioning().getKeyHolderDetails().getState(),
                context, AppConstants.DEVICE_TYPE_KEY_HOLDER, false);
    }

    /**
     * Example: "foo  Bar" splits on single spaces into "foo", "" and "Bar"; the blank piece is
     * skipped, leaving patterns foo and bar. A null or empty text clears the patterns, so
     * runFilter then keeps every vehicle.
     */
    public void applyNewFilterPattern(String filterText) {
        filterPatterns.clear();
        if (filterText != null && !filterText.isEmpty()) {
            for (String word : filterText.split(" ")) {
                if (!word.trim().isEmpty()) {
                    filterPatterns.add(word.toLowerCase(Locale.getDefault()));
                }
            }
        }
        runFilter();
    }

    /**
     * Name and plate show the not-available text when ViewUtils returns null. The org unit and its
     * label are hidden together when blank, so a recycled row does not show an earlier vehicle's
     * org unit.
     */
    final void bindView(@NonNull VehicleViewHolder viewHolder, @NonNull Vehicle vehicle) {
        String modelName = ViewUtils.getTransformedVehicleName(vehicle);
        if (modelName != null) {
            setTextWithFilterHighlights(viewHolder.modelName, modelName);
        } else {
            viewHolder.modelName.setText(context.getResources().getString(R.string.not_available));
        }

        String licencePlate = ViewUtils.getVehicleLicensePlate(vehicle);
        if (licencePlate != null) {
            setTextWithFilterHighlights(viewHolder.licencePlate, licencePlate);
        } else {
            viewHolder.licencePlate.setText(context.getResources().getString(R.string.not_available));
        }

        String customerOrgUnit = vehicle.getCustomerOrganizationUnit();
        if (customerOrgUnit != null && !customerOrgUnit.trim().isEmpty()) {
            viewHolder.customerOrgUnit.setVisibility(View.VISIBLE);
            viewHolder.orgUnitLabel.setVisibility(View.VISIBLE);
            setTextWithFilterHighlights(viewHolder.customerOrgUnit, customerOrgUnit);
        } else {
            viewHolder.customerOrgUnit.setVisibility(View.GONE);
            viewHolder.orgUnitLabel.setVisibility(View.GONE);
        }

        String camStatus = getTranslatedCamDeviceStatus(vehicle);
        viewHolder.camStatus.setText(ViewUtils.getSpannedText(camStatus));

        String keyHolderStatus = getTranslatedKeyholderDeviceStatus(vehicle);
        viewHolder.keyHolderStatus.setText(keyHolderStatus);
    }

    @Override
    public int getCount() {
        return filteredVehicleList.size();
    }

    @Override
    public Vehicle getItem(int position) {
        return filteredVehicleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so the same id can point to a different vehicle after
        // the list is filtered again.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        VehicleViewHolder viewHolder;
        // A null view means there is no row to recycle; the new row stores its holder in the tag
        // so later calls can reuse it.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.vehicle_list_item, viewGroup, false);
            viewHolder = new VehicleViewHolder(view);
            view.setTag(viewHolder);
        } else {
            // Expects every recycled view to come from this adapter and to carry a
            // VehicleViewHolder tag.
            viewHolder = (VehicleViewHolder) view.getTag();
        }

        Vehicle vehicle = getItem(position);
        bindView(viewHolder, vehicle);

        return view;
    }

    public void runFilter() {
        // The list is rebuilt from storage on every call, so changes in storage show up. A null
        // list from storage leaves the adapter empty.
        filteredVehicleList.clear();
        List<Vehicle> vehicleList = ServiceApp.getRepository().getStorageInterface().getVehicles();
        if (vehicleList != null) {

            for (Vehicle vehicle : vehicleList) {
                if (vehicle == null) {
                    continue;
                }
                // build the lowercased texts to search in
                String modelName = ViewUtils.getTransformedVehicleName(vehicle);
                // Missing fields become empty strings so contains never runs on null; patterns are
                // never blank, so an empty field matches none of them.
                modelName = modelName != null ? modelName.toLowerCase(Locale.getDefault()) : "";

                String licensePlate = ViewUtils.getVehicleLicensePlate(vehicle);
                licensePlate = licensePlate != null ? licensePlate.toLowerCase(Locale.getDefault()) : "";

                String customerOrgUnit = vehicle.getCustomerOrganizationUnit();
                customerOrgUnit = customerOrgUnit != null ? customerOrgUnit.toLowerCase(Locale.getDefault()) : "";

                // Statuses are searched in the same translated text the row shows.
                String camStatus = getTranslatedCamDeviceStatus(vehicle);
                camStatus = camStatus != null ? camStatus.toLowerCase(Locale.getDefault()) : "";

                String keyHolderStatus = getTranslatedKeyholderDeviceStatus(vehicle);
                keyHolderStatus = keyHolderStatus != null ? keyHolderStatus.toLowerCase(Locale.getDefault()) : "";

                if (!filterPatterns.isEmpty()) { // check that something is in the patterns, otherwise add all entries
                    boolean matches = true;
                    // every pattern must occur in the name, org unit, license plate or one of the device statuses
                    for (String filterPattern : filterPatterns) {
                        // Example: patterns ab and 12 keep a vehicle named ABC with plate X-123,
                        // since ab is in the name and 12 is in the plate; pattern zz alone would
                        // drop it.
                        if (!modelName.contains(filterPattern) && !customerOrgUnit.contains(filterPattern)
                                && !licensePlate.contains(filterPattern) && !camStatus.contains(filterPattern)
                                && !keyHolderStatus.contains(filterPattern)) {
                            matches = false;
                        }
                    }
                    if (!matches) {
                        continue;
                    }
                }
                filteredVehicleList.add(vehicle);
            }
        }
        // Runs after the rebuild so the list view reads getCount and getItem again.
        notifyDataSetChanged();
    }

    /**
     * Bolds only the first occurrence of the first pattern, in filterPatterns order, found in the
     * text. Example: text Golf GTI with patterns gti then golf bolds characters 5 to 8, because
     * gti is checked first.
     */
    final void setTextWithFilterHighlights(@NonNull TextView textView, @NonNull String fullString) {
        boolean highlighted = false;
        String loweredText = fullString.toLowerCase(Locale.getDefault());
        for (String filterPattern : filterPatterns) {
            // A blank pattern would match at index 0 of any text, so it is skipped.
            if (filterPattern.trim().isEmpty()) {
                continue;
            }

            int queryStartIndex = loweredText.indexOf(filterPattern);
            if (queryStartIndex >= 0) {
                // Indices found in the lower-cased copy are applied to fullString, which relies on
                // toLowerCase keeping the text's length.
                int queryEndIndex = filterPattern.length() + queryStartIndex;

                // One empty state set makes the black color apply in every view state; size -1
                // keeps the current text size while the span sets bold.
                ColorStateList textColorStateList = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.BLACK});
                TextAppearanceSpan boldSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, textColorStateList, null);

                final Spannable spannableString = new SpannableString(fullString);
                spannableString.setSpan(boldSpan, queryStartIndex, queryEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannableString);
                highlighted = true;
                break;
            }
        }

        // With no match or no patterns, the text goes through getSpannedText, as the cam status
        // does.
        if (!highlighted) {
            textView.setText(ViewUtils.getSpannedText(fullString));
        }
    }
}
