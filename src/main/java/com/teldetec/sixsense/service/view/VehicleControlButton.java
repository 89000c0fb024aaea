package com.teldetec.sixsense.service.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.teldetec.sixsense.service.R;

/**
 * Control button which includes dynamic texts, icons, and states.
 * <p/>
 * Available status and associated text/icon settings are exposed through {@link #configure}.
 */
public final class VehicleControlButton extends LinearLayout {

  @BindView(R.id.control_button_container)
  LinearLayout controlButtonContainer;
  @BindView(R.id.control_button_text)
  TextView controlButtonText;
  @BindView(R.id.control_button_icon)
  AppCompatImageView controlButtonIcon;
  @BindView(R.id.control_button_progress)
  CircularProgressView controlButtonProgress;

  Context context;

  private boolean active = false;
  boolean enabled = false;
  private boolean progress = false;
  private Drawable background;
  Config config;

  /**
   * Only this constructor stores the context in the field; the other two leave it null.
   */
  public VehicleControlButton(final Context context) {
    super(context);
    this.context = context;
    init();
  }

  public VehicleControlButton(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public VehicleControlButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Initialize the view.
   */
  private void init() {
    inflate(getContext(), R.layout.vehicle_control_button, this);
    ButterKnife.bind(this, this);
    // Kept so an enabled state can restore what a disabled state removes.
    background = controlButtonContainer.getBackground();

    // The listener reads config on every enabled ACTION_UP, so configure() must run before the
    // button can be enabled.
    controlButtonContainer.setOnTouchListener((v, event) -> {
      if (enabled && event.getAction() == MotionEvent.ACTION_UP) {
        config.listener.onControlButtonClicked(config.type);
      }
      // Returning false leaves the touch unconsumed, so the container's own pressed and click
      // handling still run.
      return false;
    });
  }

  /**
   * Whether the on-going control has not yet completed and a progress spinner is displayed.
   */
  public boolean busy() {
    return progress;
  }

  /**
   * Apply the given button configuration.
   *
   * @param config Button configuration.
   */
  public void configure(final Config config) {
    this.config = config;
    // A new config always starts disabled and inactive, with any spinner hidden.
    setState(false, false);
  }

  /**
   * Hide the progress spinner.
   */
  public void hideProgress() {
    progress = false;
    controlButtonProgress.setVisibility(GONE);
    controlButtonIcon.setVisibility(VISIBLE);
  }

  /**
   * Whether the button is currently in its active state.
   */
  public boolean isActive() {
    return active;
  }

  /**
   * Apply the given button state.
   *
   * @param active  Whether the vehicle functionality is currently active.
   * @param enabled Whether the vehicle control is available.
   */
  public void setState(final boolean active, final boolean enabled) {
    this.enabled = enabled;
    // A disabled button never reports active, whatever the caller passes.
    this.active = active && enabled;
    // Every state change cancels a visible spinner, even before its timeout runs out.
    hideProgress();

    // Both branches read config, so calling this before configure() throws a NullPointerException.
    if (enabled) { // enabled button shows either the active or the inactive state
      controlButtonContainer.setBackground(background);
      controlButtonText.setTextColor(getResources().getColor(R.color.primaryTextColor));
      controlButtonIcon.setColorFilter(null);

      // text and icon
      if (this.active) {
        controlButtonText.setText(config.activeText);
        controlButtonIcon.setImageResource(config.activeImage);
      } else {
        controlButtonText.setText(config.inactiveText);
        controlButtonIcon.setImageResource(config.inactiveImage);
      }

    } else { // disabled button shows the disabled state

      controlButtonContainer.setBackground(null);

      controlButtonText.setText(config.disabledText);
      controlButtonText.setTextColor(getResources().getColor(R.color.secondaryTextColor));
      controlButtonIcon.setImageResource(config.disabledImage);
      controlButtonIcon.setColorFilter(null);
    }
  }

  /**
   * Show a progress spinner replacing the vehicle control button icon.
   *
   * @param hideTimeout The delay in ms before the progress spinner will be automatically hidden and
   *                    the regular vehicle control button will be restored.
   */
  public void showProgress(final int hideTimeout) {
    progress = true;
    controlButtonProgress.setVisibility(VISIBLE);
    controlButtonIcon.setVisibility(GONE);

    // A timeout of zero or less leaves the spinner up until hideProgress() or setState() is
    // called.
    if (hideTimeout > 0) {
      // Handler() binds to the calling thread's Looper, so this must be called on a thread that
      // has one, such as the UI thread.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // If hideProgress() or setState() already hid the spinner, the delayed run does nothing.
          if (controlButtonProgress.getVisibility() == VISIBLE) {
            hideProgress();
            removeCallbacks(this);
          }
        }
      }, hideTimeout);
    }
  }

  /**
   * Callback for button click.
   */
  public interface VehicleControlButtonListener {

    /**
     * Called after the vehicle control button has been clicked.
     *
     * @param type Type to distinguish between button instances in listeners which are registered
     *             on multiple buttons.
     */
    void onControlButtonClicked(final ButtonType type);
  }

  /**
   * View config including a callback.
   */
  public static class Config {
    /**
     * type is passed back to the listener so one listener can serve several buttons.
     */
    public ButtonType type;
    public VehicleControlButtonListener listener;
    public String activeText, inactiveText, disabledText; //NOPMD
    @DrawableRes
    public int activeImage, inactiveImage, disabledImage; //NOPMD
  }

  /**
   * Predefined vehicle control buttons.
   */
  public enum ButtonType {
    IMMOBILIZER_BUTTON,
    DOOR_LOCK_BUTTON,
    DOOR_UNLOCK_BUTTON
  }
}
