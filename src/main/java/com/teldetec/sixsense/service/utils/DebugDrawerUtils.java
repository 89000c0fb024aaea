/*
 * Builds a debug drawer of mock and error-injection settings for the given activity and writes
 * each choice into the repository's storage interface. The constructor's order matters:
 * createSettings must fill the setting fields before showDebugDrawer groups them, and
 * setSwitchStates then syncs the two mock-mode toggles with the stored values. List selections are
 * stored as the chosen string. The BLE-related callbacks also post
 * BLEConnectionEvent.reconfigureMock() on the default EventBus so subscribers can apply the new
 * mock settings.
 */
package com.teldetec.sixsense.service.utils;

import android.app.Activity;
import android.widget.Toast;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.event.BLEConnectionEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import debugdrawer.DebugDrawer;
import debugsettings.ListSetting;
import debugsettings.SettingGroup;
import debugsettings.ToggleSetting;

import debughelper.DebugDrawerHelper;

import sorc.BleEvents;
import sorc.BleMockController;

public class DebugDrawerUtils {

	Activity activity;

	ListSetting<String> httpReturnCodes;

	ListSetting<String> subErrorCodes;

	ToggleSetting appMockMode;

	ToggleSetting bleMockMode;

	ToggleSetting bleDisconnectTest;

	ListSetting<String> bleMockStrategy;

	ListSetting<String> sgErrorTest;

	public DebugDrawerUtils(Activity activity){
		this.activity = activity;
		// The drawer is built from these fields, so they must be created first; otherwise
		// showDebugDrawer would receive null settings.
		createSettings();
		showDebugDrawer();
		setSwitchStates();
	}

	private void showDebugDrawer() {
		// The drawer has two groups: the mock-mode and BLE test settings, then the HTTP status and
		// sub-error code lists. DebugDrawerHelper(activity) is passed after them.
		new DebugDrawer.Builder(activity).addGroups(new SettingGroup(appMockMode, bleMockMode, bleMockStrategy, bleDisconnectTest, sgErrorTest), new SettingGroup(httpReturnCodes, subErrorCodes), new DebugDrawerHelper(activity)).show();
	}

	private void createSettings() {
		List<String> httpCodes = Arrays.asList(activity.getResources().getStringArray(R.array.http_codes));
		httpReturnCodes = new ListSetting<>(httpCodes, this::onHttpCodeSelected);
		// Seeds the stored HTTP override with the first code in the resource array, so an override
		// is in place before any selection. Integer.parseInt throws NumberFormatException if that
		// entry is not a number.
		ServiceApp.getRepository().getStorageInterface().setHttpOverrideCode(Integer.parseInt(httpCodes.get(0)));

		List<String> bleScenarioList = getBleMockScenarioList();
		bleMockStrategy = new ListSetting<>(bleScenarioList, this::onBleMockScenarioSelected);

		List<String> sgResultCodeList = getSgResultCodeList();
		sgErrorTest = new ListSetting<>(sgResultCodeList, this::onSgErrorSelected);

		List<String> subCodes = Arrays.asList(activity.getResources().getStringArray(R.array.sub_codes));
		// A static reference works here because this handler only writes storage and does not
		// touch the activity.
		subErrorCodes = new ListSetting<>(subCodes, DebugDrawerUtils::onSubErrorSelected);

		appMockMode = new ToggleSetting(activity.getResources().getString(R.string.app_mock_mode), checked -> {
			ServiceApp.getRepository().getStorageInterface().setApiMockMode(checked);
			// The API clients are rebuilt so the changed mock flag takes effect in them.
			ServiceApp.getUserspaceRepository().rebuildApiClients();
		});

		bleMockMode = new ToggleSetting(activity.getResources().getString(R.string.ble_mock_mode), checked -> {
			ServiceApp.getRepository().getStorageInterface().setBLEMockMode(checked);
			EventBus.getDefault().post(BLEConnectionEvent.reconfigureMock());
		});

		bleDisconnectTest = new ToggleSetting(activity.getResources().getString(R.string.ble_mock_disconnect_test), checked -> {
			ServiceApp.getRepository().getStorageInterface().setBleMockSimDisconnect(checked);
			EventBus.getDefault().post(BLEConnectionEvent.reconfigureMock());
		});
	}

	/**
	 * Entries are the enum constants' toString() values in declaration order. The selected string
	 * is later stored unchanged by onBleMockScenarioSelected.
	 */
	private List<String> getBleMockScenarioList() {
		List<String> bleScenarioList = new ArrayList<>();
		for(BleMockController.BleMockScenario scenario: BleMockController.BleMockScenario.values()) {
			bleScenarioList.add(scenario.toString());
		}

		return bleScenarioList;
	}

	/**
	 * Built the same way from BleEvents.GrantResult; onSgErrorSelected stores the selected name
	 * as-is.
	 */
	private List<String> getSgResultCodeList() {
		List<String> sgResultsList = new ArrayList<>();
		for(BleEvents.GrantResult result: BleEvents.GrantResult.values()) {
			sgResultsList.add(result.toString());
		}

		return sgResultsList;
	}

	private void onHttpCodeSelected(String item) {
		Toast.makeText(activity, "Selected item:" + item, Toast.LENGTH_SHORT).show();
		// Each entry must parse as an int, as in createSettings.
		ServiceApp.getRepository().getStorageInterface().setHttpOverrideCode(Integer.parseInt(item));

	}

	private void onBleMockScenarioSelected(String item) {
		Toast.makeText(activity, "Selected item:" + item, Toast.LENGTH_SHORT).show();
		ServiceApp.getRepository().getStorageInterface().setBleMockScenario(item);
		EventBus.getDefault().post(BLEConnectionEvent.reconfigureMock());
	}

	private void onSgErrorSelected(String item) {
		Toast.makeText(activity, "Selected item:" + item, Toast.LENGTH_SHORT).show();
		ServiceApp.getRepository().getStorageInterface().setBleMockSimSgError(item);
		EventBus.getDefault().post(BLEConnectionEvent.reconfigureMock());
	}

	private static void onSubErrorSelected(String item) {
		ServiceApp.getRepository().getStorageInterface().setErrorSubCode(item);
	}

	/**
	 * Only the API and BLE mock toggles are restored from storage; the disconnect-test toggle is
	 * not set here.
	 */
	private void setSwitchStates() {
		appMockMode.setChecked(ServiceApp.getRepository().getStorageInterface().isApiMockMode());
		bleMockMode.setChecked(ServiceApp.getRepository().getStorageInterface().isBLEMockMode());
	}


}
