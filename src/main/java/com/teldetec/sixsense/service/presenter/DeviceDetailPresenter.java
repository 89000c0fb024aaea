package com.teldetec.sixsense.service.presenter;

import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.berti.model.CommissioningSubState;
import com.teldetec.sixsense.berti.model.HardwareVerificationRequest;
import com.teldetec.sixsense.berti.model.HardwareVerificationResponse;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.constants.DeviceState;
import com.teldetec.sixsense.service.constants.StatusErrorCodes;
import com.teldetec.sixsense.service.interactor.CommissioningDetailsInteractor;
import com.teldetec.sixsense.service.interactor.CommissioningDetailsInteractorCallback;
import com.teldetec.sixsense.service.model.DeviceModel;
import com.teldetec.sixsense.service.model.ModelFactory;
import com.teldetec.sixsense.service.utils.DeviceUtils;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * The Class DeviceDetailPresenter(Device and its set up details)
 */
public final class DeviceDetailPresenter extends BasePresenter<DeviceDetailPresenter.DeviceDetailView> implements
		CommissioningDetailsInteractorCallback {

	/** The hardware verification subscription. */
	Subscription hardwareVerificationSubscription = Subscriptions.unsubscribed();

	/** The commissioning details interactor. */
	CommissioningDetailsInteractor commissioningDetailsInteractor = new CommissioningDetailsInteractor(this);

	/**
	 * Handle commissioning update error.
	 *
	 * @param throwableError
	 * 		the throwable error
	 */
	void handleCommissioningUpdateError(Throwable throwableError) {
		// Only 400, 404 and 422 get the commissioning-specific message. Any other HTTP status, or
		// an error that is not an HttpException, falls through to the general message.
		if (isViewAttached()) {
			if (throwableError instanceof HttpException) {
				int errorCode = ((HttpException) throwableError).code();
				if (errorCode == StatusErrorCodes.HTTP_CODE_BAD_REQUEST ||
						errorCode == StatusErrorCodes.HTTP_CODE_NOT_FOUND ||
						errorCode == StatusErrorCodes.HTTP_CODE_UNPROCESSABLE_ENTITY) {
					getAttachedView().showErrorInCreatingCommissioning();
					return;
				}
			}
			getAttachedView().showAPIGeneralErrorMessage();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// super.onDestroy() detaches the view first, so the isViewAttached() guards in the public
		// methods stop them before they reach the nulled interactor.
		commissioningDetailsInteractor = null;
		hardwareVerificationSubscription.unsubscribe();
	}

	/**
	 * On finish process selected.
	 */
	public void onFinishProcessSelected() {
		if (isViewAttached()) {
			// Only a stored status of CONFIGURED sends an update. Any other status does nothing.
			String camStatus = ServiceApp.getRepository().getStorageInterface().getCamStatusForCurrentVehicle();
			//Send update commissioning when in CONFIGURED state
			if (DeviceState.CONFIGURED.equalsDeviceState(camStatus)) {
				String camDeviceId = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle().getCommissioning()
						.getCamDetails().getDeviceId();
				String vehicleId = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle().getId();
				// Builds a cam update with a sub-state of EXITING_MAINTENANCE_MODE. The result
				// comes back through onUpdateCommissioningSuccess or onUpdateCommissioningsError.
				DeviceModel commissioningModel =
						ModelFactory.buildDeviceModel(camStatus, camDeviceId, DeviceUtils.buildCommissioningSubState(
								AppConstants.MaintenanceModeTransitionStatus.EXITING_MAINTENANCE_MODE), AppConstants.DEVICE_TYPE_CAM);
				commissioningDetailsInteractor.updateCommissioningStatus(commissioningModel, vehicleId);
			}
		}
	}

	@Override
	public void onGetCommissioningsError(Throwable networkError) {
		if (isViewAttached()) {
			// The commissioning error is always shown first. Then the no-internet message is shown
			// if the error message equals that constant's name (ignoring case); otherwise the
			// general message is shown.
			getAttachedView().showErrorInGettingCommissionings();
			if (StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString().equalsIgnoreCase(
					networkError.getMessage())) {
				getAttachedView().showInternetDisabledMessage();
			} else {
				getAttachedView().showAPIGeneralErrorMessage();
			}
		}
	}

	@Override
	public void onGetCommissioningsSuccess(CommissioningData commissioningData) {
		// Nothing is shown or stored without a cam device id, because that id keys the stored
		// transition status.
		if (isViewAttached() && commissioningData != null && commissioningData.getCamDetails() != null &&
				commissioningData.getCamDetails().getDeviceId() != null) {
			getAttachedView().showCommissioningsSuccess(commissioningData.getCamDetails().getState());
			//Clear the transition status if device is completed
			if (DeviceState.COMPLETED.equalsDeviceState(commissioningData.getCamDetails().getState())) {
				// A completed device clears its stored transition (null) and tells the view there
				// is no transition, without notifying the user.
				ServiceApp.getRepository().getStorageInterface().setDeviceStateTransitionStatus(
						commissioningData.getCamDetails().getDeviceId(), null);
				getAttachedView().updateMaintenanceModeStatus(DeviceState.COMPLETED.getDeviceState(),
						AppConstants.MaintenanceModeTransitionStatus.NO_TRANSITION, false);
			}
			if (commissioningData.getCamDetails().getSubState() != null && !commissioningData.getCamDetails().getSubState()
					.isEmpty()) {
				// Each sub-state with a non-empty flag overwrites the stored status, so the last
				// flagged sub-state wins. A flag that is no constant name makes valueOf throw
				// IllegalArgumentException.
				for (CommissioningSubState subState : commissioningData.getCamDetails().getSubState()) {
					if (subState.getStateTransitionWarningFlag() != null && !subState.getStateTransitionWarningFlag().isEmpty()) {
						ServiceApp.getRepository().getStorageInterface().setDeviceStateTransitionStatus(
								commissioningData.getCamDetails().getDeviceId(), AppConstants.MaintenanceModeTransitionStatus.valueOf(
										subState.getStateTransitionWarningFlag()));

						// Only an exiting flag is passed to the view here, and with notify false.
						// Other flags are only stored.
						if (AppConstants.MaintenanceModeTransitionStatus.EXITING_MAINTENANCE_MODE.equalsString(
								subState.getStateTransitionWarningFlag())) {
							getAttachedView().updateMaintenanceModeStatus(commissioningData.getCamDetails().getState(),
									AppConstants.MaintenanceModeTransitionStatus.EXITING_MAINTENANCE_MODE, false);
						}
					}
				}
			}
		}
	}

	@Override
	public void onUpdateCommissioningSuccess(DeviceModel commissioningRequestModel, String vehicleId) {
		if (isViewAttached()) {
			// Device type is compared ignoring case. For a cam, INSTALLED stores the status and
			// shows the installed view; CONFIGURED only reports an exiting transition, with notify
			// true.
			if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(commissioningRequestModel.getDeviceType())) {
				if (DeviceState.INSTALLED.equalsDeviceState(commissioningRequestModel.getState())) {
					ServiceApp.getRepository().getStorageInterface().storeCamStatus(vehicleId, DeviceState.INSTALLED
							.getDeviceState());
					getAttachedView().showInstalledView(commissioningRequestModel.getDeviceType(), true);
				} else if (DeviceState.CONFIGURED.equalsDeviceState(commissioningRequestModel.getState())) {
					if (commissioningRequestModel.getSubState() != null && !commissioningRequestModel.getSubState().isEmpty()) {
						for (CommissioningSubState subState : commissioningRequestModel.getSubState()) {
							if (subState.getStateTransitionWarningFlag() != null && !subState.getStateTransitionWarningFlag().isEmpty()) {
								if (AppConstants.MaintenanceModeTransitionStatus.EXITING_MAINTENANCE_MODE.equalsString(
										subState.getStateTransitionWarningFlag())) {
									getAttachedView().updateMaintenanceModeStatus(commissioningRequestModel.getState(),
											AppConstants.MaintenanceModeTransitionStatus.EXITING_MAINTENANCE_MODE, true);
								}
							}
						}
					}
				}
			} else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(commissioningRequestModel.getDeviceType()) &&
					DeviceState.INSTALLED.equalsDeviceState(commissioningRequestModel.getState())) {
				// A keyholder is handled only in INSTALLED state. Other states and device types
				// update nothing.
				ServiceApp.getRepository().getStorageInterface().storeKeyHolderStatus(vehicleId, DeviceState.INSTALLED
						.getDeviceState());
				getAttachedView().showInstalledView(commissioningRequestModel.getDeviceType(), true);
			}

		}
	}

	@Override
	public void onUpdateCommissioningsError(Throwable networkError) {
		if (isViewAttached()) {
			// No internet is detected from the message text. Everything else goes through the HTTP
			// status mapping.
			if (StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString().equalsIgnoreCase(networkError.getMessage())) {
				getAttachedView().showInternetDisabledMessage();
			} else {
				handleCommissioningUpdateError(networkError);
			}
		}
	}

	/**
	 * Process device verification error.
	 *
	 * @param throwableError
	 * 		the throwable error
	 * @param verificationMode
	 * 		the verification mode
	 */
	void processDeviceVerificationError(Throwable throwableError, VerificationMode verificationMode) {
		// The view is not checked here; callers check it first. 400 means invalid input, 404 means
		// not verified, and anything else gets the general message.
		if (throwableError instanceof HttpException) {
			int errorCode = ((HttpException) throwableError).code();
			if (errorCode == StatusErrorCodes.HTTP_CODE_BAD_REQUEST) {
				getAttachedView().showDeviceVerificationError(StatusErrorCodes.NetworkErrorType.VERIFY_DEVICE_INPUT_INVALID,
						verificationMode);
				return;
			} else if (errorCode == StatusErrorCodes.HTTP_CODE_NOT_FOUND) {
				getAttachedView().showDeviceVerificationError(StatusErrorCodes.NetworkErrorType.VERIFY_DEVICE_NOT_VERIFIED_BY_API,
						verificationMode);
				return;
			}
		}
		getAttachedView().showAPIGeneralErrorMessage();
	}

	/**
	 * Process device verification response.
	 *
	 * @param verificationResponse
	 * 		the verification response
	 * @param deviceType
	 * 		the device type
	 * @param verificationMode
	 * 		the verification mode
	 * @param vehicleId
	 * 		the vehicle id
	 */
	void processDeviceVerificationResponse(HardwareVerificationResponse verificationResponse, String deviceType,
			VerificationMode verificationMode, String vehicleId) {
		// A response without a hardware type counts as a match. Otherwise the type must equal the
		// requested one, ignoring case.
		if (verificationResponse.getHardwareType() == null || deviceType.equalsIgnoreCase(verificationResponse.getHardwareType())) {
			if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
				// The serial number is stored per vehicle only for cam or keyholder. Other types
				// still show success but store nothing.
				ServiceApp.getRepository().getStorageInterface().storeCAMSerialNumber(vehicleId, verificationResponse
						.getSerialNumber());

			} else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
				ServiceApp.getRepository().getStorageInterface().storeKeyHolderSerialNumber(vehicleId,
						verificationResponse.getSerialNumber());
			}
			getAttachedView().showDeviceVerificationSuccessful(verificationResponse.getSerialNumber(),
					verificationResponse.getHardwareId());
		} else {
			getAttachedView().showDeviceVerificationError(StatusErrorCodes.NetworkErrorType.VERIFY_DEVICE_TYPE_NOT_EXPECTED,
					verificationMode);
		}
	}

	/**
	 * Refresh commissioning status.
	 *
	 * @param vehicleId
	 * 		the vehicle id
	 */
	public void refreshCommissioningStatus(String vehicleId) {
		if (isViewAttached()) {
			commissioningDetailsInteractor.getCommissioningsForVehicle(vehicleId, false);
		}
	}

	/**
	 * Update commissioning status.
	 *
	 * @param commissioningRequestModel
	 * 		the commissioning request model
	 * @param vehicleId
	 * 		the vehicle id
	 */
	public void updateCommissioningStatus(DeviceModel commissioningRequestModel, String vehicleId) {
		if (isViewAttached()) {
			commissioningDetailsInteractor.updateCommissioningStatus(commissioningRequestModel, vehicleId);
		}
	}

	/**
	 * Verify device.
	 *
	 * @param verificationMode
	 * 		the verification mode
	 * @param deviceSerialNumberOrQRCode
	 * 		the device serial number or Q rcode
	 * @param deviceType
	 * 		the device type
	 * @param vehicleId
	 * 		the vehicle id
	 */
	public void verifyDevice(final VerificationMode verificationMode, String deviceSerialNumberOrQRCode,
			final String deviceType, final String vehicleId) {
		// Exactly one of QR code or serial number is set. Any mode other than QR_CODE_SCAN,
		// including null, is sent as a serial number.
		HardwareVerificationRequest deviceVerificationRequest = new HardwareVerificationRequest();
		if (VerificationMode.QR_CODE_SCAN.equals(verificationMode)) {
			deviceVerificationRequest.setQRCode(deviceSerialNumberOrQRCode);
		} else {
			deviceVerificationRequest.setSerialNumber(deviceSerialNumberOrQRCode);
		}
		deviceVerificationRequest.setHardwareType(deviceType);
		// The request runs on the io scheduler and results are delivered on the main thread, so
		// the callbacks may update the view. An earlier verification still running is dropped.
		hardwareVerificationSubscription.unsubscribe();
		hardwareVerificationSubscription =
				ServiceApp.getUserspaceRepository().verifyDevice(deviceVerificationRequest).subscribeOn(Schedulers
						.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HardwareVerificationResponse>() {

					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						if (isViewAttached()) {
							if (StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString().equalsIgnoreCase(
									e.getMessage())) {
								getAttachedView().showInternetDisabledMessage();
							} else {
								processDeviceVerificationError(e, verificationMode);

							}
						}
					}

					@Override
					public void onNext(HardwareVerificationResponse verificationResponse) {
						// Unsubscribes as soon as the single response arrives, before the view
						// check, so this happens even when the view is detached.
						hardwareVerificationSubscription.unsubscribe();
						if (isViewAttached() && verificationResponse != null) {
							// Only NOT_INSTALLED hardware is accepted. Installed hardware of a
							// matching type (or with no type) reports already installed; any other
							// type reports an unexpected type.
							if (DeviceState.NOT_INSTALLED.equalsDeviceState(verificationResponse.getHardwareState())) {
								processDeviceVerificationResponse(verificationResponse, deviceType, verificationMode, vehicleId);
							} else if (verificationResponse.getHardwareType() == null || deviceType.equalsIgnoreCase(verificationResponse
									.getHardwareType())) {
								getAttachedView().showDeviceVerificationError(StatusErrorCodes.NetworkErrorType
										.VERIFY_DEVICE_ALREADY_INSTALLED, verificationMode);
							} else {
								getAttachedView().showDeviceVerificationError(StatusErrorCodes.NetworkErrorType
										.VERIFY_DEVICE_TYPE_NOT_EXPECTED, verificationMode);
							}
						}
					}
				});
	}

	/**
	 * The Interface DeviceDetailView(View).
	 */
	public interface DeviceDetailView extends BasePresenter.BaseView {

		/**
		 * Show commissionings success.
		 *
		 * @param  camStatus
		 * 		the cam status
		 */

		void showCommissioningsSuccess(String camStatus);

		/**
		 * Shows which view to be shown depending on the update commissioning status .
		 *
		 * @param deviceType
		 * 		the device type
		 * @param showToastMessage
		 * 		whether to show the installed toast
		 */
		void showInstalledView(String deviceType, boolean showToastMessage);

		/**
		 * Show device verification successful.
		 *
		 * @param serialNumber
		 * 		the serial number
		 * @param hardwareId
		 * 		the hardware id
		 */
		void showDeviceVerificationSuccessful(String serialNumber, String hardwareId);

		/**
		 * Show device verification error.
		 *
		 * @param networkErrorType
		 * 		the network error type
		 * @param verificationMode
		 * 		the verification mode
		 */
		void showDeviceVerificationError(StatusErrorCodes.NetworkErrorType networkErrorType, VerificationMode verificationMode);

		/**
		 * Show error in creating commissioning.
		 */
		void showErrorInCreatingCommissioning();

		/**
		 * Show error in getting commissionings.
		 */
		void showErrorInGettingCommissionings();

		/**
		 * This is to show the current maintenance mode entering or exiting status.
		 * @param camStatus
		 *            the cam status
		 * @param currentTransitionStatus
		 *            Entering or exiting maintenance mode
		 * @param mustNotify
		 *            should notify user for maintenance mode entering or exiting(true for yes and false or no)
		 */
		void updateMaintenanceModeStatus(String camStatus,
										 AppConstants.MaintenanceModeTransitionStatus currentTransitionStatus,
										 boolean mustNotify);
	}

	/**
	 * The Enum VerificationMode(Manual or camera capture).
	 */
	public enum VerificationMode {

		/** The manual serial entry. */
		MANUAL_SERIAL_ENTRY,

		/** The qr code scan. */
		QR_CODE_SCAN
	}

}
