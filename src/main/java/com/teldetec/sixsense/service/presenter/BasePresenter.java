package com.teldetec.sixsense.service.presenter;

/**
 * The Class BasePresenter(MVP)
 */
public class BasePresenter<V extends BasePresenter.BaseView> {

	/** The view. */
	private V view;

	/**
	 * Gets the attached view.
	 *
	 * @return the attached view presented by this presenter.
	 */
	public V getAttachedView() {
		return view;
	}

	/**
	 * Check if attached view present.
	 *
	 * @return returns true if view is attached and returns false if view is
	 * detached
	 */
	public boolean isViewAttached() {
		// The view is null before setView and after onDestroy. Subclass callbacks check this
		// before touching the view.
		return view != null;
	}

	/**
	 * Called when an attached activity is being destroyed. Any view reference
	 * must be released
	 */

	public void onDestroy() {
		// Async callbacks that arrive after this see isViewAttached() as false and skip all UI
		// work.
		this.view = null;
	}

	/**
	 * Attach view to this presenter.
	 *
	 * @param view
	 * 		the attached view
	 */
	public void setView(V view) {
		this.view = view;
	}

	public interface BaseView {
		void showInternetDisabledMessage();

		void showAPIGeneralErrorMessage();
	}
}
